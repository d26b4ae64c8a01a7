/*
 * Stand-in for the javahidapi library and the Radion / ReefLink hardware behind it (not the real library).
 *
 * A write goes to the unit its address names (or, for a bridge, to the bridge), which queues its
 * answer for the next read; a write drops an answer nobody read. Every report in and out is printed
 * to stderr as one line of hex.
 */
package com.codeminders.hidapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HIDDevice {
	private static final int ADDRESS_USB = 0xEF;
	private static final int ADDRESS_GROUP = 0xF0;

	private final int vid;
	private final int pid;
	private byte[] reply;
	private boolean open = true;

	HIDDevice(int vid, int pid) {
		this.vid = vid;
		this.pid = pid;
	}

	public synchronized int write(byte[] report) throws IOException {
		if (!open) {
			throw new IOException("Device closed");
		}
		print("out", report);
		reply = null;

		List<Unit> targets = new ArrayList<Unit>();
		Unit usbUnit = null;
		List<Unit> units = Unit.present();
		for (Unit unit : units) {
			if (unit.isOnUsb() && unit.getVid() == vid && unit.getPid() == pid) {
				usbUnit = unit;
			}
		}
		if (usbUnit == null) {
			// pulled out: nothing answers
			return report.length;
		}

		int address = report[2] & 0xFF;
		if (!(usbUnit instanceof RadionUnit) || address == ADDRESS_USB) {
			targets.add(usbUnit);
		}
		else {
			for (Unit unit : units) {
				if (unit instanceof RadionUnit && ((RadionUnit)unit).isAddressedBy(address, report)) {
					targets.add(unit);
				}
			}
			if (address >= ADDRESS_GROUP) {
				RadionUnit.setGroupName(address, report);
			}
		}

		for (Unit unit : targets) {
			byte[] answer = unit.answer(report, units);
			if (reply == null || unit == usbUnit) {
				reply = answer;
			}
		}
		if (reply != null) {
			print("in ", reply);
		}
		return report.length;
	}

	/**
	 * Never blocks: copies the waiting answer, or returns 0 while none waits
	 */
	public synchronized int read(byte[] buffer) throws IOException {
		if (reply == null) {
			return 0;
		}
		int length = Math.min(buffer.length, reply.length);
		System.arraycopy(reply, 0, buffer, 0, length);
		reply = null;
		return length;
	}

	public void disableBlocking() {
	}

	public synchronized void close() {
		open = false;
		reply = null;
	}

	private static void print(String direction, byte[] report) {
		StringBuilder line = new StringBuilder("hidapi ").append(direction);
		for (byte b : report) {
			line.append(String.format(" %02x", b & 0xFF));
		}
		System.err.println(line);
	}
}
