/*
 * Reads per-device schedules from a text file and programs each one into a device over the USB
 * link held by ThinClient.usbRadion, reporting progress, retries, errors and completion to
 * registered listeners. For each schedule, run writes the bytes in 32-byte pages from address 512,
 * compares a locally summed checksum with the one the device reports, activates the schedule,
 * clears a flag and verifies it, and finally sends a timestamp report carrying the device id. A
 * failure at any step restarts that schedule from its first page, up to four attempts. After four
 * failed attempts, or if the file can't be read, an error is reported and run returns at once.
 * Only a fully successful run notifies completion and deletes the schedules file.
 */
package com.valrodor.live.client.controller;

import com.valrodor.live.client.model.DeviceProgram;
import com.valrodor.live.client.model.DeviceSchedule;
import com.valrodor.live.client.util.Enumerations;
import com.valrodor.live.client.util.Toolbox;
import com.valrodor.live.client.view.ThinClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Queue;

/**
 * Meant to run on its own thread, since every device call blocks until a reply arrives or times
 * out.
 */
public class ProgramScheduleProcess implements Runnable {

	/**
	 * Device memory address where the first page of every schedule is written.
	 */
	private static final int NATURAL_MEMORY_ADDRESS = 512;
	/**
	 * Attempts allowed per schedule, counting the first one.
	 */
	private static final int PROGRAMMING_RETRIES = 4;
	
	private String scheduleTypeToEnable;
	private Queue<Byte> scheduleQueue;
	private boolean fatalError;
	private String schedulesFilePath;

	/**
	 * Listeners for program schedule messages
	 */
	private List<ProgramScheduleMessageReceivedListener> listeners;	
	
	/**
	 * Listeners start empty, so they must be added with addListener before run starts or they miss
	 * early messages.
	 */
	public ProgramScheduleProcess(String schedulesFilePath, String scheduleTypeToEnable){
		this.setSchedulesFilePath(schedulesFilePath);
		this.setScheduleTypeToEnable(scheduleTypeToEnable);
		this.setListeners(new ArrayList<ProgramScheduleMessageReceivedListener>());
	}
	
