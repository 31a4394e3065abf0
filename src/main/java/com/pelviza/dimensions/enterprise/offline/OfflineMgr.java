package com.pelviza.dimensions.enterprise.offline;

import com.pelviza.dimensions.enterprise.data.DBMgr;
import com.pelviza.dimensions.enterprise.logging.WFDLog;
import com.pelviza.dimensions.enterprise.message.Listener;
import com.pelviza.dimensions.enterprise.message.Message;
import com.pelviza.dimensions.enterprise.message.RebootMessage;

import java.util.Arrays;
import java.util.List;

/**
 * Offline Manager
 * 
 * The offline manager generates timestamps for offline use.  Where possible it derives them from the server time recorded
 * at the last login adjusted by the device uptime delta since then, falling back to the device clock time otherwise.
 * 
 * The offline manager supports:
 * 1.  Timestamp assignment for offline punches.
 * 2.  Timestamp validation at submission of offline punches.
 * 3.  Handling of device reboot messages by setting the appropriate flags in the database, using the Database Manager (DBMgr).
 *
 */
public class OfflineMgr implements Listener {

	/**
	 * Created eagerly. The private constructor makes this the only instance.
	 */
	static OfflineMgr instance = new OfflineMgr();
	private String logPrefix = "OfflineMgr::";
	
	private OfflineMgr() {
	}
	
	public static OfflineMgr getInstance() {
		return instance;
	}
	
	
	/**
	 * Generates a Punch Timestamp based on the following criteria:
	 *  - If the device has rebooted since the last login, the device clock time is used.
	 *  - If the uptime delta since the last login is not positive, the device clock time is used.
	 *  - If the server time and device uptime at the last login are available, the server time at login plus the
	 *    uptime delta since login is used and the timestamp is verified.
	 *  - Otherwise the device clock time is used.
	 * 
	 * @param startTimeUptimeMillis device uptime at the punch
	 * @return Adjusted Offline time stamp in milliseconds.
	 */
	public OfflineTimestamp punchTimeVerification(long startTimeUptimeMillis) {
		
		// Get the device uptime and server time recorded at the last login.
		long deviceUptimeMSAtLastLogin = getDBMgr().getDeviceUptimeMSAtLastLogin();
		// A value of -1 marks a missing login reading; the server-time branch below tests for it.
		long serverTimeAtLastLoginMS = getDBMgr().getServerTimeMS();
		boolean reliableOfflineTimes = false;
		boolean hasRebootedSinceLastLogin = getDBMgr().getSessionServerRebootFlag();
		// Example: uptime at login 1,000,000 ms and at the punch 1,600,000 ms give a delta of
		// 600,000 ms. With server time T at login, the punch time is T + 600,000.
		long uptimeDeltaMS = startTimeUptimeMillis - deviceUptimeMSAtLastLogin;
		long punchTimeMS = 0L; 
		
		// If we've rebooted since we logged in, the uptime delta is not valid, so the device time is used.
		if(hasRebootedSinceLastLogin) { 
			WFDLog.i(logPrefix + "TimeStamp - using device time because of reboot since last login.");
			reliableOfflineTimes = false;
		}
		// If devices shows no uptime at all since last login, device clock time is used as punch time. This is susceptible to lying and so reliableOfflineTimes is false
		else if(uptimeDeltaMS <= 0) {
			WFDLog.i(logPrefix + "TimeStamp - using device time because device uptime not available.");
			reliableOfflineTimes = false;
		}
		else if(serverTimeAtLastLoginMS != -1 && deviceUptimeMSAtLastLogin!= -1) {
			WFDLog.i(logPrefix + "TimeStamp - using server time. " + uptimeDeltaMS / 1000 + " seconds since login.");
			reliableOfflineTimes = true;
		}
		else {
			WFDLog.i(logPrefix + "TimeStamp - using device time because logon times not available.");
			reliableOfflineTimes = false;
		}
		
		if(reliableOfflineTimes) {
			punchTimeMS = serverTimeAtLastLoginMS + uptimeDeltaMS;
		} else {
			// Device time is returned with the verified flag false, so callers can tell it apart
			// from server-derived time.
			punchTimeMS = getCurrentSystemTimeMS();		
		}
		
		return new OfflineTimestamp(punchTimeMS, reliableOfflineTimes);
	}
	
