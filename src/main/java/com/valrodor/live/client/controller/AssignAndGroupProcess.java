/*
 * Drives a USB-attached set of Radion devices through address assignment, grouping, naming and
 * verification, reporting each stage to registered listeners. run parses a pipe-and-colon string
 * into a group header and one entry per device, then makes ordered passes: assign addresses, set
 * each device's parent group and name, name the group, and verify and report over the websocket
 * client. Each step builds a 64-byte command buffer and writes it through ThinClient.usbRadion.
 * Device names are written back into the shared data string, which becomes the completion result.
 * Radion.COMMAND_TIMEOUT_SECONDS is shortened during address assignment and restored to 30 when
 * run ends.
 */
package com.valrodor.live.client.controller;

import com.valrodor.live.client.model.ClientResponse;
import com.valrodor.live.client.model.ServerRequest;
import com.valrodor.live.client.util.Enumerations;
import com.valrodor.live.client.util.Toolbox;
import com.valrodor.live.client.view.ThinClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Meant to run on its own thread; listeners should be added before run starts, since every
 * notification loops over the same list.
 */
public class AssignAndGroupProcess implements Runnable {
	/**
	 * Format is "group:groupId:subnetId:preserve[:lightName]|serial:deviceId|serial:deviceId...".
	 * run rewrites it by appending each device's final name to that device's entry.
	 */
	private String assignAndGroupData;
	private long userAccountId;
	private List<AssignAndGroupMessageReceivedListener> listeners;
	
	/**
	 * Passed as the device id in progress and in most error notifications when no single device
	 * applies.
	 */
	private final static int ADDRESS_USB = 0xef;	
	private final static int ADDRESS_SERIAL_CMD = 0xee;
	private final static int CMD_ID_GET_DEVICE_STATUS = 0x07;
	private final static int CMD_ID_ASSIGN_ADDRESS = 0x24;
	private final static int CMD_ID_SET_PARENT_GROUP = 0x15;
	private final static int CMD_ID_SET_NAME = 0x1c;
	private final static int CMD_ID_GET_NAME = 0x1d;
	private final static int CMD_PARAM_DEVICE_NAME = 0x01;
	private final static int CMD_PARAM_PARENT_GROUP_NAME = 0x03;	
	
	public AssignAndGroupProcess(long userAccountId, String assignAndGroupData) {
		this.setUserAccountId(userAccountId);
		this.setAssignAndGroupData(assignAndGroupData);
		this.setListeners(new ArrayList<AssignAndGroupMessageReceivedListener>());
	}
	
