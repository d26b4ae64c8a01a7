/*
 * Reads a firmware upgrade response buffer: byte 2 is a status compared with the ReadyForData
 * value or with 0xDC for a valid OS, and byte 3 is an error code.
 */
package com.valrodor.live.client.model.cmd;

public class FirmwareUpgradeReport {
	private static final int OFFSET_DATA = 2;
	private static final byte OS_VALID = (byte)0xDC;
	
	private byte[] data;
	
	public FirmwareUpgradeReport (byte[] bytes) {
		setData(bytes);
	}
	
	public boolean isReadyForData () {
		if (getData()[OFFSET_DATA] == UsbCommand.ResponseType.ReadyForData.getValue()) return true;
		else return false;
	}
	
	public boolean isOSValid () {
		if (getData()[OFFSET_DATA] == OS_VALID) return true;
		else return false;
	}
	
	public byte getErrorCode () {
		// The byte cast undoes the & 0xFF mask, so the raw byte is returned.
		return (byte)(getData()[OFFSET_DATA+1] & 0xFF); 
	}
	
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
	
}
