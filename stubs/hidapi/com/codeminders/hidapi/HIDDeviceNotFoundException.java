/*
 * Stand-in for the javahidapi library and the Radion / ReefLink hardware behind it (not the real library).
 */
package com.codeminders.hidapi;

import java.io.IOException;

/**
 * Thrown when no plugged-in device has the vendor and product id asked for
 */
public class HIDDeviceNotFoundException extends IOException {

	private static final long serialVersionUID = 1L;

	public HIDDeviceNotFoundException(String message) {
		super(message);
	}
}
