/*
 * Sends each log call to Android's Log and, while tracing is on, also appends it AES-encrypted to
 * trace.txt in the app's files directory. startTrace creates a LogSupport from the passcode,
 * deletes the old file, sets an expiry one day ahead and writes a key-info banner before raising
 * the trace flag in the log cache. Each later message goes through trace, which checks the flag
 * with isTraceOn. isTraceOn rebuilds the encrypter from stored values when needed, and trace calls
 * stopTrace once the expiry has passed.
 */
package com.pelviza.dimensions.enterprise.logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.pelviza.dimensions.enterprise.data.DBMgr;
import com.pelviza.dimensions.enterprise.util.DateAndTimeFormatter;
import com.pelviza.dimensions.enterprise.util.WFDUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This Class is meant to be used as a centralized place for 
 * logging and tracing information.
 *
 */
public class WFDLogger implements ILogger {
	/**
	 * Static, so the numbering in getHdr is shared by every instance. startTrace resets it to 0 so
	 * the first traced line is 1.
	 */
	private final static AtomicInteger atomicCounter = new AtomicInteger(0); 

	private static final String TRACE_FILE_NAME = "trace.txt";

	private String logPrefix = "WFDLogger::";
	/**
	 * 1000*60*60*24 = 86,400,000 ms, which fits in int arithmetic before it is widened to long.
	 */
	private static final long ONE_DAY_MS = 1000 * 60 * 60 * 24;

	private DateAndTimeFormatter dateFormatter = new DateAndTimeFormatter();

	// To avoid re-entrant call within isTraceOn. Kept per thread, so only the thread that is
	// already inside isTraceOn is turned away.
	private ThreadLocal<AtomicBoolean> isTraceOnRunning = ThreadLocal.withInitial(AtomicBoolean::new);

	/**
	 * True while stopTrace runs. It makes isTraceExpired return false, so logging during shutdown
	 * does not start another stop, and a nested stopTrace on the same thread returns at once.
	 */
	protected boolean shuttingDownTrace = false;

	protected LogSupport encrypter;

	@Override
	public void startTrace(String passCode) {

		try {
			if (encrypter != null) {
				encrypter = null;
			}
			// new LogSupport(passCode) saves the passcode, salt and IV buffer through DBMgr, so a
			// later process can rebuild the key with the no-argument constructor.
			encrypter = getLogSupport(passCode);

			File traceFile = getTraceFile();
			if (traceFile.exists()) {
				traceFile.delete();
			}
			// Reset counter so that our trace starts with 1
			atomicCounter.set(0);

			long maxTraceTime = System.currentTimeMillis() + ONE_DAY_MS;
			// The expiry is stored as epoch milliseconds in text form, and isTraceExpired parses
			// it back.
			getLogCache().put(DBMgr.LOG_TRACING_EXPIRATION, Long.toString(maxTraceTime));

			String startTime = "Trace started at : " + dateFormatter.toISO8601UTC(System.currentTimeMillis(), false);

			String deviceDesc = "Device Info:\n" +
					WFDUtils.getDeviceDescription();

			String startMsg = "=========================================================\n" +
					startTime + "\n" +
					deviceDesc + "\n" +
					"App version: " +
					WFDUtils.getBuildConfigStringProp("VERSION_NAME") +
					"\n=========================================================\n\n";

			// This first write puts the Base64 salt and IV buffer lines ahead of the encrypted
			// banner and has no counter header. Later lines each hold one encrypted message.
			writeToTraceFile(startMsg, false, true);

			// The flag is set last, so an exception in any step above skips it.
			getLogCache().put(DBMgr.LOG_TRACING_FLAG, Boolean.toString(true));

		} catch (Exception e) {
			WFDLog.e(logPrefix + "Issue starting trace logging", e);
		}
	}