	/**
	 * Generates a Submission Timestamp for a punch submitted from offline storage, based on the following criteria:
	 *  - If the device was rebooted since the punch was created, the supplied clock time is used.
	 *  - If the server time is not available, the supplied clock time is used.
	 *  - If the uptime delta between punch and heartbeat is not positive, or not less than the server time, the supplied
	 *    clock time is used.
	 *  - Otherwise the server time minus the uptime delta is used and the timestamp is verified.
	 *  
	 * @param onlineHeartBeatServerTimeMS
	 * @param uptimeAtOnlineHeartBeat
	 * @param clockTimeMillis
	 * @param punchActivityUptimeMillis
	 * @param rebootSincePunch
	 * @return Adjusted Offline time stamp in milliseconds.
	 */
	public OfflineTimestamp submissionTimeVerification(long onlineHeartBeatServerTimeMS, long uptimeAtOnlineHeartBeat, long clockTimeMillis, long punchActivityUptimeMillis, boolean rebootSincePunch) {
		// Example: heartbeat server time 10,000,000 ms, uptime at heartbeat 5,000,000 ms, punch
		// uptime 4,400,000 ms. The delta is 600,000, and the result is 9,400,000.
		long uptimeDelta = uptimeAtOnlineHeartBeat - punchActivityUptimeMillis;
		long submissionTimeMS = 0L;
		boolean reliableServerTime = false;
		if(rebootSincePunch) {
			WFDLog.i(logPrefix + "TimeStamp - using device time because of reboot since last login.");
			reliableServerTime = false;
		}
		else if(onlineHeartBeatServerTimeMS <= 0) {
			WFDLog.i(logPrefix + "TimeStamp - using device time because server time is not available.");
			reliableServerTime = false;
		}
		else if(uptimeDelta <= 0) {
			WFDLog.i(logPrefix + "TimeStamp - using device time because device uptime at punch is greater than at submission.");
			reliableServerTime = false;
		}
		else if(onlineHeartBeatServerTimeMS <= uptimeDelta) {
			WFDLog.i(logPrefix + "TimeStamp - using device time because server time is less than difference between punch and submission.");
			reliableServerTime = false;
		}
		else
		{
			WFDLog.i(logPrefix + "TimeStamp - using server time. " + uptimeDelta / 1000 + " seconds before submission.");
			reliableServerTime = true;
		}
		
		if(reliableServerTime)
		{
			submissionTimeMS = onlineHeartBeatServerTimeMS - uptimeDelta;
		}
		else
		{
			submissionTimeMS = clockTimeMillis;
		}
		return new OfflineTimestamp(submissionTimeMS, reliableServerTime);
	}
	
	
	/**
	 * Handle Logon Events when device is online - namely this resets the session server reboot flag.
	 */
	public void handleOnlineLogon() {
		// Clearing the flag lets punchTimeVerification use server time again after the next punch.
		getDBMgr().resetSessionServerRebootFlag();
	}

	
	/**
	 * Returns the specific Message Types that this Listener should receive.
	 * 
	 * @return List with subclasses of {@link Message}
	 */
	@Override
	public List<Class<? extends Message>> getMessageTypes() {
		return Arrays.asList(RebootMessage.class);
	}

	
	/**
	 * Handles a device reboot by setting the reboot flag for all servers and for all existing punches in the database.
	 * @param message
	 */
	public void onMessage(RebootMessage message) {
		WFDLog.i(logPrefix + "Device reboot. Setting reboot flags.");
		WFDLog.d(logPrefix + "Setting reboot flag for servers.");
		getDBMgr().setDeviceRebootedFlagForAllServers();
		WFDLog.d(logPrefix + "Setting reboot flag for existing punches.");
		getDBMgr().setRebootSincePunchFlagForAllPunches();
	}

	
	/*
	 * Encapsulate DBMgr calls for testability.
	 */
	protected DBMgr getDBMgr() {
		return DBMgr.getInstance();
	}
	
	
	/*
	 * Encapsulates current system time calls.
	 */
	protected long getCurrentSystemTimeMS() {
		return System.currentTimeMillis();
	}
	
	
}
