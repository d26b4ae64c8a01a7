/*
 * Two no-argument connection callbacks, one for failure and one for opening; it does not extend
 * EventListener.
 */
package com.valrodor.live.client.controller;

public interface ConnectionListener {
    void notifyConnectionFailed();
    void notifyConnectionOpened();
}
