/*
 * Command asking whether the OS is valid, expecting a 3-byte OSValidity response.
 */
package com.valrodor.live.client.model.cmd;

public class CheckOSValidity extends UsbCommand {

private static final int EXPECTED_RESPONSE_LEN = 3;

	public CheckOSValidity () {
		super(MessageType.CheckOSValidity, 1, EXPECTED_RESPONSE_LEN, ResponseType.OSValidity.getValue());
	}
	
}
