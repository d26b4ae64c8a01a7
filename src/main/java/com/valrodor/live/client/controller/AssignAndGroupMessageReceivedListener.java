/*
 * Callbacks a process uses to report per-device progress, per-device errors and one final
 * completion result.
 */
package com.valrodor.live.client.controller;

import java.util.EventListener;

public interface AssignAndGroupMessageReceivedListener extends EventListener {
	public void onProgress(int deviceId, String message);
	public void onComplete(String result);
	public void onError(int deviceId, String message);
}
