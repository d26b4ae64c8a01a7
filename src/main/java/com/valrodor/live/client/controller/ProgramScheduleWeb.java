/*
 * Forwards progress, error, retry and completion events from a schedule-programming process to the
 * web socket client. The constructor registers this object as the process's listener.
 * startScheduleProgramming runs the process on a new thread. Each callback goes through
 * displayProgress, which points the shared request at the device, sends a command response, then
 * pauses.
 */
package com.valrodor.live.client.controller;

import com.valrodor.live.client.model.ClientResponse;
import com.valrodor.live.client.model.ServerRequest;
import com.valrodor.live.client.util.Enumerations;
import com.valrodor.live.client.view.ThinClient;

public class ProgramScheduleWeb implements ProgramScheduleMessageReceivedListener {
	
	private ProgramScheduleProcess programScheduleProcess;
	private ServerRequest deviceCommand;	
	
	public ProgramScheduleWeb(ServerRequest deviceCommand, ProgramScheduleProcess programScheduleProcess) {
		
		programScheduleProcess.addListener(this);
		
		this.setDeviceCommand(deviceCommand);
		this.setProgramScheduleProcess(programScheduleProcess);
	}
	
	public void startScheduleProgramming(){
		// Each call starts another thread over the same process instance.
		Thread programSchedule = new Thread(this.getProgramScheduleProcess());
		programSchedule.start();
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
	public void onComplete(){
		displayProgress(0, "3|Programming Complete", Enumerations.ProgramScheduleMessageType.Complete.getValue(), false, false);
	}
	
	@Override
	public void onRetry(int deviceId, int retryNum) {
		// The retry count becomes the message text, so retry 2 sends "2".
		displayProgress(deviceId, String.valueOf(retryNum), Enumerations.ProgramScheduleMessageType.Retry.getValue(), false, true);			
	}
	
	
	/**
	 * The status byte is 1 only for errors. The last argument is the message for progress and
	 * completion, but the origin type value for errors and retries.
	 */
	private void displayProgress(int deviceId, String message, String origin, boolean isError, boolean isRetry) {
		
		try { 
		
			message = formatMessageForDisplay(message);
			
			ServerRequest deviceCommand = this.getDeviceCommand();
			// This changes the one shared request, so each event overwrites the previous target
			// id.
			deviceCommand.setTarget("D");
			deviceCommand.setTargetId(String.valueOf(deviceId));
			this.setDeviceCommand(deviceCommand);
			
			ThinClient.wsClient.send(ClientResponse.getCommandResponse(this.getDeviceCommand(), isError ? (byte) 0x1 : (byte) 0x0, message.getBytes(), (!isError && !isRetry) ? message : origin));
			
			// Blocks the calling thread for one second after every send.
			Thread.sleep(1000);
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Turns CRLF line breaks into HTML breaks, so "a\r\nb" becomes "a<br>b". A null message is
	 * returned as is.
	 */
	private String formatMessageForDisplay(String message) {
		
		String formattedMessage = message;
		
		if (message != null && message.contains("\r\n")) 
		{
			formattedMessage = message.replace("\r\n", "<br>");
		}
		
		return formattedMessage;
	}	
	
	public ProgramScheduleProcess getProgramScheduleProcess() {
		return programScheduleProcess;
	}

	public void setProgramScheduleProcess(ProgramScheduleProcess ProgramScheduleProcess) {
		this.programScheduleProcess = ProgramScheduleProcess;
	}

	public ServerRequest getDeviceCommand() {
		return deviceCommand;
	}

	public void setDeviceCommand(ServerRequest deviceCommand) {
		this.deviceCommand = deviceCommand;
	}
}
