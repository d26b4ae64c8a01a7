/*
 * Command asking for the bridge firmware status, expecting a 10-byte FirmwareStatus response.
 */
package com.valrodor.live.client.model.cmd;

public class GetBridgeFirmwareStatus extends UsbCommand {
	
	private static final int EXPECTED_RESPONSE_LEN = 10;
	
	public GetBridgeFirmwareStatus () {
		super(MessageType.GetFirmwareStatus, 1, EXPECTED_RESPONSE_LEN, ResponseType.FirmwareStatus.getValue()); 
	}
	
}