	@Override
	public void run(){
			
			// Start of initial timestamp message
			int retries = 0;
            boolean needToRetry = false; // to see if there is a need to retry programming the schedule
	        Calendar currentTime = Calendar.getInstance();
	
	        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	        // The "HH:mm:ss" pattern always yields three fields, so the parse branches below are
	        // the ones taken.
	        String[] time = sdf.format(currentTime.getTime()).split(":");
	        
	        // A fresh calendar that already holds today's date; only its hour, minute and second
	        // are overwritten.
	        Calendar c = GregorianCalendar.getInstance();
	        
	        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
	        
	        if (time.length > 1) {
	            c.set(Calendar.MINUTE, Integer.parseInt(time[1]));
	        } else {
	            c.set(Calendar.MINUTE, 0);
	        }
	
	        if (time.length > 2) {
	            c.set(Calendar.SECOND, Integer.parseInt(time[2]));
	        } else {
	            c.set(Calendar.SECOND, 0);
	        }
	        
	        // Timestamp report: bytes 3 to 9 hold second, minute, hour, day of month, day of week,
	        // month and two-digit year; byte 2 gets the device id just before sending.
	        byte[] buf = new byte[64];
	        
	        buf[0] = 0x0;
	        buf[1] = 0x1;
	        buf[2] = 0x0;
	        buf[3] = (byte) c.get(Calendar.SECOND);
	        buf[4] = (byte) c.get(Calendar.MINUTE);
	        buf[5] = (byte) c.get(Calendar.HOUR_OF_DAY);
	        buf[6] = (byte) c.get(Calendar.DATE);
	        buf[7] = (byte) c.get(Calendar.DAY_OF_WEEK);
	        // Calendar months count from 0, so January is stored as 1.
	        buf[8] = (byte) (c.get(Calendar.MONTH) + 1);
	        // Keeps the year within one byte by storing it as an offset from 2000.
	        buf[9] = (byte) (c.get(Calendar.YEAR) - 2000);
	
	        for (int j = 10; j <= 63; j++) {
	
	            buf[j] = 0;
	        }		
			
			// End of initial timestamp message
			
			List<DeviceProgram> devicePrograms = new ArrayList<DeviceProgram>();
			
			// Start of schedule reading from schedules file
			
			BufferedReader schedulesFile = null;
			boolean openedScheduleFile = false;
			
			try {
				
				// ISO-8859-1 maps each byte to one char, so the digit arithmetic below works on
				// the raw file bytes.
				schedulesFile = new BufferedReader(new InputStreamReader((new FileInputStream(this.getSchedulesFilePath())), "ISO-8859-1"));
				
        		if (schedulesFile != null) {
        			
			        // Layout: a device count, then for each device an id line, one line that is
			        // read and discarded, and one "type|digits" line per schedule.
			        int numDevices = Integer.parseInt(schedulesFile.readLine());
			        String data = schedulesFile.readLine();
			        
			        for (int i = 0; i < numDevices; i++) {		
			        	int deviceId = Integer.parseInt(data);
			        	List<DeviceSchedule> deviceSchedules = new ArrayList<DeviceSchedule>();
			        	// Discards the line after the id; the next read fetches the first schedule
			        	// line.
			        	data = schedulesFile.readLine();
			        	data = schedulesFile.readLine();
				        // The first line without '|' ends this device and, left in data, is parsed
				        // as the next device id.
				        while (data != null && data.contains("|")) {
				        	String[] dataParams = data.split("\\|"); 
				        	String type = dataParams[0];
				        	// Each byte takes three characters; one or two leftover characters at
				        	// the end are ignored.
				        	byte[] schedule = new byte[dataParams[1].length() / 3];
				        	
				        	// Each byte is stored as three decimal digits
				        	for (int j = 0; j < schedule.length; j++) {
				        		// For example "255" gives 2*100 + 5*10 + 5 = 255, stored as byte
				        		// -1.
				        		schedule[j] = (byte)((dataParams[1].charAt(j * 3) - 0x30) * 100 + 
				        							 (dataParams[1].charAt(j * 3 + 1) - 0x30) * 10 + 
				        							 (dataParams[1].charAt(j * 3 + 2) - 0x30));
				        	}
				        			        		
				        	DeviceSchedule deviceSchedule = new DeviceSchedule(type, schedule);
				        	deviceSchedules.add(deviceSchedule);
				        	data = schedulesFile.readLine();     		
				        }
				        
				        DeviceProgram deviceProgram = new DeviceProgram(deviceId, deviceSchedules);
				        devicePrograms.add(deviceProgram);
			        }
			        
			        schedulesFile.close();
			        openedScheduleFile = true;
        		}
			} catch (Exception ex) {
				// Any failure, such as a missing file, a bad number or a line without digits after
				// '|', is handled as an unreadable file.
				openedScheduleFile = false;
			} finally {
				// Also closes the reader when an exception skipped the close inside the try;
				// closing twice is harmless.
				if (schedulesFile != null) {
					try {
						schedulesFile.close();
					} catch (IOException e) {
						
					}
				}
			}
			
			// The file error carries device id 0 because no device is involved yet.
			if (!openedScheduleFile) {				
				notifyError(0, ThinClient.messages.getString("programschedule.error.file"));
				
				return;
			}
			// End of schedule reading from schedules file
		
			// Start of schedule programming
			
			for (DeviceProgram deviceProgram : devicePrograms) {
				
				for (DeviceSchedule deviceSchedule : deviceProgram.getSchedules()) {
					 
		            // Each schedule gets its own four attempts.
		            retries = 0; // reset retries to force at least one attempt
		            
		            while (retries < PROGRAMMING_RETRIES) {	
		            	
		            	// Listeners hear about attempts from the second one on.
		            	if (retries > 0) {
	            			notifyRetry(deviceProgram.getDeviceId(), retries);
	            		}
	            	
		            	// A null or empty schedule leaves the loop through the else branch with
		            	// retries at 0, so no error is raised.
		            	if (deviceSchedule.getSchedule() != null && deviceSchedule.getSchedule().length > 0) {
		                    
		                    int address = 0;
		                    int checkSum = 0;
		                    needToRetry = false;
		                    final int EEPROM_PAGE_SIZE = 32;
		                    
		                    //*******************
		                    // Copy and append to the schedule the Custom Program flags
		                    //*******************
		                    byte[] bytes = Arrays.copyOf(deviceSchedule.getSchedule(), deviceSchedule.getSchedule().length + 4);
		                    byte[] page;
		                    // Each attempt rewrites from the start address.
		                    address = NATURAL_MEMORY_ADDRESS;
		
		                    notifyProgress(deviceProgram.getDeviceId(), "2|Writing schedule...");        
		                    
		                    // Four trailing bytes are appended; they are written and summed like
		                    // the rest of the schedule.
		                    bytes[bytes.length - 4] = (byte)0xFF;
		                    bytes[bytes.length - 3] = 0x04;
		                    bytes[bytes.length - 2] = (byte)0xFF;
		                    bytes[bytes.length - 1] = (byte)0xFF;
		                    
		                    page = new byte[EEPROM_PAGE_SIZE];
		                                
		    				// Declared outside the loop so that afterwards it holds the number of
		    				// full pages; 30 schedule bytes become 34, giving i = 1 and a 2-byte
		    				// tail at 544.
		    				int i;
		                    // Write all full EEPROM pages
		                    for (i = 0; i < bytes.length / EEPROM_PAGE_SIZE; ++i) {
		                        for (int j = 0; j < EEPROM_PAGE_SIZE; j++) {
		                            page[j] = bytes[(i * EEPROM_PAGE_SIZE) + j];
		                        }
		
		                        // The break only leaves the page loop; needToRetry then skips all
		                        // later steps so the while loop restarts this schedule.
		                        if (!writePageToEEPROM(deviceProgram.getDeviceId(), address, page)) {
		                        	retries++;
		                        	needToRetry = true;
		                        	break;
		                        }
		
		                        for (byte b : page) {
		
		                            // Masking with 0xFF sums bytes as 0 to 255 instead of signed
		                            // values.
		                            checkSum += 0xFF & b;
		                        }
		
		                        address += EEPROM_PAGE_SIZE;
		                    }
		
		                    // This block covers the tail page and every later step up to the
		                    // timestamp send.
		                    if (!needToRetry) {
		                    
			                    // True only when the length isn't a multiple of 32; 60 schedule
			                    // bytes become 64, i = 2 and no tail is sent.
			                    if (i * EEPROM_PAGE_SIZE < bytes.length) {
			                    	
							    	// Zero padding keeps the checksum equal to the sum of the real
							    	// bytes, since zeros add nothing.
							    	for (int j = 0; j < page.length; j++) {
			                    		page[j] = 0x00;
			                    	}
			                    	
			                    	for (int j = 0; j < bytes.length - (i * EEPROM_PAGE_SIZE); j++) {
			                            page[j] = bytes[(i * EEPROM_PAGE_SIZE) + j];
			                        }
			
			                        if (!writePageToEEPROM(deviceProgram.getDeviceId(), address, page)) {
			                            retries++;
			                            needToRetry = true;
			                        	continue;
			                        }
			
			                        for (byte b : page) {
			
			                            checkSum += 0xFF & b;
			                        }
			                    }
		                    
		                    
		
		                    if (needToRetry) {
		                        continue;
		                    }
		                    
		                    // Must run after every page is written so the device sums the full
		                    // schedule.
		                    int deviceCheckSum = getProgrammingCheckSum(deviceProgram.getDeviceId(), deviceSchedule.getScheduleType());
		
		                    if (checkSum != deviceCheckSum) {
		                        retries++;
		                        continue;
		                    }
		
		                    notifyProgress(deviceProgram.getDeviceId(), "2|Activating schedule...");
		                    // Activation, flag setting and the timestamp run only after the
		                    // checksum matches.
		                    if (!activateSchedule(deviceProgram.getDeviceId(), deviceSchedule.getScheduleType())) {
		                        retries++;
		                        continue;
		                    }
		                    
		                    // Set custom program flag and verify it
		                    if (!enableCustomProgramming(deviceProgram.getDeviceId())) {
		                        // A failed or unverified flag write counts as a failed attempt
		                        // like any other step.
		                        retries++;
		                        continue;
		                    }
		                    
		                    notifyProgress(deviceProgram.getDeviceId(), "2|Committing program...");
		                    
		                    // Send the timestamp message to the programmed device
		                    buf[2] = (byte)deviceProgram.getDeviceId();
		                    
		                    try {                    
		                    	// Sent without waiting for a reply, so only an exception counts as
		                    	// failure here.
		                    	ThinClient.usbRadion.write(buf, false, true);
		                    } catch (Exception e) {
		                        retries++;
		                        continue;
		                    }
		
		                    // Success ends this schedule's attempts and moves on to the next
		                    // schedule.
		                    break; // to programming another schedule
		                    
		            	}
	            	} else {
	            		// Leaves the attempt loop for an empty schedule without writing anything.
	            		break; // nothing to program for an empty schedule
	            	}
		            }
		            
		            // Reached only when all four attempts failed; returning skips completion and
		            // the file deletion below.
		            if (retries == PROGRAMMING_RETRIES) {
		                
	            		notifyError(deviceProgram.getDeviceId(), ThinClient.messages.getString("programschedule.error"));
		            	
		            	// Do not continue programming any of the other schedules if fatal error occurred.
		        		return;            	
		            }
				}
			}	
			// End of schedule programming
			notifyComplete();
		
		// Delete temporary schedule file location
		try {
			
			// Deletion runs only after every schedule was programmed; a failed delete is ignored.
			File f = new File(getSchedulesFilePath());
			
			if (f.exists()) {
				f.delete();
			}
		} catch (Exception e) {
			
		}
	}
	
