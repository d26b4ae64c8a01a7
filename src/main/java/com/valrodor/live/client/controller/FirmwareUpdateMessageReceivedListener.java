/*
 * Callbacks a firmware update reports through: errors, per-stage progress, the next device with
 * its position and total, estimated seconds, and upgraded-versus-total on completion.
 */
package com.valrodor.live.client.controller;

import java.util.EventListener;

public interface FirmwareUpdateMessageReceivedListener extends EventListener {
	void onError(String message);
	void onFirmwareProgress(String message);
	void onOSUpdateProgress(String message);
	void onRFModuleUpdateProgress(String message);
	void onNextDevice(String deviceName, int deviceCount, int totalDevices);
	void onEstimatedTimeCalculated(int totalSeconds);
	void onComplete(int devicesUpgraded, int totalDevices);
}
