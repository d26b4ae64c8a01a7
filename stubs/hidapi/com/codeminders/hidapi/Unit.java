/*
 * Stand-in for the javahidapi library and the Radion / ReefLink hardware behind it (not the real library).
 *
 * One line of the devices file is one unit: its kind, its 14-digit serial number, its address, then
 * optional key=value settings. Kinds: radion (USB Radion, 1061/1023), wireless (a Radion reached
 * through the USB Radion), bridge (ReefLink, 10417/2), bridge-legacy (1061/1279), bridge-boot
 * (10417/3). A unit is made from its line the first time it is seen and keeps its state, by serial,
 * for the life of the process; a unit whose line is gone answers nothing.
 */
package com.codeminders.hidapi;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class Unit {
	private static final Map<String, Unit> units = new HashMap<String, Unit>();

	private String kind;
	protected final Map<String, String> options;

	protected Unit(String kind, Map<String, String> options) {
		this.kind = kind;
		this.options = options;
	}

	/**
	 * @return the units whose lines stand in the devices file now
	 */
	static synchronized List<Unit> present() throws IOException {
		List<Unit> present = new ArrayList<Unit>();
		String path = System.getProperty("hidapi.devices");
		if (path == null) {
			return present;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] tokens = line.trim().split("\\s+");
				if (tokens.length < 3 || tokens[0].startsWith("#")) {
					continue;
				}
				Unit unit = units.get(tokens[1]);
				if (unit == null) {
					Map<String, String> options = new HashMap<String, String>();
					for (int i = 3; i < tokens.length; i++) {
						String[] option = tokens[i].split("=", 2);
						options.put(option[0], option.length > 1 ? option[1] : "");
					}
					int address = Integer.parseInt(tokens[2]);
					if (tokens[0].startsWith("bridge")) {
						unit = new BridgeUnit(tokens[0], tokens[1], address, options);
					}
					else {
						unit = new RadionUnit(tokens[0], tokens[1], address, options);
					}
					units.put(tokens[1], unit);
				}
				unit.kind = tokens[0];
				present.add(unit);
			}
		}
		finally {
			reader.close();
		}
		return present;
	}

	boolean isOnUsb() {
		return !kind.equals("wireless");
	}

	int getVid() {
		return kind.equals("radion") || kind.equals("bridge-legacy") ? 1061 : 10417;
	}

	int getPid() {
		if (kind.equals("radion")) {
			return 1023;
		}
		else if (kind.equals("bridge-legacy")) {
			return 1279;
		}
		return kind.equals("bridge-boot") ? 3 : 2;
	}

	/**
	 * @param report the 64-byte report written to the unit
	 * @param present the units plugged in now
	 * @return the unit's answer
	 */
	abstract byte[] answer(byte[] report, List<Unit> present);

	/**
	 * @return the version option ("1.4.39") as bytes, or the default
	 */
	protected byte[] version(String key, int... defaults) {
		byte[] version = new byte[defaults.length];
		String[] parts = options.containsKey(key) ? options.get(key).split("\\.") : new String[0];
		for (int i = 0; i < version.length; i++) {
			version[i] = (byte)(i < parts.length ? Integer.parseInt(parts[i]) : defaults[i]);
		}
		return version;
	}

	protected static int option(Map<String, String> options, String key, int defaultValue) {
		return options.containsKey(key) ? Integer.parseInt(options.get(key)) : defaultValue;
	}

	protected static String text(byte[] report, int from, int to) {
		StringBuilder text = new StringBuilder();
		for (int i = from; i < to && report[i] != 0; i++) {
			text.append((char)(report[i] & 0xFF));
		}
		return text.toString();
	}
}
