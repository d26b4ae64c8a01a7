package com.valrodor.live.client.controller;

import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceNotFoundException;
import com.codeminders.hidapi.HIDManager;
import com.valrodor.live.client.util.Enumerations;

import java.io.IOException;

/**
 * 
 * Handles USB communication to Radion via HID driver
 * 
 */
public class Radion {

	public static final int ACK = 0x04;
	/**
	 * The timeout thread polls every 25 ms, 40 times a second, so 30 gives 1200 polls. That is
	 * about 30 seconds plus sleep overhead.
	 */
	public static int COMMAND_TIMEOUT_SECONDS = 30;
	private HIDDevice hidDevice;
	private int vid;
	private int pid;
	private boolean timeout;
	private boolean dataReceived;
	private boolean executingCommand;
	
	/**
	 * Constructor
	 * 
	 * @param vid
	 * @param pid
	 * @throws HIDDeviceNotFoundException
	 * @throws IOException
	 */
	public Radion(int vid, int pid) throws HIDDeviceNotFoundException,
			IOException {
		
		this.setVid(vid);
		this.setPid(pid);
		this.setTimeout(false);
		this.setDataReceived(false);
		this.setExecutingCommand(false);
		this.open();
	}
	
	/**
	 * Opens a device with vendor id = vid and product id = pid.
	 * 
	 * @throws HIDDeviceNotFoundException
	 * @throws IOException
	 */
	public void open() throws HIDDeviceNotFoundException, IOException {
		// Open the device
		hidDevice = HIDManager.openById(this.getVid(), this.getPid(), null);
		// Disable blocking read. This means the data will either be read
		// immediately if available or the call will return immediately if no data
		// available
		hidDevice.disableBlocking();
		this.setExecutingCommand(false);
	}

	/**
	 * Closes connection to current device
	 * @throws IOException 
	 */
	public void close() throws IOException {
		if (hidDevice != null) {
			hidDevice.close();
		}
		
		hidDevice = null;
	}
	
