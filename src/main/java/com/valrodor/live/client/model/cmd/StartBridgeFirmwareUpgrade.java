/*
 * One-byte command with no payload that waits for a 4-byte reply coded bridge OS update complete.
 */
package com.valrodor.live.client.model.cmd;

public class StartBridgeFirmwareUpgrade extends UsbCommand {

	private static final int EXPECTED_RESPONSE_LEN = 4;

	public StartBridgeFirmwareUpgrade()
	{
		super(MessageType.StartBridgeFirmwareUpgrade, 1, EXPECTED_RESPONSE_LEN, ResponseType.BridgeOSUpdateComplete.getValue());
	}
}
