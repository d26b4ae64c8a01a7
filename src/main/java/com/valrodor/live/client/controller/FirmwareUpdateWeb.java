/*
 * Relays a FirmwareUpdateProcess run to the web side. Each listener callback becomes a command
 * response sent over ThinClient.wsClient, tied to the ServerRequest that started it and tagged
 * with a FirmwareUpdateMessageType value. The constructor registers this object with the process,
 * and startFirmwareUpdate then runs the process on a new thread.
 * ThinClient.isProcessingWebFirmwareUpdate is set on start and cleared on onError or onComplete.
 */
package com.valrodor.live.client.controller;

import com.valrodor.live.client.model.ClientResponse;
import com.valrodor.live.client.model.ServerRequest;
import com.valrodor.live.client.util.Enumerations;
import com.valrodor.live.client.view.ThinClient;

public class FirmwareUpdateWeb implements FirmwareUpdateMessageReceivedListener {

	private ServerRequest deviceCommand;
	private FirmwareUpdateProcess firmwareUpdateProcess;
	
	public FirmwareUpdateWeb(ServerRequest deviceCommand, FirmwareUpdateProcess firmwareUpdateProcess) {
		firmwareUpdateProcess.addListener(this);
		
		this.setDeviceCommand(deviceCommand);
		this.setFirmwareUpdateProcess(firmwareUpdateProcess);
	}
	
	public void startFirmwareUpdate() {
		// Set before the thread starts and stays set until the process reports an error or
		// completion.
		ThinClient.isProcessingWebFirmwareUpdate = true;
		Thread firmwareUpdate = new Thread(this.getFirmwareUpdateProcess());
		firmwareUpdate.start();
	}
	
	public void onError(String message) {
		displayProgress(message, Enumerations.FirmwareUpdateMessageType.Error.getValue(), true);
		ThinClient.isProcessingWebFirmwareUpdate = false;
	}
	
	public void onFirmwareProgress(String message) {
		displayProgress(message, Enumerations.FirmwareUpdateMessageType.GeneralProgress.getValue(), false);
	}
	
	public void onOSUpdateProgress(String message) {
		displayProgress(message, Enumerations.FirmwareUpdateMessageType.OSUpdateProgress.getValue(), false);
	}
	
	public void onRFModuleUpdateProgress(String message) {
		displayProgress(message, Enumerations.FirmwareUpdateMessageType.RFModuleUpdateProgress.getValue(), false);
	}
	
	public void onNextDevice(String deviceName, int deviceCount, int totalDevices) {
		// A count above 0 gives text such as "Updating X (2 of 5)"; otherwise deviceName is sent
		// as is.
		if (deviceCount > 0) {
			displayProgress(String.format("Updating %s (%d of %d)", deviceName, deviceCount, totalDevices), Enumerations.FirmwareUpdateMessageType.NextDevice.getValue(), false);	
		} else {
			displayProgress(deviceName, Enumerations.FirmwareUpdateMessageType.NextDevice.getValue(), false);
		}	
	}
	
	public void onEstimatedTimeCalculated(int totalSeconds) {
		displayProgress(String.valueOf(totalSeconds), Enumerations.FirmwareUpdateMessageType.EstimatedTimeRemaining.getValue(), false);
	}
	
	public void onComplete(int devicesUpgraded, int totalDevices) {
		// Sent as "upgraded:total", for example "3:5".
		displayProgress(devicesUpgraded + ":" + totalDevices, Enumerations.FirmwareUpdateMessageType.Complete.getValue(), false);
		ThinClient.isProcessingWebFirmwareUpdate = false;
	}

	/**
	 * Errors carry status byte 1 and all other messages 0, while origin carries the message type.
	 * getBytes uses the platform default charset. Exceptions from formatting or sending are
	 * swallowed, so a failed send is lost; a null message also ends there, because getBytes throws
	 * on it.
	 */
	private void displayProgress(String message, String origin, boolean isError) {
		try {
			message = formatMessageForDisplay(message);
			ThinClient.wsClient.send(ClientResponse.getCommandResponse(this.getDeviceCommand(), (byte) (isError ? 1 : 0), message.getBytes(), origin));
		} catch (Exception e) {
		}
	}
	
	private String formatMessageForDisplay(String message) {
		// Only CRLF pairs become HTML breaks; a lone CR or LF is left unchanged.
		String formattedMessage = message;
		if (message != null && message.contains("\r\n")) {
			formattedMessage = message.replace("\r\n", "<br>");
		}
		return formattedMessage;
	}

	public FirmwareUpdateProcess getFirmwareUpdateProcess() {
		return firmwareUpdateProcess;
	}

	public void setFirmwareUpdateProcess(FirmwareUpdateProcess firmwareUpdateProcess) {
		this.firmwareUpdateProcess = firmwareUpdateProcess;
	}
	
	public ServerRequest getDeviceCommand() {
		return deviceCommand;
	}

	public void setDeviceCommand(ServerRequest deviceCommand) {
		this.deviceCommand = deviceCommand;
	}
}
