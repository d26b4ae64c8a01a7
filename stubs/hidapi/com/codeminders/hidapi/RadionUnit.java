/*
 * Stand-in for the javahidapi library and the Radion / ReefLink hardware behind it (not the real library).
 *
 * A Radion light: the USB one (kind radion) or one reached through it over RF (kind wireless).
 * Options: name, group, subnet, model, os (major.minor.build), rf (major.minor), state=boot.
 */
package com.codeminders.hidapi;

import com.valrodor.live.client.util.Enumerations;
import com.valrodor.live.client.util.Toolbox;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RadionUnit extends Unit {
	private static final int ACK = 0x04;
	private static final int READY_FOR_DATA = 0xDC;
	private static final int EEPROM_SIZE = 0x800;
	private static final int SCHEDULE_START = 0x200;
	private static final int NAME_LENGTH = 30;

	/** group names, stored at the group addresses 0xF0 | group */
	private static final Map<Integer, String> groupNames = new HashMap<Integer, String>();

	private String serialNumber;
	private int address;
	private int subnet;
	private int group;
	private String name;
	private final byte[] osVersion;
	private final byte[] rfVersion;
	private final byte[] eeprom = new byte[EEPROM_SIZE];
	private int programmedEnd = SCHEDULE_START;
	private boolean bootloaderRunning;
	private boolean firmwareReceived;

	RadionUnit(String kind, String serialNumber, int address, Map<String, String> options) {
		super(kind, options);
		this.serialNumber = serialNumber;
		this.address = address;
		this.subnet = option(options, "subnet", 0);
		this.group = option(options, "group", 0);
		this.name = options.containsKey("name") ? options.get("name") : "";
		this.osVersion = version("os", 1, 4, 39);
		this.rfVersion = version("rf", 2, 1);
		this.bootloaderRunning = "boot".equals(options.get("state"));
	}

	/**
	 * @return whether a report sent to this address (or to the serial number in bytes 57..63) reaches this unit
	 */
	boolean isAddressedBy(int target, byte[] report) {
		if (target == 0xEE) {
			byte[] serial = Toolbox.getSerialNumberBytes(serialNumber);
			for (int i = 0; i < serial.length; i++) {
				if (report[57 + i] != serial[i]) {
					return false;
				}
			}
			return true;
		}
		else if (target == Enumerations.DeviceAddress.AllDevices.getValue()) {
			return true;
		}
		else if (target >= 0xF0) {
			return (group & 0x0F) == (target & 0x0F);
		}
		return target == address && address != 0;
	}

	/**
	 * Stores a group name written to a group address (0xF0 | group)
	 */
	static void setGroupName(int target, byte[] report) {
		if ((report[1] & 0xFF) == 0x1C && report[3] == 3) {
			groupNames.put(target & 0x0F, text(report, 4, 4 + NAME_LENGTH).trim());
		}
	}

	@Override
	byte[] answer(byte[] report, List<Unit> present) {
		byte[] r = new byte[64];
		int command = report[1] & 0xFF;
		int memory = ((report[3] & 0xFF) << 8) | (report[4] & 0xFF);
		r[0] = ACK;
		r[1] = (byte)address;

		if (command == 0x03) {
			// GetFirmwareStatus
			r[0] = 0x02;
			r[2] = (byte)(bootloaderRunning ? 0xB5 : 0xE9);
			r[3] = 1;
			r[4] = 2;
			System.arraycopy(osVersion, 0, r, 5, 3);
			System.arraycopy(rfVersion, 0, r, 8, 2);
		}
		else if (command == 0x04 || command == 0x05) {
			// StartBootloader, StartOS
			bootloaderRunning = (command == 0x04);
		}
		else if (command == Enumerations.RadionCommand.GetDeviceStatus.getValue()) {
			r[0] = 0x07;
			System.arraycopy(osVersion, 0, r, 5, 3);
			r[10] = (byte)option(options, "model", 30);
			System.arraycopy(Toolbox.getSerialNumberBytes(serialNumber), 0, r, 11, 7);
			r[27] = (byte)group;
			r[Enumerations.DeviceStatusReportOffset.Subnet.getValue()] = (byte)subnet;
		}
		else if (command == Enumerations.RadionCommand.GetName.getValue()) {
			String text = report[3] == 3 ? groupNames.get(group & 0x0F) : name;
			r[0] = 0x0A;
			r[2] = report[3];
			for (int i = 0; i < NAME_LENGTH; i++) {
				r[3 + i] = (byte)(text != null && i < text.length() ? text.charAt(i) : ' ');
			}
		}
		else if (command == 0x1C) {
			// SetName: device names here, group names at the group address
			if (report[3] == 1) {
				name = text(report, 4, 4 + NAME_LENGTH).trim();
			}
		}
		else if (command == Enumerations.RadionCommand.QueryDevices.getValue()) {
			r[0] = 0x07;
			for (Unit unit : present) {
				int used = unit instanceof RadionUnit ? ((RadionUnit)unit).address : 0;
				if (used >= 1 && used <= 64) {
					r[9 - (used - 1) / 8] |= 1 << ((used - 1) % 8);
				}
			}
		}
		else if (command == 0x25) {
			// DiscoverDevices: the count of unaddressed wireless units, or the serial number of one of them
			int count = 0;
			for (Unit unit : present) {
				if (unit instanceof RadionUnit && !unit.isOnUsb() && ((RadionUnit)unit).address == 0) {
					if (report[3] == 1 && count == report[4]) {
						System.arraycopy(Toolbox.getSerialNumberBytes(((RadionUnit)unit).serialNumber), 0, r, 6, 7);
					}
					count++;
				}
			}
			r[2] = report[3];
			if (report[3] == 0) {
				r[3] = (byte)count;
			}
		}
		else if (command == Enumerations.RadionCommand.AssignDeviceAddress.getValue()) {
			address = report[4] & 0xFF;
			subnet = report[5] & 0xFF;
			r[2] = 0;
			r[3] = (byte)address;
			r[4] = (byte)subnet;
		}
		else if (command == 0x15) {
			// SetParentGroupID
			group = report[3] & 0xFF;
		}
		else if (command == 0x08) {
			// WriteByteEEPROM
			eeprom[memory % EEPROM_SIZE] = report[5];
		}
		else if (command == 0x18) {
			// ReadByteEEPROM
			r[2] = report[3];
			r[3] = report[4];
			r[4] = eeprom[memory % EEPROM_SIZE];
		}
		else if (command == 0x09) {
			// WritePageEEPROM
			for (int i = 0; i < 32; i++) {
				eeprom[(memory + i) % EEPROM_SIZE] = report[5 + i];
			}
			programmedEnd = Math.min(memory + 32, EEPROM_SIZE);
		}
		else if (command == 0x20) {
			// GetProgrammingCheckSum: big-endian sum of the programmed schedule bytes
			int sum = 0;
			for (int i = SCHEDULE_START; i < programmedEnd; i++) {
				sum += eeprom[i] & 0xFF;
			}
			for (int i = 0; i < 4; i++) {
				r[3 + i] = (byte)(sum >> (24 - 8 * i));
			}
		}
		else if (command == Enumerations.RadionCommand.SetAdvancedSetting.getValue()) {
			if (report[3] == Enumerations.AdvancedSettingType.EcoSmartParticipation.getValue()) {
				eeprom[Enumerations.MemoryAddress.EcoSmartParticipation.getValue()] = report[4];
			}
			else if (report[3] == Enumerations.AdvancedSettingType.OverrideTimeout.getValue()) {
				eeprom[Enumerations.MemoryAddress.OverrideTimerHigh.getValue()] = report[4];
				eeprom[Enumerations.MemoryAddress.OverrideTimerLow.getValue()] = report[5];
			}
		}
		else if (bootloaderRunning && command >= 0xC8 && command <= 0xCC) {
			// firmware upgrade, in the bootloader
			if (command == 0xC8) {
				firmwareReceived = false;
			}
			else if (command == 0xCA) {
				firmwareReceived = true;
			}
			r[0] = (byte)(command == 0xC9 ? 0xDD : READY_FOR_DATA);
			r[2] = (byte)(command != 0xC9 || firmwareReceived ? READY_FOR_DATA : 0);
		}
		else if (command == Enumerations.RadionCommand.FactoryReset.getValue()) {
			name = "";
			group = 0;
			address = 0;
			subnet = 0;
			programmedEnd = SCHEDULE_START;
			Arrays.fill(eeprom, (byte)0);
		}
		else if (command == Enumerations.RadionCommand.SetSerialNumber.getValue()) {
			byte[] serial = new byte[7];
			System.arraycopy(report, 3, serial, 0, 7);
			serialNumber = Toolbox.parseSerialNumber(serial);
		}
		return r;
	}
}
