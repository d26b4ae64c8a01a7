/*
 * Stand-in for the javahidapi library and the Radion / ReefLink hardware behind it (not the real library).
 *
 * A ReefLink bridge on USB. Its address column is its bridge id (0: not assigned yet). Options: os and
 * bootloader (major.minor.build), state=boot, wifi=SSID:RSSI:SECURE,... (the networks its scan finds; RSSI as a
 * positive number, SECURE 1 or 0).
 */
package com.codeminders.hidapi;

import com.valrodor.live.client.util.Enumerations;
import com.valrodor.live.client.util.Toolbox;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class BridgeUnit extends Unit {
	private static final int ACK = 0x04;
	private static final int CHUNK_SIZE = 58;

	private final String serialNumber;
	private int bridgeId;
	private final byte[] osVersion;
	private final byte[] bootloaderVersion;
	private boolean bootloaderRunning;
	private final Map<Integer, String> settings = new TreeMap<Integer, String>();
	private final String[] networks;
	private String wifiNetwork;
	private int rfFrequency;
	private final List<String> log = new ArrayList<String>();
	private ByteArrayOutputStream image = new ByteArrayOutputStream();
	private List<String> userFiles;
	private int userFileOffset;

	BridgeUnit(String kind, String serialNumber, int bridgeId, Map<String, String> options) {
		super(kind, options);
		this.serialNumber = serialNumber;
		this.bridgeId = bridgeId;
		this.osVersion = version("os", 1, 2, 3);
		this.bootloaderVersion = version("bootloader", 1, 0, 1);
		this.bootloaderRunning = "boot".equals(options.get("state"));
		this.networks = options.containsKey("wifi") ? options.get("wifi").split(",") : new String[0];
	}

	@Override
	byte[] answer(byte[] report, List<Unit> present) {
		byte[] r = new byte[64];
		int command = report[1] & 0xFF;
		r[0] = ACK;
		r[1] = report[1];
		log.add(String.format("command 0x%02X", command));

		if (command == Enumerations.BridgeCommand.GetDeviceStatus.getValue()) {
			System.arraycopy(Toolbox.getSerialNumberBytes(serialNumber), 0, r, 2, 7);
			r[9] = (byte)bridgeId;
		}
		else if (command == Enumerations.BridgeCommand.SetSetting.getValue()) {
			int type = report[3];
			if (type == Enumerations.BridgeSetSettingType.SelectDiscoveredWifiNetwork.getValue()) {
				int index = report[11];
				wifiNetwork = index >= 1 && index <= networks.length ? networks[index - 1].split(":")[0] : "?";
			}
			else if (type == Enumerations.BridgeSetSettingType.OtherNetwork.getValue()) {
				wifiNetwork = text(report, 6, 64);
			}
			else if (type == Enumerations.BridgeSetSettingType.RfFrequency.getValue()) {
				rfFrequency = report[6];
			}
			else {
				// a long setting arrives in numbered chunks
				String earlier = report[4] > 1 && settings.containsKey(type) ? settings.get(type) : "";
				settings.put(type, earlier + text(report, 6, 64));
			}
			log.add(String.format("setting %d set", type));
			r[3] = 0;
		}
		else if (command == Enumerations.BridgeCommand.GetWifiScanResults.getValue()) {
			int index = report[4];
			if (report[3] == Enumerations.BridgeWifiScanResultsType.GetResult.getValue() && index >= 1 && index <= networks.length) {
				String[] network = networks[index - 1].split(":");
				r[2] = (byte)Enumerations.BridgeWifiScanResultsType.GetResult.getValue();
				r[3] = (byte)index;
				r[4] = 0x02;
				r[9] = (byte)index;
				for (int i = 0; i < network[0].length() && i < 32; i++) {
					r[10 + i] = (byte)network[0].charAt(i);
				}
				r[42] = (byte)Integer.parseInt(network[1]);
				r[43] = (byte)Integer.parseInt(network[2]);
			}
			else {
				r[2] = (byte)Enumerations.BridgeWifiScanResultsType.ResultCount.getValue();
				r[3] = (byte)networks.length;
			}
		}
		else if (command == Enumerations.BridgeCommand.VerifyWifiConnection.getValue()) {
			r[2] = (byte)(wifiNetwork != null ? 0 : 1);
		}
		else if (command == Enumerations.BridgeCommand.AssignAddress.getValue()) {
			bridgeId = report[3] & 0xFF;
			r[2] = 0;
		}
		else if (command == Enumerations.BridgeCommand.GetUserFiles.getValue()) {
			nextUserFileChunk(report[3] == Enumerations.BridgeUserFileAction.Start.getValue(), r);
		}
		else if (command == 0x03) {
			// GetFirmwareStatus
			r[2] = (byte)(bootloaderRunning ? 0xB5 : 0xE9);
			System.arraycopy(bootloaderVersion, 0, r, 3, 3);
			System.arraycopy(osVersion, 0, r, 6, 3);
			r[9] = 2;
			r[10] = 1;
		}
		else if (command == 0x04 || command == 0x05) {
			// StartBootloader, StartOS
			bootloaderRunning = (command == 0x04);
		}
		else if (command == 0x7A) {
			// BridgeFileTransfer: [4] 0 start, 1 data, 2 end; [5] byte count; [6..] data
			if (report[4] == 0) {
				image = new ByteArrayOutputStream();
			}
			else if (report[4] == 1) {
				image.write(report, 6, report[5] & 0xFF);
			}
		}
		else if (command == 0xCD) {
			// StartBridgeFirmwareUpgrade: the bridge takes the version in the image's header
			String[] header = new String(image.toByteArray()).split("\r?\n");
			if (header.length > 3 && header[0].equals("ReefLink_OS")) {
				for (int i = 0; i < 3; i++) {
					osVersion[i] = (byte)Integer.parseInt(header[i + 1].substring(7).trim());
				}
				log.add(String.format("OS %d.%d.%d installed", osVersion[0], osVersion[1], osVersion[2]));
			}
			r[1] = (byte)0xDE;
		}
		else if (command == Enumerations.BridgeCommand.FactoryReset.getValue()) {
			settings.clear();
			bridgeId = 0;
			wifiNetwork = null;
		}
		return r;
	}

	/**
	 * Answers the next chunk of the user files: [2] Continue, EOF (last chunk of a file) or Done, [4..] text ended by 0
	 */
	private void nextUserFileChunk(boolean start, byte[] r) {
		if (start || userFiles == null) {
			StringBuilder eslUserConfig = new StringBuilder();
			for (Map.Entry<Integer, String> setting : settings.entrySet()) {
				eslUserConfig.append(String.format("setting%d=%s\r\n", setting.getKey(), setting.getValue()));
			}
			userFiles = new ArrayList<String>();
			userFiles.add(eslUserConfig.toString());
			userFiles.add(String.format("serial=%s\r\nbridge_id=%d\r\nrf_frequency=%d\r\n", serialNumber, bridgeId, rfFrequency));
			userFiles.add(String.format("wifi=%s\r\n", wifiNetwork == null ? "" : wifiNetwork));
			int half = log.size() / 2;
			userFiles.add(String.join("\r\n", log.subList(0, half)));
			userFiles.add(String.join("\r\n", log.subList(half, log.size())));
			userFileOffset = 0;
		}
		if (userFiles.isEmpty()) {
			r[2] = (byte)Enumerations.BridgeUserFileAction.Done.getValue();
			return;
		}
		String file = userFiles.get(0);
		String chunk = file.substring(userFileOffset, Math.min(file.length(), userFileOffset + CHUNK_SIZE));
		for (int i = 0; i < chunk.length(); i++) {
			r[4 + i] = (byte)chunk.charAt(i);
		}
		userFileOffset += CHUNK_SIZE;
		if (userFileOffset >= file.length()) {
			userFiles.remove(0);
			userFileOffset = 0;
			r[2] = (byte)Enumerations.BridgeUserFileAction.EOF.getValue();
		}
		else {
			r[2] = (byte)Enumerations.BridgeUserFileAction.Continue.getValue();
		}
	}
}