	/**
	 * Each failing step reports one error and returns at once, so later devices and later passes
	 * are not touched. Any exception, including a malformed data string, ends in the generic
	 * configuration error.
	 */
	@Override
	public void run() {
		List<String> deviceIds;
		int deviceIdZeroCount;
		String[] dataTokens;
		boolean status;
		try {
			deviceIdZeroCount = 0;
			deviceIds = new ArrayList<String>();
			if (getAssignAndGroupData() != null) {
				// Example "Reef:5:3:0|A1:7|B2:0" gives header "Reef:5:3:0" and two device entries.
				dataTokens = getAssignAndGroupData().split("\\|");
				String[] groupTokens = dataTokens[0].split(":");
				status = true;
				int numDevices =  dataTokens.length - 1;
				String groupName = groupTokens[0];
				int groupId = Integer.parseInt(groupTokens[1]);
				int subnetId = Integer.parseInt(groupTokens[2]);
				// Only the value 1 enables preserve; any other number disables it.
				boolean preserveLightName = (Integer.parseInt(groupTokens[3]) == 1);
				String lightNameToUse = null;
				if (groupTokens.length > 4) {
					lightNameToUse = groupTokens[4];
				}
				// Assign device addresses
				for (int dCount = 0; dCount < numDevices; dCount++) {
					String[] deviceTokens = dataTokens[dCount + 1].split(":");
					String serialNumber = deviceTokens[0];
					String deviceId = deviceTokens[1];
					String progressMsg = String.format("2|Addressing Radion %d...", dCount + 1);
					// A device id of 0 removes the device's address. It is then tracked as "sn"
					// plus its serial, e.g. "snB2", so later commands reach it by serial number.
					if (Integer.parseInt(deviceId) == 0) {
						deviceIdZeroCount++;
						deviceIds.add("sn" + serialNumber);
						progressMsg = String.format("2|Unaddressing Radion %d...", dCount + 1);
					} else {
						deviceIds.add(deviceId);
					}
					
					this.notifyProgress(ADDRESS_USB, progressMsg);
					// Sends address 0 unchanged for unaddressed devices; the subnet is the same
					// for every device in the group.
					status = this.assignAddress(serialNumber, subnetId, Integer.parseInt(deviceId));
					if (status == false) {
						this.notifyError(Integer.parseInt(deviceId), "An error occurred during address assignment.");
						return;
					}
				}
				
				// Walks the device list built above rather than the data string, so indexes here
				// match the "Radion N" numbering in the first pass.
				for (int dCount = 0; dCount < deviceIds.size(); dCount++) {
					this.notifyProgress(ADDRESS_USB, String.format("2|Configuring Radion %d...", dCount + 1));
					String deviceId = deviceIds.get(dCount);
					status = this.setParentGroupId(deviceId, groupId);
					if (status == false) {
						// Serial-tracked devices report 0, because their "sn" key does not parse
						// as a number.
						this.notifyError(deviceId.startsWith("sn") ? 0 : Integer.parseInt(deviceId), "");
						return;
					}
					Thread.sleep(1000);
					// Naming is skipped for serial-tracked devices, so their entries get no name
					// appended.
					if (!(deviceId.startsWith("sn"))) {
						String lightName = String.format("Light %d", dCount + 1);
						String oldLightName = getDeviceName(Integer.parseInt(deviceId));
						// A non-empty preserve name is applied to every addressed device.
						// Otherwise a device still called "Unnamed Radion" gets "Light N". A
						// device that already has a name keeps it, and no name command is sent.
						if (preserveLightName && lightNameToUse != null && lightNameToUse.length() > 0) {
							lightName = lightNameToUse;
							status = this.setName(deviceId, lightName, CMD_PARAM_DEVICE_NAME);
						} else if (!preserveLightName && oldLightName.equals("Unnamed Radion")) {
							status = this.setName(deviceId, lightName, CMD_PARAM_DEVICE_NAME);
						} else {
							status = true;
							lightName = oldLightName;
						}
						
						String data = this.getAssignAndGroupData();
						// Searches only after the first "|", so the header is never matched. The
						// trailing "|" means the last entry never matches and takes the else-free
						// append path.
						int index = data.indexOf(":" + deviceId + "|", data.indexOf("|"));
						if (index == -1) {
							// For "Reef:5:3:0|A1:7", id 7 is last, so ":Light 1" is added at the
							// end, giving "Reef:5:3:0|A1:7:Light 1".
							data += String.format(":%s", lightName);
						} else {
							// Splits at the "|" that closes this device's entry, so ":7|" becomes
							// ":7:Light 1|".
							String before = data.substring(0, data.indexOf("|", index));
							String after = data.substring(data.indexOf("|", index));
							data = before + ":" + lightName + after;
						}
						this.setAssignAndGroupData(data);
					}
					
					if (status == false) {
						this.notifyError(ADDRESS_USB, "An error occurred during configuration.");
						return;
					}
					Thread.sleep(2000);
				}
				
				// Set the aquarium name
				status = this.setName(String.valueOf(groupId), groupName, CMD_PARAM_PARENT_GROUP_NAME);
				if (status == false) {
					this.notifyError(ADDRESS_USB, "An error occurred while setting the aquarium name.");
					return;
				}
				// Verify configuration
				if (deviceIdZeroCount < deviceIds.size()) {
					Thread.sleep(1000);
					for (int dCount = 0; dCount < deviceIds.size(); dCount++) {
						this.notifyProgress(ADDRESS_USB, String.format("2|Verifying Radion %d...", dCount + 1));
						String sDeviceId = deviceIds.get(dCount);
						if (!sDeviceId.startsWith("sn"))  { // Devices without address assigned gets device id of 0
							int deviceId = Integer.parseInt(sDeviceId);
							// Returns 128 bytes (status then name) when both reads succeed, or
							// only the 64-byte status when the name read fails. Either case counts
							// as success here.
							byte[] response = getDeviceStatusAndName(deviceId);
							status = (response != null);
							ServerRequest deviceCommand = new ServerRequest();
							deviceCommand.setCommandId((byte)CMD_ID_GET_DEVICE_STATUS);
							deviceCommand.setTarget("D");
							deviceCommand.setTargetId(String.valueOf(deviceId));
							deviceCommand.setUserId(this.getUserAccountId());
							// The response is forwarded to the websocket before the status check,
							// so a failed read is still sent (as null data) before the error is
							// reported.
							String output = ClientResponse.getCommandResponse(deviceCommand, (byte)0, response, deviceCommand.getExtra());
							ThinClient.wsClient.send(output);
							Thread.sleep(1000);
							if (status == false) {
								this.notifyError(deviceId, "An error occurred while verifying configuration.");
								return;
							}
						}
					}
					// Complete configuration				
					this.notifyProgress(ADDRESS_USB, "2|Completing configuration...");
					Thread.sleep(1000);
					// The 0xf group, which setParentGroupId maps to 0xff, gets no completion
					// message.
					if (groupId != 0xf) {
						ServerRequest deviceCommand = new ServerRequest();
						deviceCommand.setCommandId((byte)CMD_ID_SET_PARENT_GROUP);
						deviceCommand.setTarget("D");
						deviceCommand.setTargetId(String.valueOf(deviceIds.get(0)));
						deviceCommand.setUserId(this.getUserAccountId());
						deviceCommand.setExtra(groupId + "-" + groupName);
						// Builds a local acknowledgement-style response, first byte 0x04, rather
						// than reading one from the device. It is targeted at the first device in
						// the list.
						byte[] response = new byte[64];
						response[0] = (byte)0x04;
						String output = ClientResponse.getCommandResponse(deviceCommand, (byte)0, response, deviceCommand.getExtra());
						ThinClient.wsClient.send(output);
						// Wait grows with the group size, e.g. 3 devices give 1300 ms.
						Thread.sleep(1000 + (100 * deviceIds.size()));
					}
				}
				// Turns "Reef:5:3:0|A1:7:Light 1" into "A1:7:Light 1". After "|" becomes "-",
				// everything up to the first "-" (the header) is dropped.
				String assignData = getAssignAndGroupData();				
				assignData = assignData.replace("|", "-");
				assignData = assignData.substring(assignData.indexOf("-") + 1);
				this.notifyComplete(assignData);
			}
		} catch (Exception e) {
			this.notifyError(ADDRESS_USB, "An error occurred during configuration.");
		} finally {
			// Restores the timeout that assignAddress lowers to 2 seconds, whether run succeeded,
			// failed or threw.
			Radion.COMMAND_TIMEOUT_SECONDS = 30;
		}
	}
	