   /**
    * Sends one page write and returns true only if the reply's first byte is Radion.ACK; a timeout
    * makes write return null, which counts as failure.
    */
   private boolean writePageToEEPROM(int deviceId, int address, byte[] page) {

        boolean success = false;
        byte[] buf = new byte[64];

        buf[0] = 0x0;
        buf[1] = 0x09;
        buf[2] = (byte)deviceId;
        // The address goes high byte first: 512 becomes 0x02 then 0x00.
        buf[3] = (byte)((address >> 8) & 0xFF);
        buf[4] = (byte)(address & 0xFF);

        for (int i = 0; i < page.length; i++) {
            buf[i + 5] = page[i];
        }

        // A 32-byte page fills bytes 5 to 36, so zeros start at 37.
        for (int i = 37; i <= 63; i++) {
            buf[i] = 0;
        }

        try {
        	byte[] response = ThinClient.usbRadion.write(buf, true, true);
        	
            if (response != null && response[0] == Radion.ACK) {
                success = true;
            }
        }
        catch (Exception ex) {
            success = false;
        }

        return success;
    }
    
    /**
     * Asks the device for its checksum and returns 0 when no reply arrives or the reply can't be
     * read, which only matches a schedule whose bytes sum to 0.
     */
    private int getProgrammingCheckSum(int deviceId, String scheduleType) { 

        int checkSum = 0;
        byte[] buf = new byte[64];

        buf[0] = 0x0;
        buf[1] = 0x20;
        buf[2] = (byte)deviceId;
        buf[3] = 0x02;

        for (int i = 4; i <= 63; i++) {
            buf[i] = 0;
        }

        try {
            // Without a timeout, Radion.write keeps polling until a report arrives.
            byte[] response = ThinClient.usbRadion.write(buf, true, false);

            if (response != null) {
                
            	// Reply bytes 3 to 6 are copied in reverse order before being turned into an int.
            	byte[] cs = new byte[4];
            	cs[0] = response[6];
            	cs[1] = response[5];
            	cs[2] = response[4];
            	cs[3] = response[3];
            	
            	checkSum = Toolbox.DeserializeInt32(cs, 0);
            }
        }
        catch (Exception ex) {
            checkSum = 0;
        }

        return checkSum;
    }
    
