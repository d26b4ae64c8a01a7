/*
 * Single-method listener callback that hands its implementer a server address string.
 */
package com.valrodor.live.client.controller;

import java.util.EventListener;

public interface ChangeServerEventReceivedListener extends EventListener {
    void changeServerEventReceived(String serverAddress);
}