	/**
	 * Assigns a device address to a Radion
	 * @param serialNumber serial number of the Radion
	 * @param subnetId subnet address to be assigned to the device
	 * @param addressId address to be assigned to the device
	 * @return assign address success/fail
	 */
	private boolean assignAddress(String serialNumber, int subnetId, int addressId) {
		boolean success = true;
		
		byte[] buffer = new byte[64];
		buffer[0] = 0x00;
		buffer[1] = (byte)CMD_ID_ASSIGN_ADDRESS;
		buffer[2] = (byte)ADDRESS_SERIAL_CMD;
		buffer[3] = (byte)0x01;
		buffer[4] = (byte)addressId;
		// Only the low byte of the subnet is sent, so the echo check below fails for any subnetId
		// above 255.
		buffer[5] = (byte)(subnetId & 0xff);
		
		for (int i = 0x06; i < 0x40; i++)
        {
            buffer[i] = 0x00;
        }
		
		byte[] serialNoBytes = Toolbox.getSerialNumberBytes(serialNumber);
		for (int i = 0; i < serialNoBytes.length; i++)
        {
            // The serial number occupies the buffer from offset 0x39 onward. This lets an
            // unaddressed device be reached through ADDRESS_SERIAL_CMD.
            buffer[0x39 + i] = serialNoBytes[i];
        }
		
		byte[] response = null;
		try {
			// This shortened timeout stays in effect for every later command until run's finally
			// block resets it.
			Radion.COMMAND_TIMEOUT_SECONDS = 2;
			response = ThinClient.usbRadion.write(buffer, true, true);
			// Success requires a zero status byte and an echo of the exact address and subnet in
			// bytes 3 and 4. A null response counts as failure.
			if (response != null && response[2] == (byte)0) {
				int outputDeviceId = response[3] & 0xFF;
				int outputSubnetId = response[4] & 0xFF;
				if (addressId != outputDeviceId || subnetId != outputSubnetId)
					success = false;
			} else {
				success = false;
			}
		} catch (Exception ex) {
			success = false;
		}
		return success;
	}
	
