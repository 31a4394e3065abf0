/*
 * Collects OfflinePunch objects in insertion order and turns them into JSON arrays, in full or
 * short form, by calling each punch's own JSON builder.
 */
package com.pelviza.dimensions.enterprise.data.beans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflinePunchList{

	private final List<OfflinePunch> mOfflinePunches = new ArrayList<OfflinePunch>();
	
	public void add( OfflinePunch offlinePunch ){
		mOfflinePunches.add( offlinePunch );
	}
	
	public JSONArray getPunchesJSON(){
		JSONArray jsonArray = new JSONArray();
		
		for( OfflinePunch offlinePunch : mOfflinePunches ){
			JSONObject json = offlinePunch.getPunchJSON();
			// A punch's builder returns an empty object when a JSONException occurs, so checking
			// the length leaves failed punches out of the array instead of adding empty entries.
			if( json.length() > 0 ){
				jsonArray.put( json );
			}
		}
		
		return jsonArray;
	}

	public JSONArray getPunchesShortJSON(){
		JSONArray jsonArray = new JSONArray();

		for( OfflinePunch offlinePunch : mOfflinePunches ){
			JSONObject json = offlinePunch.getPunchShortJSON();
			if( json.length() > 0 ){
				jsonArray.put( json );
			}
		}

		return jsonArray;
	}

	public String getPunchesString() {
		return getPunchesJSON().toString();
	}
	
	/**
	 * Returns the backing list itself, so a caller that changes it also changes what later JSON
	 * calls produce.
	 */
	public List<OfflinePunch> getPunches(){
		return mOfflinePunches;
	}
}
