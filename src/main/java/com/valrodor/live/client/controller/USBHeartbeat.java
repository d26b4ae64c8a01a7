/*
 * Polls the HID device list once a second on its own thread and matches each attached device's
 * vendor and product ids against four known entries, each with its own connected flag. When an
 * entry becomes connected or is seen as gone, registered listeners get a radion or bridge event on
 * the polling thread. The constructor builds the thread and start must be called once to launch
 * it; stop ends the loop and clears every flag. The query methods read the same flags from the
 * caller's thread.
 */
package com.valrodor.live.client.controller;

import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDManager;
import com.valrodor.live.client.model.USBDevice;
import com.valrodor.live.client.util.Enumerations;

import java.util.ArrayList;
import java.util.List;

public class USBHeartbeat implements Runnable{
	
	/**
	 * Milliseconds slept before each poll; stop also waits a tenth of it (100 ms) for the thread.
	 */
	private final long PULSE_RATE = 1000;
	
	public static final int RADION_VID = 1061;
	public static final int RADION_PID = 1023;
	
	public static final int BRIDGE_OS_LEGACY_VID = 1061;
	public static final int BRIDGE_OS_LEGACY_PID = 1279;
	public static final int BRIDGE_OS_VID = 10417;
	public static final int BRIDGE_OS_PID = 2;
	public static final int BRIDGE_BOOT_VID = 10417;
	public static final int BRIDGE_BOOT_PID = 3;
	
	/**
	 * Two entries share the BridgeOS type, so lookups by type must consider both.
	 */
	private ArrayList<USBDevice> usbDevices = new ArrayList<USBDevice>();
	
	private Thread t; 
	private volatile boolean alive;
	private List<USBEventReceivedListener> listeners;
	
	public USBHeartbeat(){
		usbDevices.add(new USBDevice(Enumerations.USBDeviceType.RadionOS, RADION_VID, RADION_PID));
		usbDevices.add(new USBDevice(Enumerations.USBDeviceType.BridgeOS, BRIDGE_OS_LEGACY_VID, BRIDGE_OS_LEGACY_PID));
		usbDevices.add(new USBDevice(Enumerations.USBDeviceType.BridgeOS, BRIDGE_OS_VID, BRIDGE_OS_PID));
		usbDevices.add(new USBDevice(Enumerations.USBDeviceType.BridgeBoot, BRIDGE_BOOT_VID, BRIDGE_BOOT_PID));
	
		setAlive(true);		
		listeners = new ArrayList<USBEventReceivedListener>();		
		t = new Thread(this);			
	}

