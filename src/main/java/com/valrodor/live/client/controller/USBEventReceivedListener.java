/*
 * Callbacks that each receive a boolean for a radion or bridge USB event.
 */
package com.valrodor.live.client.controller;

import java.util.EventListener;

public interface USBEventReceivedListener extends EventListener {
	
	public void radionUsbEventReceived(boolean value);
	public void bridgeUsbEventReceived(boolean value);
}
