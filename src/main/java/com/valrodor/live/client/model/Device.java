/*
 * Holds a device's type, numeric id, name, serial number, model and group id and name as plain
 * mutable properties, with no checks on any value.
 */
package com.valrodor.live.client.model;

public class Device {
	private String deviceType;
	private int deviceId;
	private String name;
	private String serialNumber;
	private int groupId;
	private String model;
	private String groupName;

	/**
	 * Leaves every String field null and both int fields 0 until a setter runs.
	 */
	public Device() {
	}

	/**
	 * Sets only type, id and name through the setters; serial number, model and group name stay
	 * null and group id stays 0.
	 */
	public Device(String deviceType, int deviceId, String name) {
		setDeviceType(deviceType);
		setDeviceId(deviceId);
		setName(name);
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
