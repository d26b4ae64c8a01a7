/*
 * Callbacks for a program schedule run: per-device progress, errors and retry counts, plus a
 * completion signal without arguments.
 */
package com.valrodor.live.client.controller;

import java.util.EventListener;

public interface ProgramScheduleMessageReceivedListener extends EventListener {
	public void onProgress(int deviceId, String message);
	public void onComplete();
	public void onError(int deviceId, String message);
	public void onRetry(int deviceId, int retryCount);
}