	/**
	 * Sets parent group id for a device
	 * @param deviceId device address or "sn" + serial number if no device address is set
	 * @param groupId parent group id
	 * @return set parent group id success/fail
	 */
	private boolean setParentGroupId(String deviceId, int groupId) {
		boolean success = true;
		
		byte[] buffer = new byte[64];
		buffer[0] = 0x00;
		buffer[1] = CMD_ID_SET_PARENT_GROUP;
		if (deviceId.startsWith("sn")) {
			buffer[2] = (byte)ADDRESS_SERIAL_CMD;
		} else {
			buffer[2] = (byte)Integer.parseInt(deviceId);
		}
		// This mapping changes only the command byte; the caller's groupId is untouched because
		// ints are passed by value.
		if (groupId == 0xf) {
			// Set group id to 0xff for aquarium group
			groupId = 0xff;
		}
		buffer[3] = (byte)(groupId & 0xff);
		
		for (int i = 0x04; i < 0x40; i++)
        {
            buffer[i] = 0x00;
        }
		
		if (deviceId.startsWith("sn")) {
			byte[] serialNoBytes = Toolbox.getSerialNumberBytes(deviceId.replace("sn", ""));
			for (int i = 0; i < serialNoBytes.length; i++)
	        {
	            buffer[0x39 + i] = serialNoBytes[i];
	        }
		}
		
		byte[] response = null;
		try {
			response = ThinClient.usbRadion.write(buffer, true, true);
			// Only an Ack in the first response byte counts as success; any other value or a null
			// response fails.
			if (response != null && response[0] == Enumerations.RadionCommandResponse.Ack.getValue()) {
				success = true;
			} else {
				success = false;
			}
		} catch (Exception ex) {
			success = false;
		}
		return success;
	}
	
	/**
	 * Sets a name for a device or group
	 * @param deviceId device address or "sn" + serial number if no device address is set
	 * @param name name to be set
	 * @param level determines which part of configuration to be set. 1 for device name, 3 for group name
	 * @return set name success/fail
	 */
	private boolean setName(String deviceId, String name, int level) {
		boolean success = true;
		int maxNameLength = 30;
		
		// Pad name with spaces up to the maximum name length
		if (name != null && name.length() < maxNameLength) {
			StringBuffer buf = new StringBuffer();
			buf.append(name);
			for (int i = 0; i < maxNameLength - name.length(); i++) {
				buf.append(" ");
			}
			name = buf.toString();
		}
		
		byte[] buffer = new byte[64];
		buffer[0] = 0x00;
		buffer[1] = CMD_ID_SET_NAME;
		// Group names always take the numeric path, because the id passed for level 3 is the group
		// id as text, never an "sn" key.
		if (!(deviceId.startsWith("sn")) || level == 3) {
			int dId = Integer.parseInt(deviceId);
			if (level == CMD_PARAM_PARENT_GROUP_NAME) {
				dId = dId | 0xf0; // Group names use an upper nibble of 0xf
			}
			buffer[2] = (byte)(dId & 0xff);
		} else {
			buffer[2] = (byte)ADDRESS_SERIAL_CMD;
		}
		buffer[3] = (byte)level;
		
		for (int i = 0x04; i < 0x40; i++)
        {
            buffer[i] = 0x00;
        }
		
		// Uses the platform default charset. Bytes start at offset 4, so a padded 30-byte name
		// fills offsets 4 to 33.
		byte[] bytes = name.getBytes();
		for (int i = 0;i < bytes.length; i++) {
			buffer[i + 4] = bytes[i];
		}
		
		if (deviceId.startsWith("sn")) {
			byte[] serialNoBytes = Toolbox.getSerialNumberBytes(deviceId.replace("sn", ""));
			for (int i = 0; i < serialNoBytes.length; i++)
	        {
	            buffer[0x39 + i] = serialNoBytes[i];
	        }
		}
		
		try {
			// The write is asked not to return a response, so only an exception makes this report
			// failure.
			ThinClient.usbRadion.write(buffer, false, true);
		} catch (Exception ex) {
			success = false;
		}
		
		return success;
	}
	
