/*
 * Plain holder for one stored server entry: its URL and display name, a full session URL, an
 * offline bundle path, login timing data (last login time, server time, device uptime and a reboot
 * flag) and two booleans for session and secure header handling. Every accessor only reads or
 * writes its field, with no checks, so nulls and zero values pass through exactly as given.
 */
package com.pelviza.dimensions.enterprise.data.beans;

public class Server {

	private int id;
	private String url;
	private String displayName;
	private long lastLoginTime;
	/**
	 * Server time and device uptime are independent values here, and nothing links them, so any
	 * elapsed-time calculation between them is left to callers.
	 */
	private long serverTimeMS;
	private long deviceUptimeMS;
	/**
	 * Nothing in this class derives this flag from the uptime or time fields, so whoever stores
	 * the entry must set it.
	 */
	private boolean rebootSinceLastLoginFlag;
	private boolean sessionFlag;
	private String offlineBundlePath;
	private String fullSessionURL;
	private boolean secureAppHeaderAllowed;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public void setLastLoginTime(long timeMS) {
		lastLoginTime = timeMS;
	}
	public long getLastLoginTime() {
		return lastLoginTime;
	}
	public void setServerTimeMS( long serverMS ) {
		serverTimeMS = serverMS;
	}
	public long getServerTimeMS(){
		return serverTimeMS;
	}
	public void setDeviceUptimeMS( long uptimeMS ){
		deviceUptimeMS = uptimeMS;
	}
	public long getDeviceUptimeMS(){
		return deviceUptimeMS;
	}
	public boolean getSessionFlag() { return sessionFlag; }

	public void setSessionFlag(boolean sessionFlag) { this.sessionFlag = sessionFlag; }

	public String getOfflineBundlePath() {
		return offlineBundlePath;
	}

	public void setOfflineBundlePath(String offlineBundlePath) {
		this.offlineBundlePath = offlineBundlePath;
	}

	public boolean getRebootSinceLastLoginFlag() {
		return rebootSinceLastLoginFlag;
	}

	public void setRebootSinceLastLoginFlag(boolean rebooted) {
		this.rebootSinceLastLoginFlag = rebooted;
	}
	public String getFullSessionURL() {
		return fullSessionURL;
	}
	public void setFullSessionURL(String fullSessionURL) {
		this.fullSessionURL = fullSessionURL;
	}

	public boolean isSecureAppHeaderAllowed() {
		return secureAppHeaderAllowed;
	}

	public void setSecureAppHeaderAllowed(boolean secureAppHeaderAllowed) {
		this.secureAppHeaderAllowed = secureAppHeaderAllowed;
	}
}