	@Override
	synchronized public void stopTrace() {
		try {
			// synchronized is reentrant, so a nested call on the same thread gets here and
			// returns.
			if (shuttingDownTrace) {
				return;
			}
			shuttingDownTrace = true;
			// Removing the flag first makes isTraceOn false for anything logged during the rest of
			// shutdown. The trace file and encrypter are left in place.
			getLogCache().remove(DBMgr.LOG_TRACING_FLAG);
			if (encrypter != null) {
				encrypter.cleanPassCodeSaltIVBuffer();
			}

			getLogCache().remove(DBMgr.LOG_TRACING_EXPIRATION);

		} finally {
			shuttingDownTrace = false;
		}
	}

	@Override
	public String getTraceFilePath() {
		return getTraceFile().getAbsolutePath();
	}
 
	
	@Override
	public boolean isTraceOn() {
		boolean returnVal = false;
		// initLogSupport logs through WFDLog, which calls trace and so isTraceOn again. On the
		// same thread that nested call finds the guard set and returns false, so such messages go
		// only to Log.
		if (isTraceOnRunning.get().compareAndSet(false, true)) {

			try {
				boolean on = Boolean.parseBoolean(getLogCache().get(DBMgr.LOG_TRACING_FLAG));

				// The flag can be on with no encrypter, as in a new process after startTrace, so
				// the key is rebuilt from stored values. A failed rebuild reports false.
				if (on && encrypter == null) {
					on = initLogSupport();
				}
				returnVal = on;

			} catch (Exception e) {
				WFDLog.e(logPrefix + "Issue determining if log trace is on", e);
			} finally {
				isTraceOnRunning.get().set(false);
			}
		}

		return returnVal;
	}

	@Override
	/*
	 * Masks a string value, ie "John Doe" becomes "Joh***Doe"
	 */
	public String mask(String str) {
		if (str != null) {
			// Debuggable builds and unit tests get the text back unchanged.
			if (!this.isDebuggable()) {
				if (str.length() > 6) {
					// Longer than 6: "abcdefgh" becomes "abc***fgh".
					str = str.substring(0, 3) + "***" + str.substring(str.length() - 3);
				} else if (str.length() > 3) {
					// 4 to 6 characters: "abcde" becomes "abc***".
					str = str.substring(0, 3) + "***";
				} else {
					// 3 or fewer: "ab" becomes "ab***" and "" becomes "***".
					str = str + "***";
				}
			}
		} else {
			str = "";
		}
		return str;
	}

	@Override
	public boolean doesTraceFileExist() {
		boolean exist = false;
		File file = getTraceFile();
		if (file.exists()){
			exist = true;
		}
		return exist;
	}

	@Override
	public void v(String tag, String msg) {
		Log.v(tag, msg);
		trace(msg);
	}


	@Override
	public void i(String tag, String msg) {
		Log.i(tag, msg);
		trace(msg);
	}

	@Override
	public void d(String tag, String msg) {
		Log.d(tag, msg);
		trace(msg);
	}

	@Override
	public void w(String tag, String msg) {
		Log.w(tag, msg);
		trace(msg);
	}


	@Override
	public void e(String tag, String msg) {
		Log.e(tag, msg);

		trace(msg);
	}