	/**
	 * gets a pair of 64-byte array from 2 commands: get device status and get device name
	 * @param deviceId address of the Radion device
	 * @return a pair of 64-byte array from get device status and get device name commands
	 */
	private byte[] getDeviceStatusAndName(int deviceId) {
		byte[] response = null;
		byte[] buffer = new byte[64];
		buffer = new byte[64];
        buffer[0] = 0x00;
        buffer[1] = CMD_ID_GET_DEVICE_STATUS;
        buffer[2] = (byte)deviceId;
        
        for (int i = 0x03; i < 0x40; i++)
        {
            buffer[i] = 0x00;
        }
        
        try {
        	response = ThinClient.usbRadion.write(buffer, true, true);
        	if (response != null) {
	        	// The name request is sent only after a status response arrives. A failed status
	        	// read means the method returns null.
	        	byte[] buffer2 = new byte[64];
	            buffer2[0] = 0;
	            buffer2[1] = CMD_ID_GET_NAME;
	            buffer2[2] = (byte)deviceId;
	            buffer2[3] = 1;
	            
	            for (int i = 4; i < 64; i++)
	            {
	                buffer2[i] = 0;
	            }
	            
	            byte[] response2 = ThinClient.usbRadion.write(buffer2, true, true);				
	            if (response2 != null) {
	            	byte[] tmp = new byte[64];
	            	for (int i = 0;i<64;i++){
                        tmp[i] = response[i];
	                }
	                // The first 64 bytes are the status reply and the last 64 are the name reply,
	                // e.g. name bytes begin at index 64.
	                response = new byte[128];
	                for (int i = 0;i<64;i++){
	                	response[i] = tmp[i];
	                }
	                for (int i = 0;i<64;i++){
	                	response[i + 64] = response2[i];
	                }
	            }
        	}
        } catch (Exception ex) {
        	response = null;
        }
        
        return response;
	}
	
	/**
	 * Reads the device name command's reply. Both a blank name and any failure give "Unnamed
	 * Radion", which run uses to decide whether to assign "Light N".
	 */
	private String getDeviceName(int deviceId) {
		String deviceName = "Unnamed Radion";
		
		byte[] response = null;
		byte[] buffer = new byte[64];
		buffer = new byte[64];
        buffer[0] = 0;
        buffer[1] = CMD_ID_GET_NAME;
        buffer[2] = (byte)deviceId;
        buffer[3] = (byte)CMD_PARAM_DEVICE_NAME;
        
        for (int i = 4; i < 64; i++)
        {
            buffer[i] = 0;
        }
        
        try {
        	response = ThinClient.usbRadion.write(buffer, true, true);
        	if (response != null) {
        		StringBuffer buf = new StringBuffer();
        		// Takes 30 characters from offset 3 and casts each byte straight to a char, so
        		// only single-byte text reads correctly.
        		for (int i = 3; i < 33; i++) {
        			buf.append((char)response[i]);
        		}
        		deviceName = buf.toString().trim();
        		if (deviceName.length() == 0) {
        			deviceName = "Unnamed Radion";
        		}
        	}
        } catch (Exception ex) {
        	deviceName = "Unnamed Radion";
        }
        
		return deviceName;
	}

	/**
	 * Has no effect if setListeners has replaced the list with null.
	 */
	public void addListener(AssignAndGroupMessageReceivedListener listener) {
		if (this.listeners != null) {
			this.listeners.add(listener);
		}
	}
	
	/**
	 * Receives the device entries without the group header, each carrying its appended name where
	 * one was set.
	 */
	private void notifyComplete(String result) {
		for (AssignAndGroupMessageReceivedListener listener : listeners) {
			listener.onComplete(result);
		}
	}
	
	private void notifyProgress(int deviceId, String message) {
		for (AssignAndGroupMessageReceivedListener listener : listeners) {
			listener.onProgress(deviceId, message);
		}
	}
	
	private void notifyError(int deviceId, String message) {
		for (AssignAndGroupMessageReceivedListener listener : listeners) {
			listener.onError(deviceId, message);
		}
	}

	public List<AssignAndGroupMessageReceivedListener> getListeners() {
		return listeners;
	}

	public void setListeners(List<AssignAndGroupMessageReceivedListener> listeners) {
		this.listeners = listeners;
	}

	public String getAssignAndGroupData() {
		return assignAndGroupData;
	}

	public void setAssignAndGroupData(String assignAndGroupData) {
		this.assignAndGroupData = assignAndGroupData;
	}

	public long getUserAccountId() {
		return userAccountId;
	}

	public void setUserAccountId(long userAccountId) {
		this.userAccountId = userAccountId;
	}	
}
