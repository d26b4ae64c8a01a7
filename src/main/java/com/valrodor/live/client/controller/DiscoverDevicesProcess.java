/*
 * Finds Radion units reachable through the USB-attached unit, gives the USB unit an address if it
 * has none, reads each unit's details and reports them as JSON to registered listeners. run builds
 * a list of unit identifiers in two passes. The first pass collects serial numbers of unaddressed
 * units, prefixed with "sn", and runs only when the USB unit's firmware is new enough. The second
 * pass adds numeric addresses decoded from the query bitmap. run then sends a status request to
 * each entry, and for numeric addresses two name requests, keeping only units at or above the
 * minimum firmware. Every exchange is a 64-byte buffer written through ThinClient.usbRadion, and
 * Radion.COMMAND_TIMEOUT_SECONDS is changed between phases.
 */
package com.valrodor.live.client.controller;

import com.valrodor.live.client.model.Device;
import com.valrodor.live.client.model.FirmwareVersion;
import com.valrodor.live.client.util.Toolbox;
import com.valrodor.live.client.view.ThinClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class DiscoverDevicesProcess implements Runnable {

	/**
	 * Target address bytes placed in byte 2 of a request; ADDRESS_SERIAL_CMD is used when a unit
	 * is reached by serial number, with the serial written from byte 57 on.
	 */
	private static final int ADDRESS_USB = 239;
	private static final int ADDRESS_SERIAL_CMD = 238;

	private static final int CMD_ID_GET_DEVICE_STATUS = 7;
	private static final int CMD_ID_QUERY = 17;
	private static final int CMD_ID_GET_NAME = 29;
	private static final int CMD_ID_ASSIGN_ADDRESS = 36;
	private static final int CMD_ID_DISCOVER_DEVICES = 37;
	
	private static final int CMD_PARAM_DEVICE_NAME = 1;
	private static final int CMD_PARAM_PARENT_GROUP_NAME = 3;
	
	/**
	 * Byte offsets into a device status reply; the serial range is end-exclusive, so it covers the
	 * 7 bytes 11 to 17.
	 */
	private static final int DEVICE_STATUS_OFFSET_SERIALNO_START = 11;
	private static final int DEVICE_STATUS_OFFSET_SERIALNO_END = 18;
	private static final int DEVICE_STATUS_OFFSET_OS_REV_MAJOR = 5;
	private static final int DEVICE_STATUS_OFFSET_OS_REV_MINOR = 6;
	private static final int DEVICE_STATUS_OFFSET_OS_BUILD_NUM = 7;
	
	/**
	 * Used only to derive the subnet ID passed to assignAddress.
	 */
	private long userAccountId;
	/**
	 * Listeners are called on whichever thread executes run.
	 */
	private List<DiscoverDevicesMessageReceivedListener> listeners;
	
	public DiscoverDevicesProcess(long userAccountId) {
		this.setUserAccountId(userAccountId);
		this.setListeners(new ArrayList<DiscoverDevicesMessageReceivedListener>());
	}
	
	/**
	 * Blocks on every USB exchange and sleeps 200 ms around name requests, so it holds the calling
	 * thread for the whole discovery.
	 */
	public void run() {
		List<Device> discoveredDevices = new ArrayList<Device>();
		List<String> deviceIds = new ArrayList<String>();
		byte[] buffer = null;
		byte[] response = null;
		byte[] serialNoBytes;
		// Units reporting an OS version below this are left out of the result, and the USB unit
		// must reach it for the discovery command to be sent.
		FirmwareVersion minRequiredFirmware = new FirmwareVersion("1.4.39");
		try {
			boolean meetsMinFirmwareVersion = false;
			
			// check the OS version of the USB-attached Radion to see if it supports the multi-unit discovery command
			response = this.getDeviceStatus(ADDRESS_USB);
			if (response != null) {
				StringBuffer osVersion = new StringBuffer();
				// Each byte is appended as a signed decimal, so major 1, minor 4, build 39 gives
				// "1.4.39", which compares equal to the minimum and passes.
				osVersion.append(response[DEVICE_STATUS_OFFSET_OS_REV_MAJOR]);
				osVersion.append(".");
				osVersion.append(response[DEVICE_STATUS_OFFSET_OS_REV_MINOR]);
				osVersion.append(".");
				osVersion.append(response[DEVICE_STATUS_OFFSET_OS_BUILD_NUM]);
				FirmwareVersion firmwareVersion = new FirmwareVersion(osVersion.toString());
				meetsMinFirmwareVersion = firmwareVersion.compareTo(minRequiredFirmware) >= 0;	
			}
			
			if (meetsMinFirmwareVersion) {
				// use the multi-unit device discovery command to find unaddressed units
				Radion.COMMAND_TIMEOUT_SECONDS = 120;
				
				buffer = new byte[64];
				buffer[0] = 0;
				buffer[1] = (byte) CMD_ID_DISCOVER_DEVICES;
				buffer[2] = (byte) ADDRESS_USB;
				// Sub-command 0 starts discovery; the reply's byte 3 holds the number of units
				// found.
				buffer[3] = (byte) 0x00;
				
				for (int i = 4; i < 64; i++) {
					buffer[i] = (byte) 0x00;
				}
				
				response = ThinClient.usbRadion.write(buffer, true, true);
			} else {
				// emulate a response reporting no unaddressed devices
				response = new byte[64];
				// Status 0 with a count of 0 makes the block below find nothing, so older firmware
				// goes straight to the address query.
				response[2] = (byte) 0;
				response[3] = (byte) 0;
			}
			
			if (response != null && response[2] == (byte) 0) {
				// we have devices to potentially assign addresses to
				int devicesFound = (int) response[3];
				
				if (devicesFound > 0) {
					// devices have been found
					notifyProgress(ADDRESS_USB, String.format("2|Found %d unaddressed Radion(s). Retrieving serial numbers...", devicesFound));
					
					// Each per-unit serial request gets only 5 seconds.
					Radion.COMMAND_TIMEOUT_SECONDS = 5;	
					
					for (int i = 0; i < devicesFound; i++) {
						buffer = new byte[64];
						buffer[0] = 0;
						buffer[1] = (byte) CMD_ID_DISCOVER_DEVICES;
						buffer[2] = (byte) ADDRESS_USB;
						// Sub-command 1 with the unit index in byte 4 asks for the serial of the
						// i-th found unit; a null reply or a status byte other than 1 skips that
						// unit without retry.
						buffer[3] = (byte) 0x01;
						buffer[4] = (byte) i;
						
						for (int j = 5; j < 64; j++) {
							buffer[j] = (byte) 0x00;
						}
						
						response = ThinClient.usbRadion.write(buffer, true, true);
						
						if (response != null && response[2] == (byte) 1) {
							serialNoBytes = Arrays.copyOfRange(response, 6, 13);
							// The "sn" prefix marks entries reached by serial number, keeping them
							// apart from the plain numeric addresses added below.
							deviceIds.add("sn" + Toolbox.parseSerialNumber(serialNoBytes));
						}	
					}
					
				}	
			}
			
			Radion.COMMAND_TIMEOUT_SECONDS = 120;
			
			buffer = new byte[64];
			buffer[0] = 0;
			buffer[1] = (byte) CMD_ID_QUERY;
			buffer[2] = (byte) ADDRESS_USB;
			
			for (int i = 3; i < 64; i++) {
				buffer[i] = (byte) 0x00;
			}
			
			response = ThinClient.usbRadion.write(buffer, true, true);
			
			if (response != null) {
				// each set bit marks an address in use
				byte[] bytes = Arrays.copyOfRange(response, 2, 10);
				int assignedCount = 0;
				
				for (int i = 0; i < (bytes.length * 8); i++)
		        {
		            if ((bytes[bytes.length - (i / 8) - 1] & (1 << (i % 8))) != 0) {
		                deviceIds.add(String.valueOf(i + 1));
		                assignedCount++;
		            }
		        }
				
				notifyProgress(ADDRESS_USB, String.format("2|Found %d addressed Radion(s). Retrieving device details...", assignedCount));
				
				// if the USB-attached unit has no address yet, assign one to it
				int deviceId, d;
				String serialNumber;
				
				response = this.getDeviceStatus(ADDRESS_USB);
				
				if (response != null && response[1] == 0) {
					// A status reply holds the serial at bytes 11 to 17, whereas the discovery
					// reply above holds it at 6 to 12.
					serialNoBytes = Arrays.copyOfRange(response, DEVICE_STATUS_OFFSET_SERIALNO_START, DEVICE_STATUS_OFFSET_SERIALNO_END);
					serialNumber = Toolbox.parseSerialNumber(serialNoBytes);
					
					// use the first top-level address that's not already in use
					deviceId = 1;
					
					while (deviceIds.contains(String.valueOf(deviceId))) {
						deviceId++;
					}
					
					// The list changes only when the assignment succeeds and this unit's serial
					// was found by discovery; its "sn" entry is then swapped for the new numeric
					// address, so it is queried as an addressed unit.
					if (this.assignAddress(serialNumber, Toolbox.getDeviceSubnetID(this.getUserAccountId()), deviceId) && deviceIds.contains("sn" + serialNumber)) {
						deviceIds.remove("sn" + serialNumber);
						deviceIds.add(String.valueOf(deviceId));
					}
				}
				
				Radion.COMMAND_TIMEOUT_SECONDS = 5;	
				
				boolean isSerialNumberAddress;
				
				// Entries may mix numeric addresses and "sn" serials; each gets one status
				// request, and the number in the progress text is the list position, not a count
				// of valid units.
				for (d = 0; d < deviceIds.size(); d++) {
					notifyProgress(ADDRESS_USB, String.format("2|Retrieving details for Radion %d...", (d + 1)));
	
					String address = deviceIds.get(d);
					serialNoBytes = new byte[7];
					isSerialNumberAddress = false;
					
					if (address.startsWith("sn")) {
						address = address.replace("sn", "");
						serialNoBytes = Toolbox.getSerialNumberBytes(address);
						isSerialNumberAddress = true;
					}
					
					Device device = new Device();
					buffer = new byte[64];
					buffer[0] = 0;
					buffer[1] = (byte) CMD_ID_GET_DEVICE_STATUS;
					
					if (isSerialNumberAddress) {
						// send the serial command address
						buffer[2] = (byte) ADDRESS_SERIAL_CMD;
					} else {
						// Numeric addresses come from the bitmap and range from 1 to 64, so they
						// fit a signed byte.
						buffer[2] = Byte.parseByte(address);
					}
					
					for (int i = 3; i < 64; i++) {
						buffer[i] = (byte) 0x00;
					}
					
					if (isSerialNumberAddress) {
						for (int i = 0; i < serialNoBytes.length; i++) {
							// The serial is written at the end of the buffer, starting at byte 57.
							buffer[57 + i] = serialNoBytes[i];
						}	
					}
					
					boolean validDevice = false;
					response = ThinClient.usbRadion.write(buffer, true, true);
					
					if (response != null) {
						// skip units below the minimum firmware version
						StringBuffer osVersion = new StringBuffer();
						osVersion.append(response[DEVICE_STATUS_OFFSET_OS_REV_MAJOR]);
						osVersion.append(".");
						osVersion.append(response[DEVICE_STATUS_OFFSET_OS_REV_MINOR]);
						osVersion.append(".");
						osVersion.append(response[DEVICE_STATUS_OFFSET_OS_BUILD_NUM]);
						FirmwareVersion firmwareVersion = new FirmwareVersion(osVersion.toString());
						
						if (firmwareVersion.compareTo(minRequiredFirmware) >= 0) {
							serialNoBytes = Arrays.copyOfRange(response, DEVICE_STATUS_OFFSET_SERIALNO_START, DEVICE_STATUS_OFFSET_SERIALNO_END);
							device.setSerialNumber(Toolbox.parseSerialNumber(serialNoBytes));
							device.setDeviceId(response[1]);
							
							// Only the first device with a given serial number is kept; later
							// entries with the same serial are dropped.
							boolean foundDuplicateDevice = false;
							for (Device dev : discoveredDevices) {
								if (dev.getSerialNumber().equals(device.getSerialNumber())) {
									foundDuplicateDevice = true;
									break;
								}
							}
							
							if (!foundDuplicateDevice) {
								// Masked to 0..255 because Java bytes are signed.
								device.setGroupId(((int) response[27]) & 0xFF);
								byte model = response[10];
								// The model byte is zero-padded to two digits, so 7 becomes "07".
								device.setModel(Toolbox.getFullRadionModel(String.format("%02d", model)));
	
								if (isSerialNumberAddress) {
									// serial-number-addressed units get default names
									device.setName("Unnamed Radion");
									device.setGroupName("Ungrouped Radion");
	
									validDevice = true;
								} else {
									// Pauses 200 ms before each name request.
									Thread.sleep(200);
									
									// get name
									buffer = new byte[64];
									buffer[0] = 0;
									buffer[1] = (byte) CMD_ID_GET_NAME;
									buffer[2] = Byte.parseByte(address);
									buffer[3] = (byte) CMD_PARAM_DEVICE_NAME;
									
									for (int i = 4; i < 64; i++) {
										buffer[i] = (byte) 0x00;
									}
									
									response = ThinClient.usbRadion.write(buffer, true, true);
									
									if (response != null) {
										boolean generatedName = false;
										String name = "";
										
										StringBuffer buf = new StringBuffer();
										// Bytes 3 to 32 hold a 30-character name. trim strips
										// every character up to U+0020, including NUL padding, so
										// an all-zero field gives the default name.
										for (int i = 3; i < 33; i++) {
											buf.append((char) response[i]);
										}
										name = buf.toString().trim();
										
										if (name.length() == 0) {
											device.setName("Unnamed Radion");
											generatedName = true;
										}
										
										if (!generatedName) {
											device.setName(name);
										}
										
										// get group name
										Thread.sleep(200);
										
										buffer = new byte[64];
										buffer[0] = 0;
										buffer[1] = (byte) CMD_ID_GET_NAME;
										buffer[2] = Byte.parseByte(address);
										buffer[3] = (byte) CMD_PARAM_PARENT_GROUP_NAME;
										
										for (int i = 4; i < 64; i++) {
											buffer[i] = (byte) 0x00;
										}
										
										response = ThinClient.usbRadion.write(buffer, true, true);
										
										if (response != null) {
											// successfully retrieved group name
											generatedName = false;
											name = "";
											
											buf = new StringBuffer();
											for (int i = 3; i < 33; i++) {
												buf.append((char) response[i]);
											}
											name = buf.toString().trim();
											
											if (name.length() == 0) {
												device.setGroupName("Ungrouped Radion");
												generatedName = true;
											}
											
											if (!generatedName) {
												device.setGroupName(name);
											}
											
											// An addressed unit is valid only when both name
											// replies arrive; if either is null it is left out of
											// the result.
											validDevice = true;
										}
									}
									
								}
							}
						}
					}
					
					if (validDevice) {
						discoveredDevices.add(device);
					}
				}
			}
			
			JSONArray jsonArray = new JSONArray();
			// The whole list is put as a single element, so the JSON sent is an array wrapping the
			// device array.
			jsonArray.put(discoveredDevices);
			
			notifyComplete(jsonArray.toString());
		} catch (Exception e) {
			e.printStackTrace();
			notifyError(ADDRESS_USB, "An error occurred during device discovery.");
		} finally {
			// Runs on both outcomes, so later commands use 30 seconds.
			Radion.COMMAND_TIMEOUT_SECONDS = 30;	
		}
	}
	
	/**
	 * Assigns addressId and subnetId to the unit with the given serial. Returns true only when the
	 * reply has status 0 and echoes the same address and subnet; a null reply, another status, a
	 * mismatch or an exception each give false. The echo is read as 0..255, so a subnetId outside
	 * that range never matches.
	 */
	private boolean assignAddress(String serialNumber, int subnetId, int addressId) {
		boolean success = true;
		byte[] buffer = new byte[64];
		
	    buffer[0] = 0;
	    buffer[1] = (byte) CMD_ID_ASSIGN_ADDRESS;
	    // 0xEE is the same value as ADDRESS_SERIAL_CMD.
	    buffer[2] = (byte) 0xEE;
	    
	    buffer[3] = 0x01;
	    buffer[4] = (byte) addressId;
	    buffer[5] = (byte) subnetId;

	    for (int i = 6; i < 64; i++) {
	        buffer[i] = 0x00;
	    }
	    
	    byte[] serialNoBytes = Toolbox.getSerialNumberBytes(serialNumber);
	    
	    for (int i = 0; i < serialNoBytes.length; i++) {
	        buffer[57 + i] = serialNoBytes[i];
	    }
	    
	    byte[] response = null;
	    
	    try {
	        response = ThinClient.usbRadion.write(buffer, true, true);
	        
	        if (response != null && response[2] == (byte) 0) {
	        	// do sanity check to make sure it returned proper address ids
	        	int outputDeviceId = ((int) response[3]) & 0xFF;
	        	int outputSubnetId = ((int) response[4]) & 0xFF;
	        	
	        	if (addressId != outputDeviceId || subnetId != outputSubnetId) {
	        		success = false;
	        	}
	        } else {
	            success = false;
	        }
	    }
	    catch (Exception ex) {
	        success = false;
	    }
	    
	    return success;	
	}
	
	/**
	 * Sends a status request to deviceId and returns the raw reply, or null if the write throws,
	 * so callers need only a null check.
	 */
	private byte[] getDeviceStatus(int deviceId) {
		byte[] response = null, buffer;
		
		buffer = new byte[64];
		
		buffer[0] = 0;
		buffer[1] = (byte) CMD_ID_GET_DEVICE_STATUS;
		buffer[2] = (byte) deviceId;
		
		for (int i = 3; i < 64; i++) {
			buffer[i] = (byte) 0x00;
		}
		
		try {
			response = ThinClient.usbRadion.write(buffer, true, true);
		}
		catch (Exception ex) {
			response = null;
		}
		
		return response;
	}
	
	public void addListener(DiscoverDevicesMessageReceivedListener listener) {
		// A listener is dropped without notice if the list was set to null.
		if (this.listeners != null) {
			this.listeners.add(listener);
		}
	}
	
	private void notifyComplete(String result) {
		for (DiscoverDevicesMessageReceivedListener listener : this.listeners) {
			listener.onComplete(result);
		}
	}
	
	private void notifyProgress(int deviceId, String message) {
		for (DiscoverDevicesMessageReceivedListener listener : this.listeners) {
			listener.onProgress(deviceId, message);
		}
	}
	
	private void notifyError(int deviceId, String message) {
		for (DiscoverDevicesMessageReceivedListener listener : this.listeners) {
			listener.onError(deviceId, message);
		}
	}

	public List<DiscoverDevicesMessageReceivedListener> getListeners() {
		return listeners;
	}

	public void setListeners(List<DiscoverDevicesMessageReceivedListener> listeners) {
		this.listeners = listeners;
	}
	
	public long getUserAccountId() {
		return userAccountId;
	}

	public void setUserAccountId(long userAccountId) {
		this.userAccountId = userAccountId;
	}
}
