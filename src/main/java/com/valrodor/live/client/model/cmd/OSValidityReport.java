/*
 * Wraps a raw report and tells whether its third byte holds the OS-valid marker.
 */
package com.valrodor.live.client.model.cmd;

public class OSValidityReport {
	private static final int OFFSET_DATA = 2;
	private static final byte OS_VALID = (byte)0xDC;
	
	private byte[] data;
	
	public OSValidityReport (byte[] bytes) {
		setData(bytes);
	}
	
	public boolean isOSValid () {
		// Data shorter than three bytes throws ArrayIndexOutOfBoundsException.
		if (getData()[OFFSET_DATA] == OS_VALID) return true;
		else return false;
	}
	
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
	
}
