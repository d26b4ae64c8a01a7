/*
 * Callback handed the current GUID string when a GUID change is signalled.
 */
package com.valrodor.live.client.controller;

public interface GuidChangeListener {
	void notifyGuidChange(String currentGuid);
}
