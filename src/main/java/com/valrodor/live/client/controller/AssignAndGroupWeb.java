/*
 * Relays the progress of an assign-and-group process to a web client over a websocket. The
 * constructor subscribes this object to the process, and startAssignAndGroup runs that process on
 * its own thread. Each callback goes through displayProgress. It turns CRLF into <br>, points the
 * one shared ServerRequest at the reporting device, and builds a response through ClientResponse.
 * It then sends the response and pauses for one second.
 */
package com.valrodor.live.client.controller;

import com.valrodor.live.client.model.ClientResponse;
import com.valrodor.live.client.model.ServerRequest;
import com.valrodor.live.client.util.Enumerations;
import com.valrodor.live.client.view.ThinClient;

public class AssignAndGroupWeb implements AssignAndGroupMessageReceivedListener {
	private ServerRequest deviceCommand;
	private AssignAndGroupProcess assignAndGroupProcess;
	
	/**
	 * Constructor for performing Assign and Group for the Web application
	 * @param deviceCommand server requests
	 * @param assignAndGroupProcess Assign and Group process
	 */
	public AssignAndGroupWeb(ServerRequest deviceCommand, AssignAndGroupProcess assignAndGroupProcess) {
		// Registers this object so that the process's callbacks reach displayProgress.
		assignAndGroupProcess.addListener(this);
		this.setDeviceCommand(deviceCommand);
		this.setAssignAndGroupProcess(assignAndGroupProcess);
	}
	
	/**
	 * Starts the Assign and Group process on a new thread
	 */
	public void startAssignAndGroup(){
		// Each call starts a new thread over the same process instance.
		Thread assignAndGroup = new Thread(this.getAssignAndGroupProcess());
		assignAndGroup.start();
	}
	
	@Override
	public void onError(int deviceId, String message) {
		displayProgress(deviceId, message, Enumerations.ProgramScheduleMessageType.Error.getValue(), true, false);
	}
	
	@Override
	public void onProgress(int deviceId, String message) {
		displayProgress(deviceId, message, Enumerations.ProgramScheduleMessageType.Progress.getValue(), false, false);
	}
	
	@Override
	public void onComplete(String result) {
		// The completion has no device, so it is sent with device id 0.
		displayProgress(0, "3|" + result, Enumerations.ProgramScheduleMessageType.Complete.getValue(), false, false);
	}
	
	private void displayProgress(int deviceId, String message, String origin, boolean isError, boolean isRetry) {
		try {
			message = formatMessageForDisplay(message);
			ServerRequest deviceCommand = getDeviceCommand();
			// This changes the one shared request object, so each message overwrites the target
			// set by the previous one.
			deviceCommand.setTarget("D");
			deviceCommand.setTargetId(String.valueOf(deviceId));
			this.setDeviceCommand(deviceCommand);
			// Errors get flag byte 1, other messages 0. The last argument is the type label for
			// errors, and the message itself otherwise, because every caller passes false for
			// isRetry.
			String output = ClientResponse.getCommandResponse(this.getDeviceCommand(), 
					(byte)(isError ? 1 : 0), message.getBytes(), isError || isRetry ? origin : message);
			ThinClient.wsClient.send(output);
			// Blocks the calling thread for one second after each send.
			Thread.sleep(1000);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Formats the output message for display.
	 * @param message output message
	 * @return formatted output message
	 */
	private String formatMessageForDisplay(String message) {
		String formattedMessage = message;
		// Replace line breaks with HTML line breaks
		if (message != null && message.contains("\r\n")){
			formattedMessage = message.replace("\r\n", "<br>");
		}
		
		return formattedMessage;
	}

	public ServerRequest getDeviceCommand() {
		return deviceCommand;
	}

	public void setDeviceCommand(ServerRequest deviceCommand) {
		this.deviceCommand = deviceCommand;
	}

	public AssignAndGroupProcess getAssignAndGroupProcess() {
		return assignAndGroupProcess;
	}

	public void setAssignAndGroupProcess(AssignAndGroupProcess assignAndGroupProcess) {
		this.assignAndGroupProcess = assignAndGroupProcess;
	}
}