	@Override
	public void run() {
				
		while(isAlive()){
			try{
				Thread.sleep(PULSE_RATE);
				
				try{		
					HIDDeviceInfo[] devices = null;
					try{
						// If listing fails, devices stays null and the pass below treats it as no
						// known device attached.
						devices = HIDManager.listDevices();					
					}
					catch (Exception ex) {
					}
							
					boolean deviceFound = false;	
					// Holds the type of the last match in enumeration order and decides the Bridge
					// exception further down.
					Enumerations.USBDeviceType deviceTypeFound = Enumerations.USBDeviceType.None;
					List<Enumerations.USBDeviceType> deviceTypesFound = new ArrayList<Enumerations.USBDeviceType>();
		
					if(devices != null){
						
						for(HIDDeviceInfo device : devices){
        	        		for(USBDevice usbDevice : usbDevices){
        	        			if(device.getProduct_id() == usbDevice.getPid() && device.getVendor_id() == usbDevice.getVid()){
        	        				deviceFound = true;
        	        				deviceTypeFound = usbDevice.getUsbDeviceType();
        	        				deviceTypesFound.add(deviceTypeFound);
        	        				
        	        				if(!usbDevice.isConnected()){
        	        					usbDevice.setConnected(true);
        	        					notifyListeners(usbDevice.getUsbDeviceType(), usbDevice.isConnected());    	        	        					        	        					
        	        				}
        	                		// Id pairs are distinct, so each HID device matches at most
        	                		// one entry.
        	                		break;
        	                	}
        	        		}
        	        		
        	        	}	
					}
					
                	// This runs on every pulse with no match, so listeners get a disconnected
                	// event for all four entries each second while nothing is attached.
                	if(!deviceFound){
                		for(USBDevice usbDevice : usbDevices){  
                			usbDevice.setConnected(false);
            			}
                		
                		for(USBDevice usbDevice : usbDevices){
                			notifyListeners(usbDevice.getUsbDeviceType(), usbDevice.isConnected());
                		}
	                }
                	else if(deviceFound && deviceTypeFound != Enumerations.USBDeviceType.None){                		
                		// Example: only a BridgeOS device attached gives found types [BridgeOS].
                		// The RadionOS entry is cleared and reported on every pulse. The
                		// BridgeBoot entry is skipped and keeps its flag.
                		for(USBDevice usbDevice : usbDevices){  
                			// Bridge OS and Bridge boot entries do not disconnect each other
                			if((deviceTypeFound == Enumerations.USBDeviceType.BridgeOS || deviceTypeFound == Enumerations.USBDeviceType.BridgeBoot) &&
                				(usbDevice.getUsbDeviceType() == Enumerations.USBDeviceType.BridgeOS || usbDevice.getUsbDeviceType() == Enumerations.USBDeviceType.BridgeBoot))
                					continue;
                			
                			if(!deviceTypesFound.contains(usbDevice.getUsbDeviceType())){
                				usbDevice.setConnected(false);
                				notifyListeners(usbDevice.getUsbDeviceType(), usbDevice.isConnected());
                			}
                		}
                	}
                	
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			catch(InterruptedException ie){
				ie.printStackTrace();
				// Interruption ends the loop for good.
				break;
			}
		}
		
	}
	
	/**
	 * t is built once in the constructor, so a second call throws IllegalThreadStateException from
	 * Thread.start.
	 */
	public void start() {	
		setAlive(true);
		t.start();		
	}
	
	/**
	 * The loop may be inside a 1000 ms sleep, so the thread can outlive this 100 ms join by up to
	 * one pass. Flags are cleared without notifying listeners.
	 */
	public void stop(){
		setAlive(false);
		
		try {
			t.join(PULSE_RATE / 10);
		} 
		catch (Exception e) {
			
		}
		
		for(USBDevice usbDevice : usbDevices){
			usbDevice.setConnected(false);
		}				
	}
	
	public boolean isAlive(){
		return alive;
	}
	
	/**
	 * Returns true if any entry of that type is connected, so for BridgeOS either id pair counts.
	 * None matches no entry and yields false.
	 */
	public boolean isUSBDeviceConnected(Enumerations.USBDeviceType usbDeviceType){
		boolean connected = false;
		
		for(USBDevice usbDevice : usbDevices){
			if(usbDevice.getUsbDeviceType() == usbDeviceType){
				connected = usbDevice.isConnected();				
				if(connected)
					break;
			}
		}
		
		return connected;		
	}
	
	public boolean isLegacyUSBBridgeConnected(){
		boolean connected = false;
	    for(USBDevice usbDevice : usbDevices){
				if(usbDevice.getUsbDeviceType() == Enumerations.USBDeviceType.BridgeOS && usbDevice.isConnected() && usbDevice.getVid() == BRIDGE_OS_LEGACY_VID && usbDevice.getPid() == BRIDGE_OS_LEGACY_PID){
					connected = true;		
					break;						
			}
		}
	
	    return connected;
	}
	
	public boolean isBridgeBootConnected() {
		boolean connected = false;
	    for(USBDevice usbDevice : usbDevices){
				if(usbDevice.getUsbDeviceType() == Enumerations.USBDeviceType.BridgeBoot && usbDevice.isConnected()){
					connected = true;		
					break;						
			}
		}
	
	    return connected;
	}
	
	private void setAlive(boolean alive) {
		this.alive = alive;
	}
	
	public void addListener(USBEventReceivedListener listener) {		
		if(listeners != null )
			listeners.add(listener);		
	}
	
	/**
	 * RadionOS maps to the radion callback and both Bridge types to the bridge callback. Any other
	 * type reaches no listener.
	 */
	private void notifyListeners(Enumerations.USBDeviceType usbDeviceType, boolean connected) {
		for(USBEventReceivedListener listener : listeners){
			
			if(usbDeviceType == Enumerations.USBDeviceType.RadionOS)
				listener.radionUsbEventReceived(connected);
			else if(usbDeviceType == Enumerations.USBDeviceType.BridgeOS || usbDeviceType == Enumerations.USBDeviceType.BridgeBoot)	
				listener.bridgeUsbEventReceived(connected);			
		}
	}

}
