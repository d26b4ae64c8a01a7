/*
 * Wraps a raw firmware status reply and reads fields at fixed byte offsets: a status byte at 2,
 * then bootloader, OS and RF module revision bytes at 3 through 10. The array is held as given, so
 * each getter needs at least 11 bytes and reads whatever the array holds at call time. toString
 * joins the three revisions into lines separated by CR LF.
 */
package com.valrodor.live.client.model.cmd;

public class BridgeFirmwareReport {

	private static final int OFFSET_FIRMWARE_STATUS = 2;
	private static final int OFFSET_BOOTLOADER_REV_MAJOR = 3;
	private static final int OFFSET_BOOTLOADER_REV_MINOR = 4;
	private static final int OFFSET_BOOTLOADER_BUILD_NUM = 5;
	private static final int OFFSET_OS_REV_MAJOR = 6;
	private static final int OFFSET_OS_REV_MINOR = 7;
	private static final int OFFSET_OS_BUILD_NUM = 8;
	private static final int OFFSET_RF_MODULE_OS_REV_MAJOR = 9;
	private static final int OFFSET_RF_MODULE_OS_REV_MINOR = 10;

	private byte[] data;
	
	public BridgeFirmwareReport (byte[] data) {
		setData(data);
	}
	
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	
	public boolean isOSRunning() {
		// Masking with 0xFF reads the status byte as unsigned so it can match constants above
		// 0x7F.
		if ((getData()[OFFSET_FIRMWARE_STATUS] & 0xFF) == 0xE9) return true;
		return false;
	}
	
	public boolean isBootLoaderRunning() {
		if ((getData()[OFFSET_FIRMWARE_STATUS] & 0xFF) == 0xB5) return true;
		return false;
	}
	
	public boolean isBootWriterRunning() {
		if ((getData()[OFFSET_FIRMWARE_STATUS] & 0xFF) == 0x3E) return true;
		return false;
	}
	
	public int getBootLoaderRevMajor() {
		// Revision bytes are returned sign-extended, in the range -128 to 127.
		return getData()[OFFSET_BOOTLOADER_REV_MAJOR];
	}
	
	public int getBootLoaderRevMinor() {
		return getData()[OFFSET_BOOTLOADER_REV_MINOR];
	}
	
	public int getBootLoaderBuildNumber() {
		// Build numbers are masked to 0 to 255, so a byte of 0xC8 returns 200.
		return getData()[OFFSET_BOOTLOADER_BUILD_NUM] & 0xFF;
	}
	
	public int getOSRevMajor() {
		return getData()[OFFSET_OS_REV_MAJOR];
	}
	
	public int getOSRevMinor() {
		return getData()[OFFSET_OS_REV_MINOR];
	}
	
	public int getRFModuleOSRevMajor() {
		return getData()[OFFSET_RF_MODULE_OS_REV_MAJOR];
	}

	public int getRFModuleOSRevMinor() {
		return getData()[OFFSET_RF_MODULE_OS_REV_MINOR];
	}
	
	public int getOSBuildNumber() {
		return getData()[OFFSET_OS_BUILD_NUM] & 0xFF;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Pads to major.minor.build with minimum widths, so 1, 2 and 7 print as 1.02.007.
		sb.append(String.format("Bootloader Rev: %d.%02d.%03d\r\n", getBootLoaderRevMajor(), getBootLoaderRevMinor(), getBootLoaderBuildNumber()));
		sb.append(String.format("ReefLink OS Rev: %d.%02d.%03d\r\n", getOSRevMajor(), getOSRevMinor(), getOSBuildNumber()));
		sb.append(String.format("RF Module OS Rev: %d.%02d", getRFModuleOSRevMajor(), getRFModuleOSRevMinor()));
		return sb.toString();
	}
	
}
