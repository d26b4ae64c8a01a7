/*
 * Builds the JSON strings the client sends back to the server: replies to a server command, and
 * "cevent" messages for radio and bridge status, keep-alive and bridge setup. Single-byte values
 * such as command id and status are wrapped in one-byte arrays and Base64-encoded, and byte
 * payloads under "msg" are Base64-encoded too. Every method is static and builds a new JSONObject,
 * so calls share no state.
 */
package com.valrodor.live.client.model;

import org.java_websocket.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientResponse {

	/**
	 * Shorthand for the four-argument form with no extra, so the request's own extra is echoed.
	 */
	public static String getCommandResponse (ServerRequest deviceCommand, byte status, byte[] responseBuffer) throws JSONException {
		return getCommandResponse(deviceCommand, status, responseBuffer, null);
	}
	
    /**
     * Copies the routing fields of the ServerRequest so the reply can be matched to its command;
     * "response_req" is always false here.
     */
    public static String getCommandResponse (ServerRequest deviceCommand, byte status, byte[] responseBuffer, String extra) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user_id", deviceCommand.getUserId());
        json.put("user_cmd_id", deviceCommand.getUserCommandId());
        json.put("target", deviceCommand.getTarget());
        json.put("target_id", deviceCommand.getTargetId());
        // Example: command id 5 becomes the one-byte array {5}, which encodes as "BQ==".
        json.put("cmd_id", Base64.encodeBytes(new byte[] { deviceCommand.getCommandId() }));
        json.put("cmd", "command");
		json.put("response_req", false);
        json.put("status", Base64.encodeBytes(new byte[] { status }));
        // A non-null extra argument replaces the request's own extra.
        if (extra != null) {
        	json.put("extra", extra);
        } else {
        	json.put("extra", deviceCommand.getExtra());
        }
        
        // A null or empty buffer sends an empty string, so "msg" is present in every command
        // reply.
        String msg = "";
        if (responseBuffer != null && responseBuffer.length > 0) {
    		msg = Base64.encodeBytes(responseBuffer);
        }
        json.put("msg", msg);
        return json.toString();
    }

    /**
     * Sends radio status as event "usb_status"; true encodes as byte 1 and false as byte 0.
     */
    public static String getClientRadionHeartbeat (long userId, boolean status) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user_id", userId);
        json.put("cmd", "cevent");
        json.put("event", "usb_status");
        json.put("status", Base64.encodeBytes(new byte[] { (byte)(status ? 1 : 0) }));
        return json.toString();
    }

    /**
     * Same layout as the radio heartbeat, under event "bridge_status".
     */
    public static String getClientBridgeHeartbeat (long userId, boolean status) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user_id", userId);
        json.put("cmd", "cevent");
        json.put("event", "bridge_status");
        json.put("status", Base64.encodeBytes(new byte[] { (byte)(status ? 1 : 0) }));
        return json.toString();
    }

    public static String getClientKeepAlive (long userId) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user_id", userId);
        json.put("cmd", "cevent");
        json.put("event", "keep_alive");
        // new byte[1] is a single zero byte, so the keep-alive status is always 0, "AA==" in
        // Base64.
        json.put("status", Base64.encodeBytes(new byte[1]));
        return json.toString();
    }

    public static String getBridgeReconnectMessageForSetup (long userId, String bridgeSerialNumber, boolean status) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user_id", userId);
        json.put("cmd", "cevent");
        json.put("event", "bridge_setup_reconnect");
        json.put("status", Base64.encodeBytes(new byte[] { (byte)(status ? 1 : 0) }));
        // getBytes uses the platform default charset, and a null serial number throws
        // NullPointerException.
        String msg = Base64.encodeBytes(bridgeSerialNumber.getBytes());
        json.put("msg", msg);
        return json.toString();
    }

    /**
     * Identical to the reconnect message except for the event name "bridge_setup_init".
     */
    public static String getBridgeSetupInitMessageForSetup (long userId, String bridgeSerialNumber, boolean status) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user_id", userId);
        json.put("cmd", "cevent");
        json.put("event", "bridge_setup_init");
        json.put("status", Base64.encodeBytes(new byte[] { (byte)(status ? 1 : 0) }));
        String msg = Base64.encodeBytes(bridgeSerialNumber.getBytes());
        json.put("msg", msg);
        return json.toString();
    }
}
