/*
 * Parses a dotted version into integer parts and orders two versions part by part, with a missing
 * trailing part counted as 0, so 1.4 and 1.4.0 compare equal.
 */
package com.valrodor.live.client.model;

/**
 * 
 * A firmware version such as 1.4.39, ordered part by part
 * 
 */
public class FirmwareVersion implements Comparable<FirmwareVersion> {
	private int[] parts;

	public FirmwareVersion(String version) {
		String[] tokens = version.split("\\.");
		parts = new int[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			// A part that is not a number, such as the empty token in "1..4", makes parseInt throw
			// NumberFormatException.
			parts[i] = Integer.parseInt(tokens[i].trim());
		}
	}

	@Override
	public int compareTo(FirmwareVersion other) {
		// For 1.4.39 against 1.10, the first parts match and then 4 < 10 returns -1.
		for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
			int part = i < parts.length ? parts[i] : 0;
			int otherPart = i < other.parts.length ? other.parts[i] : 0;
			if (part != otherPart) {
				return part < otherPart ? -1 : 1;
			}
		}
		return 0;
	}
}
