/*
 * Serializes a client login request to a JSON string.
 */
package com.valrodor.live.client.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientRequest {

	public static final String LOGIN_CMD = "clogin";

	/**
	 * Puts the five values under fixed keys; the caller chooses the command string, for example
	 * LOGIN_CMD.
	 */
	public static String getLoginRequest (String agent, String platform, String version, String command, Long userAccountId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("agent", agent);
		json.put("platform", platform);
		json.put("version", version);
		json.put("cmd", command);
		json.put("user_id", userAccountId);
		return json.toString();
	}
}
