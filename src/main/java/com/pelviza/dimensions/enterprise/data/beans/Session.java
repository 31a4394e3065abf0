package com.pelviza.dimensions.enterprise.data.beans;

import org.json.JSONObject;

/**
 * The current session: the server of the server session and the person of the user session.
 * Fields stay null (or false) until DBMgr sets them.
 */
public class Session {

	private String url;
	private String fullUrl;
	private String personNum;
	private String userName;
	private String personName;
	private String mobileExtras;
	private boolean offlineUser;

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public String getFullUrl() {
		return fullUrl;
	}
	public void setFullUrl(String fullUrl) {
		this.fullUrl = fullUrl;
	}

	public String getPersonNum() {
		return personNum;
	}
	public void setPersonNum(String personNum) {
		this.personNum = personNum;
	}

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPersonName() {
		return personName;
	}
	public void setPersonName(String personName) {
		this.personName = personName;
	}

	public boolean isOfflineUser() {
		return offlineUser;
	}
	public void setOfflineUser(boolean offlineUser) {
		this.offlineUser = offlineUser;
	}

	public String getMobileExtras() {
		return mobileExtras;
	}
	public void setMobileExtras(String mobileExtras) {
		this.mobileExtras = mobileExtras;
	}
	/**
	 * Parses mobileExtras on every call; null, empty or malformed text gives an empty object.
	 */
	public JSONObject getMobileExtrasJSON() {
		JSONObject json;
		try {
			json = new JSONObject(mobileExtras);
		}
		catch (Exception e) {
			json = new JSONObject();
		}
		return json;
	}
}
