/*
 * Holds a command the server sends to the client, decoded from JSON into typed fields that
 * ClientResponse later copies into the reply. Fields are filled either through setters after the
 * empty constructor, or all at once from a JSONObject.
 */
package com.valrodor.live.client.model;

import org.java_websocket.util.Base64;
import org.json.JSONObject;

public class ServerRequest {
    private long userId;
    private byte[] command;
    private boolean responseRequired;
    private long userCommandId;
    private byte commandId;
    private String targetId;
    private String target;
    private String extra;
    
    public ServerRequest () {
    }
    
    /**
     * Every key except "extra" is required; a missing or wrongly typed key makes the org.json
     * getter throw, and the exception is passed on.
     */
    public ServerRequest (JSONObject json) throws Exception {
		setUserId(json.getLong("user_id"));
		setUserCommandId(json.getLong("user_cmd_id"));
		setResponseRequired(json.getBoolean("response_req"));
		String commandStr = json.getString("command");
		// The command payload arrives Base64-encoded and is kept as the decoded raw bytes.
		setCommand(Base64.decode(commandStr));
		// Only the first decoded byte becomes the command id, so "BQ==" gives 5 and any further
		// bytes are ignored.
		setCommandId(Base64.decode(json.getString("cmd_id"))[0]);
		setTargetId(json.getString("target_id"));
		setTarget(json.getString("target"));
		
		// Without "extra" the field stays null, and ClientResponse then sends that null extra
		// unless it is given its own.
		if (json.has("extra")) {
			setExtra(json.getString("extra"));
		}
    }
    
	public long getUserId() {
		return userId;
	}
	
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public boolean isResponseRequired() {
		return responseRequired;
	}
	
	public void setResponseRequired(boolean responseRequired) {
		this.responseRequired = responseRequired;
	}

	public byte[] getCommand() {
		return command;
	}

	public void setCommand(byte[] command) {
		this.command = command;
	}

	public long getUserCommandId() {
		return userCommandId;
	}

	public void setUserCommandId(long userCommandId) {
		this.userCommandId = userCommandId;
	}

	public byte getCommandId() {
		return commandId;
	}

	public void setCommandId(byte commandId) {
		this.commandId = commandId;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
	
}
