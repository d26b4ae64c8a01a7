/*
 * Bridges device discovery to the web socket client. The constructor subscribes this object to the
 * discovery process, and startDeviceDiscovery runs that process on a new thread. Each error,
 * progress or completion callback becomes a command response sent through ThinClient.wsClient.
 * Every send reuses the one ServerRequest in deviceCommand, retargeted in place, and blocks the
 * calling thread for about a second.
 */
package com.valrodor.live.client.controller;

import com.valrodor.live.client.model.ClientResponse;
import com.valrodor.live.client.model.ServerRequest;
import com.valrodor.live.client.util.Enumerations;
import com.valrodor.live.client.view.ThinClient;

public class DiscoverDevicesWeb implements DiscoverDevicesMessageReceivedListener {
	
	private ServerRequest deviceCommand;
	private DiscoverDevicesProcess discoverDevicesProcess;
	
	public DiscoverDevicesWeb(ServerRequest deviceCommand, DiscoverDevicesProcess discoverDevicesProcess) {
		discoverDevicesProcess.addListener(this);
		
		this.setDeviceCommand(deviceCommand);
		this.setDiscoverDevicesProcess(discoverDevicesProcess);
	}
	
	public void startDeviceDiscovery() {
		Thread deviceDiscovery = new Thread(this.getDiscoverDevicesProcess());
		deviceDiscovery.start();
	}
	
	public void onError(int deviceId, String message) {
		displayProgress(deviceId, message, Enumerations.ProgramScheduleMessageType.Error.getValue(), true, false);
	}
	
	public void onProgress(int deviceId, String message) {
		displayProgress(deviceId, message, Enumerations.ProgramScheduleMessageType.Progress.getValue(), false, false);
	}
	
	public void onComplete(String result) {
		// Completion has no device, so id 0 is sent and the result is prefixed with "3|".
		displayProgress(0, "3|" + result, Enumerations.ProgramScheduleMessageType.Complete.getValue(), false, false);
	}

	private void displayProgress(int deviceId, String message, String origin, boolean isError, boolean isRetry) {
		try {
			message = formatMessageForDisplay(message);
			ServerRequest deviceCommand = this.getDeviceCommand();
			deviceCommand.setTarget("D");
			deviceCommand.setTargetId(String.valueOf(deviceId));
			this.setDeviceCommand(deviceCommand);
			
			// The status byte is 1 for errors and 0 otherwise. The last argument is the message
			// text for progress and completion but the message-type value for errors, since every
			// caller passes isRetry false.
			ThinClient.wsClient.send(ClientResponse.getCommandResponse(this.getDeviceCommand(), (byte) (isError ? 1 : 0), message.getBytes(), !isError && !isRetry ? message : origin));
			
			Thread.sleep(1000);
		} catch (Exception e) {
		}
	}
	
	private String formatMessageForDisplay(String message) {
		String formattedMessage = message;
		if (message != null && message.contains("\r\n")) {
			// Only CRLF pairs become <br>; bare newlines pass through unchanged.
			formattedMessage = message.replace("\r\n", "<br>");
		}
		return formattedMessage;
	}

	public DiscoverDevicesProcess getDiscoverDevicesProcess() {
		return discoverDevicesProcess;
	}

	public void setDiscoverDevicesProcess(DiscoverDevicesProcess discoverDevicesProcess) {
		this.discoverDevicesProcess = discoverDevicesProcess;
	}

	public ServerRequest getDeviceCommand() {
		return deviceCommand;
	}

	public void setDeviceCommand(ServerRequest deviceCommand) {
		this.deviceCommand = deviceCommand;
	}
}
