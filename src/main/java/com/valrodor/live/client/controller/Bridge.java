/*
 * Talks to a USB HID "bridge" device found by vendor and product id, sending fixed 64-byte reports
 * and optionally waiting for one 64-byte reply. Every command method builds a report whose byte 0
 * is 0, byte 1 a command code and byte 2 a device address or bridge id, then calls the
 * synchronized write method, which holds one command at a time. The timeout and data-received
 * flags are shared between write's reading loop and a helper thread that raises the timeout.
 * Higher-level methods read the bridge's serial number, push settings and Wi-Fi credentials, list
 * Wi-Fi scan results, set the clock, reset the device, and download its user and log files into a
 * directory that is then zipped.
 */
package com.valrodor.live.client.controller;

import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceNotFoundException;
import com.codeminders.hidapi.HIDManager;
import com.valrodor.live.client.model.WifiScanResult;
import com.valrodor.live.client.util.Enumerations;
import com.valrodor.live.client.util.Toolbox;
import com.valrodor.live.client.view.ThinClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

public class Bridge {
	
	// -------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------

	public static final int   ACK                      = 4;

	/**
	 * 0x37 is 55.
	 */
	public static final int   BRIDGE_SET_SETTING_MAX_CHUNK_SIZE = 0x37;
	
	/**
	 * Read by write's timeout thread on each 25 ms tick, so the wait is this value times 40 ticks;
	 * the default 30 gives 1200 ticks.
	 */
	public static int COMMAND_TIMEOUT_SECONDS = 30;
	
	// -------------------------------------------------------------------
	// Class members
	// -------------------------------------------------------------------

	private HIDDevice         hidDevice;
	private int               vid;
	private int				  pid;
	/**
	 * Raised by write's timeout thread and polled by write's read loop; write clears it, together
	 * with dataReceived, at the start of each command.
	 */
	private boolean 		  timeout;
	private boolean			  dataReceived;
	/**
	 * True only while write is between sending a report and returning.
	 */
	private boolean			  executingCommand;
	private String			  serialNumber;
	/**
	 * Unsigned value of byte 9 of the status reply read by initBridgeSetup.
	 */
	private int				  bridgeId;
	
	// -------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------

	public Bridge(int vid, int pid) throws HIDDeviceNotFoundException, IOException {
		this.setVid(vid);
		this.setPid(pid);
		this.setTimeout(false);
		this.setDataReceived(false);
		this.setExecutingCommand(false);
		// The device is opened as soon as the object is built, so a missing device makes the
		// constructor throw.
		open();
	}
	
	// -------------------------------------------------------------------
	// Public methods
	// -------------------------------------------------------------------

	public void open() throws HIDDeviceNotFoundException, IOException {
		// A null serial number lets hidapi open the first device matching the vendor and product
		// ids.
		hidDevice = HIDManager.openById(getVid(), getPid(), null);
		// Non-blocking mode makes read return 0 at once when no report is waiting; write's polling
		// loop and flush both depend on this.
		hidDevice.disableBlocking();
		this.setExecutingCommand(false);
	}

	public void close() throws IOException {
		if (hidDevice != null) {
			hidDevice.close();
		}
		hidDevice = null;
	}

	/**
	 * Discards queued input reports by reading until a read returns nothing; any exception,
	 * including one from a null device, simply ends the drain.
	 */
	public void flush() {
		byte[] responseBuffer = null;
		int len = 1;
		responseBuffer = new byte[64];
		try {
			while(len > 0) {
				hidDevice.disableBlocking();
				len = hidDevice.read(responseBuffer);
			}
		} catch(Exception ex) {
			// do nothing
		}
	}
	
