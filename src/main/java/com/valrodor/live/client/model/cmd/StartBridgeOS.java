/*
 * Builds a two-byte start-OS command whose second byte carries the chosen bridge boot type. Its
 * expected reply length is zero, so no reply is awaited.
 */
package com.valrodor.live.client.model.cmd;

import com.valrodor.live.client.util.Enumerations;

public class StartBridgeOS extends UsbCommand
{
	private static final int EXPECTED_RESPONSE_LEN = 0;
	private final static int OFFSET_BOOT_TYPE = 1;

	
	public StartBridgeOS(Enumerations.BridgeBootType bootType)
	{
		super(MessageType.StartOS, 2, EXPECTED_RESPONSE_LEN);
		setBootType(bootType);
	}
	
	private void setBootType(Enumerations.BridgeBootType bootType)
	{
		this.bytes[OFFSET_BOOT_TYPE] = (byte)bootType.getValue();
	}	
}
