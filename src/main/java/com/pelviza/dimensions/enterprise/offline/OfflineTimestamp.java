package com.pelviza.dimensions.enterprise.offline;

/**
 * Offline Timestamp
 * 
 * The offline timestamp class encapsulates a generated offline timestamp together with a flag telling
 * whether it was verified against server time.
 * 
 */
public class OfflineTimestamp {

	private long timestampMS;
	private boolean verified;
	
	public OfflineTimestamp(long timestampMSIn, boolean verifiedIn) {
		timestampMS = timestampMSIn;
		verified = verifiedIn;
	}

	/**
	 * True only when the timestamp was derived from server time and uptime, false when it came
	 * from the device clock.
	 */
	public boolean isVerified() {
		return verified;
	}

	public long getTimestampMS() {
		return timestampMS;
	}
	
}
