/*
 * Command querying devices with no arguments, expecting a 10-byte QueryDevices response.
 */
package com.valrodor.live.client.model.cmd;

public class QueryDevices extends UsbCommand {

	private static final int EXPECTED_RESPONSE_LEN = 1+9;
	
	public QueryDevices () {
		super(MessageType.QueryDevices, 1, EXPECTED_RESPONSE_LEN, ResponseType.QueryDevices.getValue()); 
	}

}
