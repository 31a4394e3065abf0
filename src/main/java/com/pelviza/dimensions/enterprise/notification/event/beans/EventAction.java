/*
 * Bean for one action on a notification event, holding a name, display name, URL and navigation
 * URL. getActionJSON turns it into the JSON object that Event.getEventJson places in its actions
 * array.
 */
package com.pelviza.dimensions.enterprise.notification.event.beans;

import com.pelviza.dimensions.enterprise.logging.WFDLog;

import org.json.JSONException;
import org.json.JSONObject;

public class EventAction {

	final private static String LOG_PREFIX = "EventAction::";
	
	private String name;
	private String displayName;
	private String url;
	private String wfdNavigationUrl;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getWfdNavigationUrl() {
		return wfdNavigationUrl;
	}

	public void setWfdNavigationUrl(String wfdNavigationUrl) {
		this.wfdNavigationUrl = wfdNavigationUrl;
	}
	
	public JSONObject getActionJSON() {
		JSONObject temp = new JSONObject();
		try {
			// org.json drops null values on put, so only the fields that are set appear in the
			// output.
			temp.put("name", this.name);
			temp.put("displayName", this.displayName);
			temp.put("url", this.url);
			temp.put("wfdNavigationUrl", this.wfdNavigationUrl);
		} catch (JSONException e) {
			WFDLog.e(LOG_PREFIX + e.getMessage(), e);
			// On a JSON error an empty object is returned, never a partial one.
			temp = new JSONObject();
		}
		return temp;
	}
}
