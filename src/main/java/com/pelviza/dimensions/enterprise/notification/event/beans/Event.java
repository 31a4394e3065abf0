/*
 * Bean for a notification event: its mobile group, event name, role, category and list of
 * EventAction items. getEventJson builds the JSON form, nesting each action through
 * EventAction.getActionJSON, and toString returns that JSON as text.
 */
package com.pelviza.dimensions.enterprise.notification.event.beans;

import com.pelviza.dimensions.enterprise.logging.WFDLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {
	
	final private static String LOG_PREFIX = "Event::";
	
	private String mobileGroup;
	private String event;
	private String role;
	private String categoryName;
	private String categoryDisplayName;
	private List<EventAction> actions;

	public String getMobileGroup() {
		return mobileGroup;
	}

	public void setMobileGroup(String mobileGroup) {
		this.mobileGroup = mobileGroup;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getCategoryDisplayName() {
		return categoryDisplayName;
	}

	public void setCategoryDisplayName(String categoryDisplayName) {
		this.categoryDisplayName = categoryDisplayName;
	}

	public List<EventAction> getActions() {
		return actions;
	}

	public void setActions(List<EventAction> actions) {
		this.actions = actions;
	}
	
	/**
	 * Treats a null list and an empty list alike, so callers need not check for null.
	 */
	public boolean hasActions() {
		return actions != null && !actions.isEmpty();
	}

	public JSONObject getEventJson() {
		JSONObject temp = new JSONObject();
		JSONObject category = new JSONObject();
		JSONArray actionsJson = new JSONArray();
		try {
			// org.json removes a key whose value is null, so unset string fields are simply absent
			// from the output.
			temp.put("mobileGroup", this.mobileGroup);
			temp.put("event", this.event);
			temp.put("role", this.role);
			// The category object is written only when both the name and the display name are set.
			// Otherwise the key is left out.
			if (this.categoryName != null && this.categoryDisplayName != null) {
				category.put("name", this.categoryName);
				category.put("displayName", this.categoryDisplayName);
				temp.put("category", category);
			}
			if (this.actions != null) {
				for (EventAction action : this.actions) {
					actionsJson.put(action.getActionJSON());
				}
			}
			// The actions key is always written, as an empty array when the list is null or empty.
			temp.put("actions", actionsJson);		
		} catch (JSONException e) {
			WFDLog.e(LOG_PREFIX + e.getMessage(), e);
			// Any JSON error yields an empty object rather than a partly filled one.
			temp = new JSONObject();
		}
		return temp;
	}
		
	@Override
	public String toString() {
		return getEventJson().toString();
	}
	
}