	/**
	 * Sends one report and, when withResponse is true, busy-polls the non-blocking device until a
	 * report arrives or the timeout thread gives up. Returns the 64-byte reply, or null when no
	 * reply was asked for, the device is closed, or the wait timed out. Without withTimeout the
	 * read loop has no exit other than a received report.
	 */
	public synchronized byte[] write(byte[] bytes, boolean withResponse, boolean withTimeout) throws IOException, InterruptedException {
		
		byte[] responseBuffer = null;
		this.setTimeout(false);
		this.setDataReceived(false);
		
	    // With no open device nothing is sent and null is returned.
	    if (hidDevice != null) {
	    	this.setExecutingCommand(true);
	        hidDevice.write(bytes);
	        if (withResponse) {
	            responseBuffer = new byte[64];
	            Thread timeoutThread = null;
	            if (withTimeout) {
		            // Counts 25 ms sleeps and raises the timeout flag once the tick limit is
		            // reached; it exits early as soon as the read loop marks data received.
		            timeoutThread = new Thread(new Runnable() {
		            	int currentTry = 0;
		            	public void run() {
		            		try {
		            			while (!isDataReceived()) {
		            				currentTry += 1;
		            				
		            				// Example: with the default 30 seconds the flag is raised on
		            				// tick 1200, about 30 s after start.
		            				if (currentTry >= (COMMAND_TIMEOUT_SECONDS * 40)) {
		            					setTimeout(true);
		            		        	break;
		            				}
	            				
		            				Thread.sleep(25);
		            			}
		            		} catch (InterruptedException ex) {
		            			ex.printStackTrace();
		            		}
		            	}
		            });
		            timeoutThread.start();
	            }
	            
	            // Both flags are checked on every pass, so a reply that arrives after the timeout
	            // has fired is not read here.
	            while (!isDataReceived() && !isTimeout()) {
	            	if(hidDevice.read(responseBuffer) > 0) {
	            		this.setDataReceived(true);
	            	}
	            }
	            if (timeoutThread != null) {
	            	// let it end before the next command resets the flags it reads
	            	timeoutThread.join();
	            }
	            
	            // A timeout drops the buffer, so callers see null exactly as if no reply was
	            // requested.
	            if (isTimeout()) {
	            	responseBuffer = null;
	            }
	        } 
	    }
	    
	    this.setExecutingCommand(false);
	    
	    return responseBuffer;
	}
	