    /**
     * Writes 0 to the address given by ArtificialNaturalMode, then succeeds only if the write is
     * acknowledged and a read-back confirms the value.
     */
    private boolean enableCustomProgramming(int deviceId) {

        boolean success = false;
        int address = Enumerations.MemoryAddress.ArtificialNaturalMode.getValue();
        byte value = 0;
        byte[] buf = new byte[64];

        buf[0] = 0x0;
        buf[1] = 0x08;
        buf[2] = (byte)deviceId; 
        buf[3] = (byte)((address >> 8) & 0xFF); // high byte
        buf[4] = (byte)(address & 0xFF); // low byte
        buf[5] = value;

        for (int i = 6; i <= 63; i++) {
            buf[i] = 0;
        }

        try {
            byte[] response = ThinClient.usbRadion.write(buf, true, false);

            if (response != null && response[0] == Radion.ACK) {
                // The read-back only runs after an acknowledged write.
                success = verifySchedule(deviceId, value);
            }
        }
        catch (Exception ex) {
            success = false;
        }

        return success;
    }    
    
    /**
     * Sends the activation command and returns true on an acknowledged reply; the value sent
     * depends on the type given at construction, not on the scheduleType argument.
     */
    private boolean activateSchedule(int deviceId, String scheduleType) {
		boolean success = false;
		byte value = 1;
		String msg = "Activating schedule...";
	
		// The comparison ignores case, so "natural" and "NATURAL" both select value 2.
		if (getScheduleTypeToEnable().equalsIgnoreCase(Enumerations.ScheduleType.Natural.getValue())) {
			value = 2;
		}
	
		notifyProgress(deviceId, "2|" + msg);
		byte[] buf = new byte[64];
		
        buf[0] = 0x0;
        buf[1] = 0x21;
        buf[2] = (byte)deviceId;
        buf[3] = 0x0B;
        buf[4] = (byte)value; // 2 when enabling the natural schedule, otherwise 1
        
        for (int i = 5; i <= 63; i++) {
            buf[i] = 0;
        }

        try {            
            byte[] response = ThinClient.usbRadion.write(buf, true, false);

            if (response != null && response[0] == Radion.ACK) {
                success = true;
            }
        }
        catch (Exception ex) {
            success = false;
        } 
        
        return success;
	}	
    