	@Override
	public void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
		trace(msg);
	}


	@Override
	public void wtf(String tag, String msg) {
		Log.wtf(tag, msg);
		trace(msg);
	}

	/**
	 * To implement trace capabilities for logging
	 *
	 * @param msg
	 */
	private void trace(String msg) {
		// When the trace has expired, one final notice is written and tracing stops; the message
		// that triggered this is not written.
		if (isTraceOn()) {
			if (isTraceExpired()) {
				writeToTraceFile("Max trace time exceeded.  Tracing is now disabled.");
				stopTrace();
				return;
			}
			writeToTraceFile(msg);
		}
	}


	protected boolean isDebuggable() {
		if (WFDUtils.isUnitTest()){
			return true; // prevents the need to mock getContext() and stuff
		}
		else {
			return ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}
	}

	protected void writeToTraceFile(String msg, boolean includeHdr, boolean includeKeyInfo) {

		File traceFile = getTraceFile();

		// FileWriter opens in append mode, and try-with-resources closes the file after each
		// message.
		try (PrintWriter pw = new PrintWriter(
				new BufferedWriter(new FileWriter(traceFile, true)))) {
            String hdr = (includeHdr) ? getHdr() : "";
			if(includeKeyInfo) {
				// encrypter is null before startTrace or after a failed rebuild, and the resulting
				// exception is caught below like any write failure.
				pw.println(LogSupport.toBase64(encrypter.getSalt()));
				pw.println(LogSupport.toBase64(encrypter.getIvBuffer()));
			}
			pw.println(encrypter.encrypt(hdr + msg));
			pw.flush();
		} catch (Exception e) {
			// Using printStackTrace instead of WFDLog means a failing write does not call trace
			// again.
			e.printStackTrace();
		}
	}

	private void writeToTraceFile(String msg){
		writeToTraceFile(msg, true, false);
	}

	protected String getHdr(){
        // incrementAndGet keeps numbers unique across threads. Padding with underscores to 5
        // characters turns 42 into "___42", while 123456 stays as it is.
        StringBuilder counter = new StringBuilder(Integer.toString(atomicCounter.incrementAndGet()));
        // Pad the counter to a fixed length
        while(counter.length() < 5){
            counter.insert(0, "_");
        }

        // UTC time
        String currentTime = dateFormatter.toISO8601UTC(System.currentTimeMillis(), false);
        return  "[WFDMobile " + counter + " " + currentTime +"] ";
	}


	/**
	 * @return Context of current application
	 */
	protected Context getContext() {
		return WFDUtils.getInstance().getAppContext();
	}


	protected File getTraceFile() {
		return new File(getContext().getFilesDir(), TRACE_FILE_NAME);
	}

	protected boolean initLogSupport() {

		boolean success = true;

		// An existing encrypter is kept and counts as success.
		if (encrypter != null) {
			success = true;
		} else {
			try
			{
				encrypter = getLogSupport();
			}
			catch (Exception e)
			{
				WFDLog.d(logPrefix + "Trace flag disabled in code");
				// Removing the flag stops later isTraceOn calls from retrying a failing rebuild on
				// every message.
				getLogCache().remove(DBMgr.LOG_TRACING_FLAG);
				 success = false;
				 WFDLog.e(logPrefix + "Error initializing log tracing", e);
			} 
		}

		return success;

	}

	protected ILogCache getLogCache()
	{
		return LogFactory.getLogCache();
	}

	protected boolean isTraceExpired() {
		long currTime = System.currentTimeMillis();
		long maxTraceTime = -1l;
		try {
			// A missing or non-numeric value becomes -1 and counts as expired, because
			// Long.parseLong(null) also throws NumberFormatException.
			maxTraceTime = Long.parseLong(getLogCache().get(DBMgr.LOG_TRACING_EXPIRATION));
		} catch (NumberFormatException nfe) {
			maxTraceTime = -1;
		}

		// The test is >=, so an expiry of 1,000 checked at time 1,000 counts as expired.
		return (currTime >= maxTraceTime && !shuttingDownTrace);
	}

	protected LogSupport getLogSupport(String password) throws Exception {
		return new LogSupport(password);
	}

	protected LogSupport getLogSupport() throws Exception {
		return new LogSupport();
	}

	@Override
	public String hideUserNamesByPatterns(String pattern, String jsonString) {
		try {
			// The lookbehind matches the value after pattern":" up to the next quote. With pattern
			// userName, {"userName":"abcdefgh"} matches abcdefgh, which becomes abc***fgh. pattern
			// is inserted as regex text.
			Pattern p = Pattern.compile("(?<=" + pattern + "\":\")[^\"]+");
			Matcher m = p.matcher(jsonString);
			while (m.find()) {
				// The replace is literal across the whole string, so every occurrence of the value
				// is masked, even outside this key.
				String replace = m.group();
				// Literal replacement, the matched value is not a regex
				jsonString = jsonString.replace(replace, mask(replace));
			}
		} catch (Exception ex) {
			WFDLog.e(logPrefix + "There was an exception when trying to hide usernames: "+ ex);
			// On any failure, such as an invalid pattern, the whole string is masked instead.
			jsonString = WFDLog.mask(jsonString);
		}
		return jsonString;
	}
}
