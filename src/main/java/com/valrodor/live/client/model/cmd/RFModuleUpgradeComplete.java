/*
 * Reports that the RF module upgrade is complete and expects a 4-byte ReadyForData response.
 */
package com.valrodor.live.client.model.cmd;

public class RFModuleUpgradeComplete extends UsbCommand {

	private static final int EXPECTED_RESPONSE_LEN = 4;
	
	public RFModuleUpgradeComplete () {
		super(MessageType.RFModuleUpgradeComplete, 3, EXPECTED_RESPONSE_LEN, ResponseType.ReadyForData.getValue());
	}
	
}
