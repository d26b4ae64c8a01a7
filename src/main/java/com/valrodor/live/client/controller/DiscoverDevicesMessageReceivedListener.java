/*
 * Progress-style listener: onProgress and onError carry a completion percentage with text, while
 * onComplete passes only a result string.
 */
package com.valrodor.live.client.controller;

import java.util.EventListener;

public interface DiscoverDevicesMessageReceivedListener extends EventListener {
    void onProgress(int percentComplete, String option);
    void onComplete(String result);
    void onError(int percentComplete, String message);
}
