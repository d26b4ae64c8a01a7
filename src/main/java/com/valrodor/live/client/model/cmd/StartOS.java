/*
 * Single-byte start-OS command with no payload and no expected reply.
 */
package com.valrodor.live.client.model.cmd;

public class StartOS extends UsbCommand
{
	private static final int EXPECTED_RESPONSE_LEN = 0;
	
	public StartOS()
	{
		super(MessageType.StartOS, 1, EXPECTED_RESPONSE_LEN);
	}
}
