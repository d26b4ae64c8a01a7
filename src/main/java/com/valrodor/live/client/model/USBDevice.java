/*
 * Describes one USB device by its type and its vendor and product ids, plus a connected flag that
 * callers update as the device comes and goes.
 */
package com.valrodor.live.client.model;

import com.valrodor.live.client.util.Enumerations;

public class USBDevice {
	private Enumerations.USBDeviceType usbDeviceType;
	private int vid;
	private int pid;
	private boolean connected;
	
	public USBDevice (Enumerations.USBDeviceType usbDeviceType, int vid, int pid) {
		setUsbDeviceType(usbDeviceType);
		setVid(vid);
		setPid(pid);
		// A new device starts as not connected until setConnected(true) is called.
		setConnected(false);
	}

	public Enumerations.USBDeviceType getUsbDeviceType() {
		return usbDeviceType;
	}

	public void setUsbDeviceType(Enumerations.USBDeviceType deviceType) {
		this.usbDeviceType = deviceType;
	}

	public int getVid() {
		return vid;
	}

	public void setVid(int vid) {
		this.vid = vid;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

}
