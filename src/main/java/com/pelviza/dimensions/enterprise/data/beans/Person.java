/*
 * Plain holder for a stored person record: identifiers, user and badge details, last login time,
 * display name, an offline-user flag and the mobile extras as JSON text. Only getMobileExtrasJSON
 * does any work, parsing that text again on every call.
 */
package com.pelviza.dimensions.enterprise.data.beans;

import org.json.JSONObject;

public class Person {
	
	private int id;
	private String personNum;
	private String userName;
	private String badgeNumber;
	private long lastLoginTime;
	private boolean offlineUser;
	private String personName;
	private String mobileExtras;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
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

	public String getBadgeNumber() {
		return badgeNumber;
	}

	public void setBadgeNumber(String badgeNumber) {
		this.badgeNumber = badgeNumber;
	}

	public void setLastLoginTime(long timeMS) {
		lastLoginTime = timeMS;
	}
	public long getLastLoginTime(){
		return lastLoginTime;
	}
	public void setOfflineUser( boolean offlineUser ){
		this.offlineUser = offlineUser;
	}
	public boolean isOfflineUser(){
		return offlineUser;
	}
	public String getPersonName() {
		return personName;
	}
	public void setPersonName(String personName) {
		this.personName = personName;
	}
	public String getMobileExtras() {
		return mobileExtras;
	}
	/**
	 * Never returns null: any exception while parsing, such as one from malformed text, yields an
	 * empty JSONObject, so callers can't tell absent extras from bad ones and must treat missing
	 * keys as normal.
	 */
	public JSONObject getMobileExtrasJSON(){
		JSONObject json;
		try {
			json = new JSONObject( mobileExtras );
		}
		catch( Exception e ) {
			json = new JSONObject();
		}
		
		return json;
	}
	public void setMobileExtras(String mobileExtras) {
		this.mobileExtras = mobileExtras;
	}
}