    /**
     * Reads the byte at the ArtificialNaturalMode address and compares reply byte 4 with the
     * expected value; a null reply or an exception gives false.
     */
    private boolean verifySchedule(int deviceId, byte value) {

        boolean success = false;
        int address = Enumerations.MemoryAddress.ArtificialNaturalMode.getValue();
        byte[] buf = new byte[64];
        byte[] response = null;
        
        buf[0] = 0x0;
        buf[1] = 0x18;
        buf[2] = (byte)deviceId;
        buf[3] = (byte)((address >> 8) & 0xFF); // high byte
        buf[4] = (byte)(address & 0xFF); // low byte
		
        for (int i = 5; i <= 63; i++) {
            buf[i] = 0;
        }
        
        try {            
            response = ThinClient.usbRadion.write(buf, true, false);

            if (response != null) {
                success = response[4] == value;
            }
        }
        catch (Exception ex) {
            success = false;
        } 

        return success;
    }	
    
	/**
	 * Ignored when the listener list has been set to null.
	 */
	public void addListener(ProgramScheduleMessageReceivedListener listener) {

		if (listeners != null) {
			listeners.add(listener);
		}
	}
	
	private void notifyComplete(){

		for (ProgramScheduleMessageReceivedListener listener : listeners) {
			listener.onComplete();
		}	
	}

	private void notifyProgress(int deviceId, String message){

		for (ProgramScheduleMessageReceivedListener listener : listeners) {
			listener.onProgress(deviceId, message);
		}	
	}
	
	/**
	 * Re-enables RF communication for all devices before telling listeners about the error.
	 */
	private void notifyError(int deviceId, String message){
		ThinClient.usbRadion.toggleRFCommunication(Enumerations.DeviceAddress.AllDevices.getValue(), true);
		
		for (ProgramScheduleMessageReceivedListener listener : listeners) 
		{
			listener.onError(deviceId, message);
		}	
	}
	
	private void notifyRetry(int deviceId, int retryNum){

		for (ProgramScheduleMessageReceivedListener listener : listeners) {
			listener.onRetry(deviceId, retryNum);
		}	
	}
	
	public boolean isFatalError() {
		return fatalError;
	}

	public void setFatalError(boolean fatalError) {
		this.fatalError = fatalError;
	}

	public List<ProgramScheduleMessageReceivedListener> getListeners() {
		return listeners;
	}

	public void setListeners(List<ProgramScheduleMessageReceivedListener> listeners) {
		this.listeners = listeners;
	}

	public Queue<Byte> getScheduleQueue() {
		return scheduleQueue;
	}

	public void setScheduleQueue(Queue<Byte> scheduleQueue) {
		this.scheduleQueue = scheduleQueue;
	}	

	public String getScheduleTypeToEnable() {
		return scheduleTypeToEnable;
	}

	public void setScheduleTypeToEnable(String scheduleTypeToEnable) {
		this.scheduleTypeToEnable = scheduleTypeToEnable;
	}

	public String getSchedulesFilePath() {
		return schedulesFilePath;
	}

	public void setSchedulesFilePath(String schedulesFilePath) {
		this.schedulesFilePath = schedulesFilePath;
	}
}
