/*
 * Three-byte command whose two payload bytes stay zero; it awaits a 1-byte ready-for-data reply.
 */
package com.valrodor.live.client.model.cmd;

public class StartRFModuleUpgrade extends UsbCommand
{
	private static final int EXPECTED_RESPONSE_LEN = 1;
	
	public StartRFModuleUpgrade()
	{
		super(MessageType.StartRFModuleUpgrade, 3, EXPECTED_RESPONSE_LEN, ResponseType.ReadyForData.getValue());
	}
}