	/**
	 * Sends a GetDeviceStatus query and, on a reply, stores the serial number parsed from reply
	 * bytes 2 to 8 and the bridge id from byte 9. Returns false on timeout or any exception,
	 * leaving the stored values unchanged.
	 */
	public boolean initBridgeSetup() {
		
		boolean success = false;

		// Raises the client's bridge-setup flag before talking to the device; this method does not
		// lower it again.
		ThinClient.isDoingBridgeSetup = true;
		
		try {
			// buffers
			byte[] buf = new byte[64];
			
			// Get the bridge's serial number
			buf[0] = (byte)0;
	        buf[1] = (byte) Enumerations.BridgeCommand.GetDeviceStatus.getValue();
	        buf[2] = (byte) Enumerations.DeviceAddress.USB.getValue();
	        buf[3] = (byte) Enumerations.BridgeGetStatusType.GetDeviceStatusConfigData.getValue();
	        for (int i=4; i<=63; i++) {
	            buf[i] = (byte) 0;
	        }
	        byte[] response = write(buf, true, true);
	        
	        if (response != null) {
		        byte[] serialNumberBytes = new byte[7];
		        for (int i=0; i<7; i++) {
		        	serialNumberBytes[i] = response[2+i];
		        }
		        this.setSerialNumber(Toolbox.parseSerialNumber(serialNumberBytes));
		        // Masking gives the id as 0 to 255, not a negative byte value.
		        this.setBridgeId(response[9] & 0xff);
		        
		        success = true;
	        }
	        
		} catch (Exception ex) {
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Sends one chunk of a setting as a SetSetting report, with the setting type, chunk number and
	 * chunk count in bytes 3 to 5 and the payload from byte 6. Success means a reply arrived and
	 * its byte 3 is 0; short, malformed or oversized data throws inside the try and yields false.
	 */
	public boolean setBridgeSetting(int settingType, int chunkNumber, int chunkCount, String data) {
		boolean success = false;
		
		try {
			// buffers
			byte[] buf = new byte[64];
			
			buf[0] = (byte)0;
	        buf[1] = (byte) Enumerations.BridgeCommand.SetSetting.getValue();
	        buf[2] = (byte) Enumerations.DeviceAddress.USB.getValue();
	        buf[3] = (byte) settingType;
	        buf[4] = (byte) chunkNumber;
	        buf[5] = (byte) chunkCount;
	        
	        for (int i=6; i<=63; i++) {
	            buf[i] = (byte) 0;
	        }

	        // For a Wi-Fi selection, data is 12 hex digits of BSSID followed by the passphrase;
	        // for example "0A9Q2I0S1C7Xdlneih" puts 0x0A to 0x5F in bytes 6 to 11 and 's' at byte
	        // 12.
	        if (settingType == Enumerations.BridgeSetSettingType.SelectDiscoveredWifiNetwork.getValue()) {
	            String bssid = data.substring(0, 12);
	        	buf[6] = (byte)((Integer.parseInt(bssid.substring(0, 2), 16)) & 0xFF);
	            buf[7] = (byte)((Integer.parseInt(bssid.substring(2, 4), 16)) & 0xFF);
	            buf[8] = (byte)((Integer.parseInt(bssid.substring(4, 6), 16)) & 0xFF);
	            buf[9] = (byte)((Integer.parseInt(bssid.substring(6, 8), 16)) & 0xFF);
	            buf[10] = (byte)((Integer.parseInt(bssid.substring(8, 10), 16)) & 0xFF);
	            buf[11] = (byte)((Integer.parseInt(bssid.substring(10, 12), 16)) & 0xFF);

	            String passphrase = data.substring(12);
	            char[] arrData = passphrase.toCharArray();
	            // Each char is cut to its low 8 bits; a passphrase longer than 52 chars runs past
	            // byte 63 and the method returns false.
	            for (int i = 0; i < arrData.length; i++) {
	                buf[i + 12] = (byte)arrData[i];
	            }
	        } else if (settingType == Enumerations.BridgeSetSettingType.RfFrequency.getValue()) {
	            // Only the low 8 bits of the number are sent, so "300" goes out as 44.
	            buf[6] = (byte)((Integer.parseInt(data)) & 0xFF);
	        } else {
	            // Any other setting is copied as raw chars from byte 6, so at most 58 fit in the
	            // report.
	            char[] arrData = data.toCharArray();
	            for (int i = 0; i < arrData.length; i++) {
	                buf[i + 6] = (byte)arrData[i];
	            }
	        }

	        byte[] response = write(buf, true, true);

	        if (response != null) {
	        	success = (response[3] == 0);
	        }
			
		} catch (Exception ex) {
			success = false;
		}
		
		return success;
	}

	/**
	 * Asks the bridge for the number of scan results, optionally starting a rescan first, then
	 * fetches each result by 1-based index and builds a text list. Returns an empty string on
	 * timeout, on an unexpected reply type, when the count is zero, or on an exception before
	 * formatting.
	 */
	public String getWifiScanResults(boolean rescan) {

		// Byte offsets inside a reply; the count and the result index share byte 3 because they
		// come in different reply types.
		int RESULT_TYPE_BYTE = 2;
		int RESULT_COUNT_BYTE = 3;
		int RESULT_INDEX_BYTE = 3;
		int BSSID_DATA_BYTE0 = 4; // 6 bytes
		int SSID_DATA_BYTE0 = 10; // 32 bytes
		int RSSI_DATA_BYTE0 = 42; // 1 byte
		int SECURITY_ENABLED_BYTE0 = 43; // 1 byte

		StringBuffer wifiScanResultsBuf = new StringBuffer();

		try {
			int resultCount = 0;

			// buffers
			byte[] buf = new byte[64];
			
			buf[0] = (byte)0;
	        buf[1] = (byte) Enumerations.BridgeCommand.GetWifiScanResults.getValue();
	        buf[2] = (byte) Enumerations.DeviceAddress.USB.getValue();
	        buf[3] = (byte) (rescan ? Enumerations.BridgeWifiScanResultsType.Rescan.getValue() : Enumerations.BridgeWifiScanResultsType.ResultCount.getValue());
	        for (int i=4; i<=63; i++) {
	            buf[i] = (byte) 0;
	        }
	        
	        byte[] resultCountResponse = write(buf, true, true);
			
	        if (resultCountResponse != null) {
				
		        // The count reply must carry the ResultCount type in byte 2; (byte)0x100 is 0, so
		        // this compares against the ResultCount value itself.
		        if ((resultCountResponse[RESULT_TYPE_BYTE] != (byte) 0x100 + Enumerations.BridgeWifiScanResultsType.ResultCount.getValue())) {
		        	return wifiScanResultsBuf.toString();
		        }
		
		        // Unsigned, so a count byte of 0xFF means 255 results.
		        resultCount = resultCountResponse[RESULT_COUNT_BYTE] & 0xFF;
				
		        if (resultCount > 0) {
					
					List<WifiScanResult> wifiScanResults = new ArrayList<WifiScanResult>();
					
					// One request per index; a result that times out, has the wrong type or echoes
					// a different index is skipped, so the list can hold fewer entries than the
					// count.
					for (int i = 1; i <= resultCount; i++) {
						buf[0] = (byte)0;
				        buf[1] = (byte) Enumerations.BridgeCommand.GetWifiScanResults.getValue();
				        buf[2] = (byte) Enumerations.DeviceAddress.USB.getValue();
				        buf[3] = (byte) Enumerations.BridgeWifiScanResultsType.GetResult.getValue();
				        buf[4] = (byte) i;
				        for (int j=5; j<=63; j++) {
				            buf[j] = (byte) 0;
				        }
				        
				        byte[] resultResponse = write(buf, true, true);
						
						// skip responses that don't belong to the requested result
						if (resultResponse == null || resultResponse[RESULT_TYPE_BYTE] != Enumerations.BridgeWifiScanResultsType.GetResult.getValue()
							|| resultResponse[RESULT_INDEX_BYTE] != i) {
							continue;
						}

						byte[] bssid = new byte[6];
						for (int j=0; j<6; j++) {
							bssid[j] = resultResponse[BSSID_DATA_BYTE0 + j];
						}

						// The SSID is a fixed 32-byte field read as one char per byte, with
						// padding removed by the trim below.
						StringBuffer ssidBuf = new StringBuffer();
						for (int k=0; k<32; k++) {
							ssidBuf.append((char)resultResponse[SSID_DATA_BYTE0 + k]);
						}
						String ssid = ssidBuf.toString().trim();

						// only include non-empty SSIDs
						if (ssid != null && ssid.length() == 0) {
							continue;
						}

						// The unsigned RSSI byte is negated, so 0x41 becomes -65.
						int rssi = resultResponse[RSSI_DATA_BYTE0] & 0xff;
						rssi *= -1;

						int securityEnabled = resultResponse[SECURITY_ENABLED_BYTE0] & 0xff;

						WifiScanResult result = new WifiScanResult(
							bssid,
							ssid,
							rssi,
							securityEnabled == 1
						);
						
						// Duplicates, as judged by WifiScanResult.equals, are kept only once.
						if (!wifiScanResults.contains(result)) {
							wifiScanResults.add(result);
						}
					}

					// Sort the networks: primarily by RSSI (desc.), secondarily by SSID (asc.)
			        Comparator<WifiScanResult> cp = WifiScanResult.getComparator(
		        		WifiScanResult.SortParameter.RSSI_DESCENDING,
		        		WifiScanResult.SortParameter.SSID_ASCENDING
        			);
		        	Collections.sort(wifiScanResults, cp);

					// Network count, then the networks separated by '?'
					wifiScanResultsBuf.append(String.format("%d[", wifiScanResults.size()));
					// Output is "count[" then entries "BSSID$SSID$bars$security" joined by "?",
					// for example "2[0A1B2C3D4E5F$Home$3$1?112233445566$Lab$2$0"; no closing
					// bracket is added.
					for (int i = 0; i < wifiScanResults.size(); i++) {
						wifiScanResultsBuf.append(String.format("%02X%02X%02X%02X%02X%02X$%s$%d$%d", 
								// BSSID
								wifiScanResults.get(i).getBssid()[0],
								wifiScanResults.get(i).getBssid()[1],
								wifiScanResults.get(i).getBssid()[2],
								wifiScanResults.get(i).getBssid()[3],
								wifiScanResults.get(i).getBssid()[4],
								wifiScanResults.get(i).getBssid()[5],
								// SSID
								wifiScanResults.get(i).getSsid(),
								// RSSI
								wifiScanResults.get(i).getBars(),
								// Security
								wifiScanResults.get(i).isSecurityEnabled() ? 1 : 0
						));
						if (i < wifiScanResults.size() - 1) {
							wifiScanResultsBuf.append("?");
						}
					}
				}
			}
			
		} catch (Exception ex) {
			// return the empty string result
		}
		
		return wifiScanResultsBuf.toString();
	}
	
	/**
	 * Sends VerifyWifiConnection and returns true only when a reply arrives with 0 in byte 2; a
	 * timeout or exception gives false.
	 */
	public boolean verifyWifiConnection() {
		
		boolean success = false;
		
		try {
			int RESULT_DATA_BYTE = 2;
			
			int RESULT_SUCCESS = 0;

			// buffers
			byte[] buf = new byte[64];
			
			buf[0] = (byte)0;
	        buf[1] = (byte) Enumerations.BridgeCommand.VerifyWifiConnection.getValue();
	        buf[2] = (byte) Enumerations.DeviceAddress.USB.getValue();
	        for (int i=3; i<=63; i++) {
	            buf[i] = (byte) 0;
	        }
	        byte[] response = write(buf, true, true);

	        if (response != null) {
	        	success = (response[RESULT_DATA_BYTE] == RESULT_SUCCESS);
	        }
			
		} catch (Exception ex) {
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Sends the host's local date and time to the bridge with the given id in byte 2, instead of
	 * the USB address used elsewhere. No reply is awaited, so true only means the report was built
	 * and written without an exception.
	 */
	public boolean setCurrentTime(int bridgeId) {
		boolean success = false;

		try {
			Calendar currentTime = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			// The time is read once as "HH:mm:ss" text and split; the date fields below come from
			// a second calendar created a moment later.
			String[] time = sdf.format(currentTime.getTime()).split(":");
			
			Calendar bridgeTime = GregorianCalendar.getInstance();
			
			bridgeTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
			
			if (time.length > 1) {
			    bridgeTime.set(Calendar.MINUTE, Integer.parseInt(time[1]));
			} else {
			    bridgeTime.set(Calendar.MINUTE, 0);
			}
			
			if (time.length > 2) {
			    bridgeTime.set(Calendar.SECOND, Integer.parseInt(time[2]));
			} else {
			    bridgeTime.set(Calendar.SECOND, 0);
			}

			// buffers
			byte[] buf = new byte[64];
			
			buf[0] = (byte)0;
			buf[1] = (byte) Enumerations.BridgeCommand.SetBridgeTime.getValue();
			buf[2] = (byte) bridgeId;
			buf[3] = (byte) bridgeTime.get(Calendar.SECOND);
			buf[4] = (byte) bridgeTime.get(Calendar.MINUTE);
			buf[5] = (byte) bridgeTime.get(Calendar.HOUR_OF_DAY);
			buf[6] = (byte) bridgeTime.get(Calendar.DAY_OF_MONTH);
			// Calendar numbers the week from Sunday as 1 to Saturday as 7, and the value is sent
			// unchanged.
			buf[7] = (byte) bridgeTime.get(Calendar.DAY_OF_WEEK);
			buf[8] = (byte) (bridgeTime.get(Calendar.MONTH) + 1);	// 0-based
			int year = bridgeTime.get(Calendar.YEAR);
			byte[] yearBytes = new byte[2];
			// The two bytes from SerializeInt16 go into the report in reverse order: its second
			// byte at 9 and its first at 10.
			Toolbox.SerializeInt16(yearBytes, year, 0);
			buf[9] = yearBytes[1];
			buf[10] = yearBytes[0];
			
			for (int j=11; j<=63; j++) {
				buf[j] = (byte) 0;
			}
			
			// With no response requested, the timeout argument has no effect.
			write(buf, false, true);
			
			success = true;
		} catch (Exception ex) {
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Sends a Reset command without waiting, since the device gives no reply to read; true only
	 * means the write did not throw.
	 */
	public boolean softReset() {
		boolean success = false;

		try {
			// buffers
			byte[] buf = new byte[64];
			
			buf[0] = (byte)0;
			buf[1] = (byte) Enumerations.BridgeCommand.Reset.getValue();
			buf[2] = (byte) Enumerations.DeviceAddress.USB.getValue();
			for (int i=3; i<=63; i++) {
				buf[i] = (byte) 0;
			}
			
			// Neither response nor timeout is requested, so write returns as soon as the report is
			// sent.
			write(buf, false, false);

			success = true;
		} catch (Exception ex) {
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Empties the target directory, then pulls the bridge's user files one 59-byte chunk at a time
	 * into consecutive local files, zips them, and shows a dialog with the result. Files are
	 * stepped through by adding one to the file id, starting at ESLUserConfig and ending after
	 * DebugLog2.
	 */
	public void getUserFiles(String localLogFileDir) {
		BufferedOutputStream bos = null;
		try {
			int currentFileId = Enumerations.BridgeUserFileId.ESLUserConfig.getValue();
			boolean doneWithUserFiles = false;
			int FILE_ACTION_BYTE = 2;

			File logDirectory = new File(localLogFileDir);
			if (!logDirectory.exists()) {
				logDirectory.mkdirs();
			}

			// first delete everything in the selected directory (if anything is in there)
			File file = new File(localLogFileDir);
			// Only entries directly in the directory are removed; the deletes' results are not
			// checked.
			if (file.isDirectory()) {
				String[] myFiles = file.list();
				for (int i = 0; i < myFiles.length; i++) {
					File myFile = new File(file, myFiles[i]);
					myFile.delete();
				}
			}

			// first binary file is the esl_user_config.txt file
			String configFileName = localLogFileDir + System.getProperty("file.separator") + "esl_user_config.txt";

			// hold on to this as an outputstream, so that we can push multiple read
			// values into the file until EOF below
			bos = new BufferedOutputStream(new FileOutputStream(configFileName));

			// buffers
			byte[] buf = new byte[64];
			
			buf[0] = (byte)0;
			buf[1] = (byte) Enumerations.BridgeCommand.GetUserFiles.getValue();
			buf[2] = (byte) Enumerations.DeviceAddress.USB.getValue();
			buf[3] = (byte) Enumerations.BridgeUserFileAction.Start.getValue();
			for (int i=4; i<=63; i++) {
				buf[i] = (byte) 0;
			}
			
	        byte[] result = write(buf, true, true);
	        
	        // Each pass handles the last reply and then asks for the next chunk with a Continue
	        // request, so the bridge drives file boundaries through the action in byte 2.
	        while (!doneWithUserFiles) {
				byte[] fileBuffer = new byte[59];
				
	            if (result != null) {
	            	if (result[FILE_ACTION_BYTE] == Enumerations.BridgeUserFileAction.Continue.getValue()
        				|| result[FILE_ACTION_BYTE] == Enumerations.BridgeUserFileAction.EOF.getValue()) {
	            		// Data starts at reply byte 4 and stops at the first zero byte; for
	            		// example a zero at byte 10 gives a length of 6, and no zero writes all 59
	            		// bytes.
	            		int len = 59;
	            		for (int i = 0; i < 59; i++) {
	            			fileBuffer[i] = result[i + 4];
	            			
	            			if (result[i + 4] == 0) {
	            				len = i;
	            				break;
	            			}
	            		}

						bos.write(fileBuffer, 0, len);

	            		// EOF carries the file's last chunk, which is written above before this
	            		// file is closed and the next one opened.
	            		if (result[FILE_ACTION_BYTE] == Enumerations.BridgeUserFileAction.EOF.getValue()) {
	            			// close the buffered output stream so that we're
	            			// completely done with it
	    					bos.flush();
	    					bos.close();
	    					
	    					String nextConfigFile = localLogFileDir + System.getProperty("file.separator");
	    					
	    					// advance the file id
	    					currentFileId++;

	    					// Past DebugLog2 no new stream is opened; the closed stream is closed
	    					// again when Done arrives.
	    					if (currentFileId <= Enumerations.BridgeUserFileId.DebugLog2.getValue()) {
		    					// set up a new buffered output stream for the next file
		    					if (currentFileId == Enumerations.BridgeUserFileId.BridgeConfig.getValue()) {
		    						nextConfigFile += "bridge_config.txt";
	    						} else if (currentFileId == Enumerations.BridgeUserFileId.InternetConfig.getValue()) {
	    							nextConfigFile += "internet_config.txt";
	    						} else if (currentFileId == Enumerations.BridgeUserFileId.DebugLog1.getValue()) {
	    							nextConfigFile += "debug_log.txt";
	    						} else if (currentFileId == Enumerations.BridgeUserFileId.DebugLog2.getValue()) {
	    							nextConfigFile += "debug_log2.txt";
	    						}
		    					// The name chosen above depends on the new id matching one of the
		    					// four enum values.
		    					bos = new BufferedOutputStream(new FileOutputStream(nextConfigFile));
	    					}
	    					
	            		}
	            	} else if (result[FILE_ACTION_BYTE] == Enumerations.BridgeUserFileAction.Done.getValue()) {
	            		doneWithUserFiles = true;
            			// close the buffered output stream for the log file and be done
            			bos.flush();
            			bos.close();
    	            	break;
	            	}
	            }
	            else {
	            	// no answer: the bridge stopped responding
	            	bos.close();
	            	break;
	            }

				// Replies whose action is not Continue, EOF or Done fall through to here and are
				// simply answered with another Continue request.
				buf[0] = (byte)0;
				buf[1] = (byte) Enumerations.BridgeCommand.GetUserFiles.getValue();
				buf[2] = (byte) Enumerations.DeviceAddress.USB.getValue();
				buf[3] = (byte) Enumerations.BridgeUserFileAction.Continue.getValue();
				for (int i=4; i<=63; i++) {
					buf[i] = (byte) 0;
	            }
		        result = write(buf, true, true);
			}

	        // A loop that ended without Done means the bridge stopped replying, which counts as an
	        // error even though some files were written.
	        boolean error = !doneWithUserFiles;
	        String zipFile = null;
	        
	        if (doneWithUserFiles) {
	        	zipFile = compressUserLogFiles(localLogFileDir);
	        	error = (zipFile == null);
        	}
	        
			if (error) {
				JOptionPane.showMessageDialog(null, String.format(ThinClient.messages.getString("dialog.bridge.getuserfiles.error"), localLogFileDir), ThinClient.messages.getString("menu.usbdevice.bridge.getuserfiles"), JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(null, String.format(ThinClient.messages.getString("dialog.bridge.getuserfiles.done"), zipFile), ThinClient.messages.getString("menu.usbdevice.bridge.getuserfiles"), JOptionPane.INFORMATION_MESSAGE);
			}
		} catch ( Exception ex ) {
			if (bos != null) {
				try {
					// a failed device or file write leaves the current file open
					bos.close();
				} catch (IOException e) {
					// NADA
				}
			}
			JOptionPane.showMessageDialog(null, String.format(ThinClient.messages.getString("dialog.bridge.getuserfiles.error"), localLogFileDir), ThinClient.messages.getString("menu.usbdevice.bridge.getuserfiles"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Writes every plain file in the directory into a zip archive in that same directory and
	 * returns the archive's path, or null if anything fails.
	 */
	private String compressUserLogFiles(String localLogFileDir) {
		String zipFile = null;
		
        try {
        	File directoryToZip = new File(localLogFileDir);
            
            List<File> fileList = new ArrayList<File>();
            // The listing is taken before the archive file is created, so the archive is not added
            // to itself.
            for(File file : directoryToZip.listFiles()) {
            	fileList.add(file);
            }  
            // The archive's path follows the same directory-plus-separator form used for the
            // downloaded files.
            zipFile = String.format("%s%s%s", localLogFileDir, System.getProperty("file.separator"), "ReefLink_logs.zip");
            FileOutputStream fos = new FileOutputStream(zipFile);
            ZipOutputStream zos = new ZipOutputStream(fos);

            for(File file : fileList){
            	if(!file.isDirectory()) { // we only zip files, not directories
            		FileInputStream fis = new FileInputStream(file);

                    // we want the zipEntry's path to be a relative path that is relative
                    // to the directory being zipped, so chop off the rest of the path
                    String zipFilePath = file.getCanonicalPath().substring(directoryToZip.getCanonicalPath().length() + 1, file.getCanonicalPath().length());
                    // Entry names drop the directory's canonical path and the separator, so
                    // /tmp/logs/debug_log.txt becomes debug_log.txt.
                    ZipEntry zipEntry = new ZipEntry(zipFilePath);
                    zos.putNextEntry(zipEntry);

                    byte[] bytes = new byte[1024];
                    int bytesRead;
                    // Copies the file in 1 KB blocks until read returns -1.
                    while ((bytesRead = fis.read(bytes)) >= 0) {
                        zos.write(bytes, 0, bytesRead);
                    }
                    zos.closeEntry();
                    fis.close();
                }
        	}

        	zos.close();
        	fos.close();
        } catch(Exception ex) {
        	zipFile = null;
        }
        
        return zipFile;
	}
	
	// -------------------------------------------------------------------
	// Getters and setters
	// -------------------------------------------------------------------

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
	
	public boolean isTimeout() {
		return timeout;
	}

	public void setTimeout(boolean timeout) {
		this.timeout = timeout;
	}
	
	public boolean isDataReceived() {
		return dataReceived;
	}

	public void setDataReceived(boolean dataReceived) {
		this.dataReceived = dataReceived;
	}

	public boolean isExecutingCommand() {
		return executingCommand;
	}

	public void setExecutingCommand(boolean executingCommand) {
		this.executingCommand = executingCommand;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	public int getBridgeId() {
		return bridgeId;
	}

	public void setBridgeId(int bridgeId) {
		this.bridgeId = bridgeId;
	}

	
}
