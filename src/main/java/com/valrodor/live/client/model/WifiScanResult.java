/*
 * Holds one Wi-Fi scan entry and derives a 1 to 3 signal bar count from its RSSI each time the
 * RSSI is set. Equality and hashing use the SSID alone, and getComparator builds an ordering over
 * bars and SSID from the sort parameters passed in.
 */
package com.valrodor.live.client.model;

import java.util.Comparator;

public class WifiScanResult {
	public enum SortParameter {
		RSSI_DESCENDING,
		SSID_ASCENDING,
	};
	
	private static class WifiScanResultComparator implements Comparator<WifiScanResult> {

		private SortParameter[] parameters;
		
		private WifiScanResultComparator(SortParameter[] parameters) {
			this.parameters = parameters;
		}
		
		@Override
		public int compare(WifiScanResult o1, WifiScanResult o2) {
			int comp = 0;
			
			for (SortParameter p : parameters) {
				switch(p) {
					case RSSI_DESCENDING:
						// Compares bars rather than raw RSSI, so readings of -60 and -70 both give
						// 3 bars and tie here.
						comp = o2.getBars() - o1.getBars();
						if (comp != 0) return comp; 
						break;
					case SSID_ASCENDING:
						comp = o1.getSsid().compareTo(o2.getSsid());
						if (comp != 0) return comp; 
						break;
				}
			}

            return 0;
		}
	}
	
	private final int SIGNAL_3_BAR_MIN = -79;
	private final int SIGNAL_2_BAR_MIN = -85;
	
	private byte[] bssid;
	private String ssid;
	private int rssi;
	private boolean securityEnabled;
	private int bars;
	
	public WifiScanResult () {
		
	}
	
	public WifiScanResult (byte[] bssid, String ssid, int rssi, boolean securityEnabled) {
		setBssid(bssid);
		setSsid(ssid);
		setRssi(rssi);
		setSecurityEnabled(securityEnabled);
	}
	
	public static Comparator<WifiScanResult> getComparator(SortParameter... sortParameters) {
		return new WifiScanResultComparator(sortParameters);
	}
	
	@Override
	public boolean equals (Object o) {
		if (o instanceof WifiScanResult) {
			WifiScanResult r = (WifiScanResult)o;
			return ssid.equals(r.getSsid());
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		return ssid.hashCode();
	}
	
	public byte[] getBssid() {
		return bssid;
	}

	public void setBssid(byte[] bssid) {
		this.bssid = bssid;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		// With the thresholds above, -79 gives 3 bars, -80 gives 2 and -86 gives 1; a later
		// setBars call overrides this until the RSSI is set again.
		this.rssi = rssi;
		if (rssi >= SIGNAL_3_BAR_MIN) {
			setBars(3);
		} else if (rssi >= SIGNAL_2_BAR_MIN) {
			setBars(2);
		} else {
			setBars(1);
		}
	}

	public boolean isSecurityEnabled() {
		return securityEnabled;
	}

	public void setSecurityEnabled(boolean isEnabled) {
		this.securityEnabled = isEnabled;
	}

	public int getBars() {
		return bars;
	}

	public void setBars(int bars) {
		this.bars = bars;
	}

}
