/*
 * Stand-in for the javahidapi library and the Radion / ReefLink hardware behind it (not the real library).
 */
package com.codeminders.hidapi;

/**
 * A device plugged in on USB, as listed by HIDManager.listDevices()
 */
public class HIDDeviceInfo {
	private final int vendor_id;
	private final int product_id;

	HIDDeviceInfo(int vendor_id, int product_id) {
		this.vendor_id = vendor_id;
		this.product_id = product_id;
	}

	public int getVendor_id() {
		return vendor_id;
	}

	public int getProduct_id() {
		return product_id;
	}
}
