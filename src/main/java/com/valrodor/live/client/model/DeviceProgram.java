/*
 * Pairs a device id with its list of schedules; the list is stored by reference, so later changes
 * the caller makes to it are seen here.
 */
package com.valrodor.live.client.model;

import java.util.List;

public class DeviceProgram {

	private int deviceId;
	private List<DeviceSchedule> schedules;
	
	public DeviceProgram (int deviceId, List<DeviceSchedule> schedules) {
		setDeviceId(deviceId);
		setSchedules(schedules);
	}
	
	public int getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}
	public List<DeviceSchedule> getSchedules() {
		return schedules;
	}
	public void setSchedules(List<DeviceSchedule> schedules) {
		this.schedules = schedules;
	}
}
