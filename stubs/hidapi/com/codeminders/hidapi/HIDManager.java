/*
 * Stand-in for the javahidapi library and the Radion / ReefLink hardware behind it (not the real library).
 *
 * The devices plugged in are the lines of the text file named by -Dhidapi.devices, read again at
 * every call, so that editing the file plugs and pulls devices while the program runs.
 */
package com.codeminders.hidapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HIDManager {

	/**
	 * @return the devices plugged in on USB now (wireless Radions are reached through the USB Radion)
	 */
	public static HIDDeviceInfo[] listDevices() throws IOException {
		List<HIDDeviceInfo> devices = new ArrayList<HIDDeviceInfo>();
		for (Unit unit : Unit.present()) {
			if (unit.isOnUsb()) {
				devices.add(new HIDDeviceInfo(unit.getVid(), unit.getPid()));
			}
		}
		return devices.toArray(new HIDDeviceInfo[devices.size()]);
	}

	/**
	 * Opens the plugged-in device with these ids; the serial number is not used
	 */
	public static HIDDevice openById(int vid, int pid, String serial) throws IOException {
		// javahidapi opens only the device with this serial when one is given; null matches any.
		for (HIDDeviceInfo device : listDevices()) {
			if (device.getVendor_id() == vid && device.getProduct_id() == pid) {
				return new HIDDevice(vid, pid);
			}
		}
		throw new HIDDeviceNotFoundException(String.format("No device %d/%d plugged in", vid, pid));
	}
}
