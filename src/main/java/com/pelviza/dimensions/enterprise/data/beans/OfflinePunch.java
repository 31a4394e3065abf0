package com.pelviza.dimensions.enterprise.data.beans;

import com.pelviza.dimensions.enterprise.logging.WFDLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bean for a punch kept on the device, serialized into JSON by getPunchJSON or getPunchShortJSON.
 */
public class OfflinePunch{
	
	/**
	 * The PUNCH_TIME data member is used to hold the mPunchTimeMS value from this class.
	 * The PUNCH_VALID data member is used to hold the mVerified value from this class.
	 * Currently, if verified is set to true, this value is saved as 'yes'. If false, it
	 * is saved as 'no'.
	 * The PUNCH_BODY data member is used to hold the mPunchBody value from this class.
	 */
	private static final String PUNCH_TIME = "punchTime";
	private static final String PUNCH_VALID = "punchValid";
	private static final String PUNCH_BODY = "punchXferJson";
	
	private static final String LOG_PREFIX = "OfflinePunch::";
	
	/**
	 * Stays -1 until setId is called.
	 */
	private int mId = -1;
	private boolean mVerified = false;
	private long mPunchTimeMS = 0;
	private long mPunchUptimeMS = 0;
	private String mLocation = "";
	private String mTransfer = "";
	private boolean mMealOverride = false;
	private boolean mRebootSincePunch = false;
	private String mPunchBody = "";
	
	public void setId( int id ){
		mId = id;
	}
	public int getId(){
		return mId;
	}
	
	public void setVerified( boolean v ){
		mVerified = v;
	}
	public boolean getVerified(){
		return mVerified;
	}
	
	public void setPunchTimeMS( long timeMS ){
		mPunchTimeMS = timeMS;
	}
	public long getPunchTimeMS(){
		return mPunchTimeMS;
	}
	
	public void setPunchUptimeMS( long uptimeMS ){
		mPunchUptimeMS = uptimeMS;
	}
	public long getPunchUptimeMS(){
		return mPunchUptimeMS;
	}
	
	public void setLocation( String location ){
		mLocation = location;
	}
	public String getLocation(){
		return mLocation;
	}
	
	public void setTransfer( String transfer ){
		mTransfer = transfer;
	}
	public String getTransfer(){
		return mTransfer;
	}
	
	public void setMealOverride( boolean v ){
		mMealOverride = v;
	}
	public boolean getMealOverride(){
		return mMealOverride;
	}
	
	public boolean getRebootSincePunch(){
		return mRebootSincePunch;
	}
	public void setRebootSincePunch( boolean v ){
		mRebootSincePunch = v;
	}
	
	public void setPunchBody( String body ){
		mPunchBody = body;
	}
	public String getPunchBody(){
		return mPunchBody;
	}
	
	/**
	 * Method to build the JSON object that will be sent to the server.
	 * 
	 * @return   JSON object
	 */
	public JSONObject getPunchJSON(){
		JSONObject punchJSON = new JSONObject();
		String verifiedString = ( mVerified ? "yes" : "no" );
		try {
			// Milliseconds are sent as whole seconds, truncated, e.g. 1700000123456 ms becomes
			// 1700000123.
			punchJSON.put( PUNCH_TIME, mPunchTimeMS / 1000 );
			punchJSON.put( PUNCH_VALID, verifiedString );
			punchJSON.put( PUNCH_BODY, mPunchBody );
		}
		catch( JSONException e ){
			WFDLog.e( LOG_PREFIX+ e.getMessage(), e );
			// Any put failure yields an empty object, never a partial one; OfflinePunchList leaves
			// empty objects out of its arrays.
			punchJSON = new JSONObject();
		}
		
		return punchJSON; 
	}

	/**
	 * The verified flag picks the key: serverTimeAtPunchSec when true, deviceTimeAtPunchSec
	 * otherwise. The value is the same truncated seconds as in getPunchJSON.
	 */
	public JSONObject getPunchShortJSON(){
		JSONObject punchJSON = new JSONObject();
		try {
			if( mVerified ) {
				punchJSON.put("serverTimeAtPunchSec", mPunchTimeMS / 1000);
			}else{
				punchJSON.put("deviceTimeAtPunchSec", mPunchTimeMS / 1000);
			}
		}
		catch( JSONException e ){
			WFDLog.e( LOG_PREFIX+ e.getMessage(), e );
			punchJSON = new JSONObject();
		}

		return punchJSON;
	}
	
}
