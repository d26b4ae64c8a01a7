/*
 * Holds one schedule as a type string and its raw bytes; the array is stored and returned by
 * reference, so callers share it.
 */
package com.valrodor.live.client.model;

public class DeviceSchedule {

	private String scheduleType;
	private byte[] schedule;
	
	public DeviceSchedule (String scheduleType, byte[] schedule) {
		setScheduleType(scheduleType);
		setSchedule(schedule);
	}
	
	public String getScheduleType() {
		return scheduleType;
	}
	public void setScheduleType(String scheduleType) {
		this.scheduleType = scheduleType;
	}
	public byte[] getSchedule() {
		return schedule;
	}
	public void setSchedule(byte[] schedule) {
		this.schedule = schedule;
	}
	
}