	/**
	 * Drains the HID input queue.
	 */
	public void flush() {
		byte[] responseBuffer = null;
		int len = 1;
		
		try {
			responseBuffer = new byte[64];
			
			// Non-blocking read returns 0 once the queue is empty, which ends the loop. Any
			// exception also ends it silently.
			while (len > 0) {
				hidDevice.disableBlocking();
				len = hidDevice.read(responseBuffer);
			}
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Writes command data to device and optionally handles a response or timeout
	 *  
	 * @param bytes raw command data
	 * @param withResponse boolean value indicating if the write operation requires a response
	 * @param withTimeout boolean value indicating if the write operation should use a timeout to consider the operation failed
	 * @return buffer containing the response data. Returns null if no device is open, no response is expected or a timeout occurs
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public synchronized byte[] write(byte[] bytes, boolean withResponse, boolean withTimeout) throws IOException, InterruptedException {		
		byte[] responseBuffer = null;
		
		this.setTimeout(false);
		this.setDataReceived(false);
		
		if (hidDevice != null) {
			
			this.setExecutingCommand(true);
			try {
				hidDevice.write(bytes);
			} catch (IOException e) {
				// Cleared before rethrowing so a failed write does not leave the command flag set.
				this.setExecutingCommand(false);
				throw e;
			}
			
			if (withResponse) 
			{
				responseBuffer = new byte[64];
				Thread timeoutThread = null;
				
				if (withTimeout) 
				{
					timeoutThread = new Thread(new Runnable() {
						int currentTry = 0;
						
						@Override
						public void run() {
							try {
								while(!isDataReceived()) {
									currentTry++;
									
									if (currentTry >= COMMAND_TIMEOUT_SECONDS * 40) 
									{
										setTimeout(true);
										return;
									}
									
									Thread.sleep(25);	
								}									
							} catch (InterruptedException e) {
								e.printStackTrace();
							}							
						}
					});
					
					timeoutThread.start();
				}

				// Busy-polls the non-blocking read. Without withTimeout this loops until data
				// arrives and never returns null on its own.
				while (!isDataReceived() && !isTimeout()) 
				{
					if (hidDevice.read(responseBuffer) > 0) {
						setDataReceived(true);
					}
				}
				if (timeoutThread != null) {
					// let it end before the next command resets the flags it reads
					timeoutThread.join();
				}
				
				// Calling code is responsible for handling null which means no data received or timeout occurred
				if (isTimeout()) {
					responseBuffer = null;
				}
			}
		}
		
		this.setExecutingCommand(false);
		return responseBuffer;
	}	

	/**
	 * Toggles enable/disable the CapSense buttons
	 * @param target the target device.
	 * @param enable true to enable, false to disable.
	 * @return true if operation was successful, otherwise false.
	 */
	public boolean toggleCapSenseButtons(int target, boolean enable) {
         
        boolean success = false;
        byte[] buffer = new byte[64];
 
        buffer[0] = 0x0;
        buffer[1] = (byte)Enumerations.RadionCommand.SetAdvancedSetting.getValue();
        buffer[2] = (byte)(target & 0xFF);
        buffer[3] = (byte)Enumerations.AdvancedSettingType.CapSenseButton.getValue();
        buffer[4] = (byte)(enable ? 1 : 0); // 0=disable 1=enable
 
        for (int i = 5; i < 64; i++) {
            buffer[i] = 0;
        }
        
        byte[] response = null;

        try {
        	response = write(buffer, false, true);
            // Success only means an open device accepted the write; no response is read.
            success = (hidDevice != null);
        }
        catch (Exception ex) {
            success = false;
        }
 
        return success;
    }
    
	/**
	 * Toggles enable/disable RF communication
	 * @param target the target device.
	 * @param enable true to enable, false to disable.
	 * @return true if operation was successful, otherwise false.
	 */
	public boolean toggleRFCommunication(int target, boolean enable) {
        
		boolean success = false;
        byte[] buffer = new byte[64];
 
        buffer[0] = 0x0;
        buffer[1] = (byte)Enumerations.RadionCommand.SetRFCommunication.getValue();
        buffer[2] = (byte)(target & 0xFF);
        buffer[3] = (byte)(enable ? 1 : 0); // 0=disable 1=enable
 
        for (int i = 4; i < 64; i++) {
            buffer[i] = 0;
        }
 
        try {
        	write(buffer, false, true);
            // withResponse is false, so the timeout flag has no effect. Success only means the
            // device was open and the write did not throw.
            success = (hidDevice != null);
        }
        catch (Exception ex) {
            success = false;
        }
 
        return success;
    }

	// Getters / Setters
	/**
	 * @return the vid
	 */
	public int getVid() {
		return vid;
	}

	/**
	 * @param vid the vid to set
	 */
	public void setVid(int vid) {
		this.vid = vid;
	}

	/**
	 * @return the pid
	 */
	public int getPid() {
		return pid;
	}

	/**
	 * @param pid the pid to set
	 */
	public void setPid(int pid) {
		this.pid = pid;
	}

	/**
	 * @return the timeout
	 */
	public boolean isTimeout() {
		return timeout;
	}

	/**
	 * @param timeout the timeout to set
	 */
	public void setTimeout(boolean timeout) {
		this.timeout = timeout;
	}

	/**
	 * @return the dataReceived
	 */
	public boolean isDataReceived() {
		return dataReceived;
	}

	/**
	 * @param dataReceived the dataReceived to set
	 */
	public void setDataReceived(boolean dataReceived) {
		this.dataReceived = dataReceived;
	}

	public boolean isExecutingCommand() {
		return executingCommand;
	}

	public void setExecutingCommand(boolean executingCommand) {
		this.executingCommand = executingCommand;
	}	
}
