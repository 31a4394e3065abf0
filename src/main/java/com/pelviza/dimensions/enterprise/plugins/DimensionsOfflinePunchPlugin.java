/*
 * Cordova plugin that logs the requested offline-punch action and then answers every call with the
 * same JSON payload. The count in that payload goes up by one per call.
 */
package com.pelviza.dimensions.enterprise.plugins;

import com.pelviza.dimensions.enterprise.logging.WFDLog;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DimensionsOfflinePunchPlugin extends DimensionsBasePlugin {
	/**
	 * Static, so it is shared by all plugin instances. The first response carries count 1.
	 */
	static int count = 1;
	/**
	 * Starts true, so the first call succeeds and the next one errors.
	 */
	static boolean good = true;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		

		boolean didExecute = false;
		if (action.equals("submitPunch")) {
			WFDLog.i("About to submit a punch: [transfer=" + args.getString(0) + ", cancelDeduct=" + args.getBoolean(1) + "]");
			didExecute = true;

		}
		else if (action.equals("uploadPunches")) {
			WFDLog.i("About to upload offline punches for user: " + WFDLog.mask(args.getString(0)) );
			didExecute = true;
		}
		else if (action.equals("getPunches")) {
			WFDLog.i("About to get offline punches.");
			didExecute = true;
		}
		
		// Alternates between success and error callbacks on each call.
		JSONObject o = new JSONObject();
		o.put("result", "true");
		o.put("count",  count++);
		o.put("msg",  "Dude, sup?");
		if (good){
			callbackContext.success(o);
		}
		else{
			callbackContext.error(o);
		}
		good = !good;

		// True only for the three named actions, though the callback above is sent for any action.
		return didExecute;
	}
}
