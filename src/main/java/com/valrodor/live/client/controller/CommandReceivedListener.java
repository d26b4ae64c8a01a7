/*
 * Single-method event listener callback that passes a received ServerRequest to its implementer.
 */
package com.valrodor.live.client.controller;

import com.valrodor.live.client.model.ServerRequest;

import java.util.EventListener;

public interface CommandReceivedListener extends EventListener {
    void commandReceived(ServerRequest request);
}
