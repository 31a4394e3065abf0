/*
 * Acts as a process-wide singleton that does one-time startup for whichever Android component runs
 * first, and then offers shared helpers. initialize stores the application context and then runs
 * its steps in a fixed order: it marks the run as not a unit test, loads the SQLCipher libraries,
 * subscribes OfflineMgr to the Publisher, logs build details, publishes an AppLaunchMessage,
 * stores the device check result in DBMgr, empties the temp directory, may register a logout
 * receiver, and configures WorkManager. Most other methods rely on the static appContext, so
 * initialize or setContext must run first. Build details are read by reflection from a BuildConfig
 * class, and the protected factory methods return collaborators that subclasses can replace.
 */
package com.pelviza.dimensions.enterprise.util;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.DelegatingWorkerFactory;
import androidx.work.WorkManager;

import com.pelviza.dimensions.enterprise.app.Installation;
import com.pelviza.dimensions.enterprise.app.InstallationFileException;
import com.pelviza.dimensions.enterprise.broadcastreceiver.LogoutReceiver;
import com.pelviza.dimensions.enterprise.data.DBMgr;
import com.pelviza.dimensions.enterprise.emm.EMMConstants;
import com.pelviza.dimensions.enterprise.logging.WFDLog;
import com.pelviza.dimensions.enterprise.message.AppLaunchMessage;
import com.pelviza.dimensions.enterprise.message.Listener;
import com.pelviza.dimensions.enterprise.message.Message;
import com.pelviza.dimensions.enterprise.message.Publisher;
import com.pelviza.dimensions.enterprise.notification.LocalNotificationUtils;
import com.pelviza.dimensions.enterprise.notification.NotificationActionMgr;
import com.pelviza.dimensions.enterprise.notification.event.configuration.provider.PushEventConfiguration;
import com.pelviza.dimensions.enterprise.offline.OfflineMgr;
import com.pelviza.dimensions.enterprise.offline.punch.OfflinePunchService;
import com.pelviza.dimensions.enterprise.offline.punch.OfflinePunchServiceImpl;
import com.pelviza.dimensions.enterprise.offline.punch.upload.OfflinePunchUploadWorkerFactory;
import com.pelviza.dimensions.enterprise.session.SessionFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

import javax.annotation.Nullable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class WFDUtils {
	private final static WFDUtils instance = new WFDUtils();
	/**
	 * Built once when the class loads, so the locale and OS values are captured at that moment and
	 * later locale changes do not show up in getDeviceDescription.
	 */
	private final static String DEVICE_DESCRIPTION = buildDeviceDescription();
	private static final String UNIT_TEST = "wfd.unit.test";
	private final static String TMP_DIR_NAME = "KronosMobileTemp";

	public static final String LOGTAG = "UKGDimensions";
	public static final String LOG_PREFIX = "WFDUtils::";
	public static final String IS_WFD_APP = "is.wfd.app";
	/**
	 * Static and shared by all instances. It stays null until setContext or initialize runs, and a
	 * non-null value is what makes initialize skip its setup on later calls.
	 */
	private static Context appContext;
	private final Publisher publisher;
	/**
	 * Holds the registered receiver, or null when none is registered; setupLogoutReceiver uses it
	 * to choose between a fresh registration and a re-registration.
	 */
	private LogoutReceiver mLogoutReceiver;
	private PushNotificationUtils pushNotificationUtils;
	private PushEventConfiguration pushEventConfiguration;
	private NotificationActionMgr notificationActionMgr;

	/**
	 * Each instance gets its own Publisher, so listeners added through one instance receive only
	 * messages broadcast through that same instance; getInstance returns the shared one.
	 */
	public WFDUtils() {
		publisher = new Publisher();
		pushNotificationUtils = new PushNotificationUtils();
		pushEventConfiguration = new PushEventConfiguration();
		notificationActionMgr = new NotificationActionMgr();
	}

	public static WFDUtils getInstance() {
		return instance;
	}

	public static void setContext(final Context context) {
		appContext = context;
	}

	/**
	 * Throws rather than returning null, so callers such as createTempFile and getBuildConfig fail
	 * at once when no component has set the context yet.
	 */
	public Context getAppContext() {
		if (appContext == null) {
			WFDLog.e("App context is null. WFDUtils.getAppContext() cannot be called until the " +
					"context is set. Setting context is the responsibility of the application entry-point " +
					"component (plugin, activity, service, broadcast receiver.");
			throw new IllegalStateException("App Context is Null");
		}
		return appContext;
	}

	/**
	 * This method should be called by all class/component entry points (plugins, activities, services,
	 * etc) to ensure context-dependent resources are setup properly. Do NOT add code to this method
	 * that does not check for previous initialization.
	 */
	public synchronized void initialize(final Context context) {
		// The null check makes this run once per process: the first caller's application context
		// is stored and later calls return immediately. If setContext was already called with a
		// non-null context, none of these steps run.
		if (appContext == null) {
			setContext(context.getApplicationContext());
			// Must come before the database load and the startup log: while the property is not
			// "false", isUnitTest returns true, which hides load errors and makes getBuildConfig
			// look for TestBuildConfig.
			setUnitTestFlag();
			initializeDatabase();
			// Registering OfflineMgr here, before announceAppStart, lets it receive the
			// AppLaunchMessage published two steps later.
			addListeners();
			logStartupInfo();
			announceAppStart();
			rootedOrEmulatorCheck();
			deleteAllTempFiles();
			// Boolean.getBoolean is true only when the system property equals "true", ignoring
			// case. Unset means the logout receiver is set up. WorkManager is set up either way,
			// since the offline punch upload it runs is scheduled only in the WFD app.
			if (!isWFDimensionsApp()) {
				setupLogoutReceiver();
			}
			initializeWorkManager();
		}
	}

	public boolean isWFDimensionsApp() {
		return Boolean.getBoolean(IS_WFD_APP);
	}

	/**
	 * Derives one boolean from the build type and the device checks and stores it as the text
	 * "true" or "false" under a global property.
	 */
	protected final void rootedOrEmulatorCheck() {
		EmulatorDetector emulatorDetector = getEmulatorDetector();
		RootedDeviceDetector rootedDeviceDetector = getRootedDeviceDetector();
		boolean isReleaseBuild = isReleaseBuild();
		boolean isWDUS;
		if (isTheCommunityBuild()){
			isWDUS = false;
		} else if (isReleaseBuild && emulatorDetector.isEmulator() || rootedDeviceDetector.isDeviceRooted()){
			isWDUS = true;
		} else {
			isWDUS = false;
		}

		String wdus = getResourceUtils().getStringResource(appContext, "wd_us", "wd_us");
		// The resource string and the boolean are concatenated with no separator.
		WFDLog.d(LOG_PREFIX + wdus + isWDUS);
		getDBMgr().setGlobalProperty("IS_DEFUNCT_ORG_TRANSFER", Boolean.toString(isWDUS));
	}

	protected EmulatorDetector getEmulatorDetector() {
		return new EmulatorDetector(appContext, this);
	}

	protected RootedDeviceDetector getRootedDeviceDetector() {
		return new RootedDeviceDetector(appContext, this);
	}

	protected boolean isReleaseBuild() {
		String buildType = getBuildConfigStringProp("BUILD_TYPE");
		Boolean isAutomationBuild = getBuildConfigBooleanProp("IS_AUTOMATION_BUILD");

		// Missing properties fall back to "" and false, so a BuildConfig without these fields
		// counts as not release, and unboxing isAutomationBuild cannot hit a null.
		return buildType.equals("release") && !isAutomationBuild;
	}

	protected boolean isTheCommunityBuild() {
		String buildType = getBuildConfigStringProp("BUILD_TYPE");
		Boolean isAutomationBuild = getBuildConfigBooleanProp("IS_AUTOMATION_BUILD");

        return buildType.equals("community") && !isAutomationBuild;
	}

	protected DBMgr getDBMgr() {
		return DBMgr.getInstance();
	}

	protected OfflineMgr getOfflineMgr() {
		return OfflineMgr.getInstance();
	}

	protected DateAndTimeFormatter getDateAndTimeFormatter() {
		return new DateAndTimeFormatter();
	}

	protected OfflinePunchService getOfflinePunchService() {
		return new OfflinePunchServiceImpl(getDBMgr(), getOfflineMgr(), getDateAndTimeFormatter());
	}

	protected SessionFactory getPrivateSessionFactory() {
		return SessionFactory.Companion.getPrivate();
	}

	/**
	 * Carries both wall-clock time, which can jump if the device clock changes, and time elapsed
	 * since boot, which only increases.
	 */
	private void announceAppStart() {
		broadcastMessage(new AppLaunchMessage(
				System.currentTimeMillis(),
				SystemClock.elapsedRealtime()));
	}

	private void addListeners() {
		publisher.addListener(OfflineMgr.getInstance());
	}

	public void addListener(final Listener listener) {
		publisher.addListener(listener);
	}

	public void removeListener(final Listener listener) {
		publisher.removeListener(listener);
	}

	/**
	 * isUnitTest treats every value other than "false", including an unset property, as a unit
	 * test, so this marks a real run; unsetUnitTestFlag returns to test mode.
	 */
	public void setUnitTestFlag() {
		System.setProperty(UNIT_TEST, "false");
	}

	public void unsetUnitTestFlag() {
		System.clearProperty(UNIT_TEST);
	}

	/**
	 * Initializes the SQLCipher library used by the database.
	 */
	public static void initializeDatabase() {
		try {
			// Catches every exception, so a failed native library load is logged and initialize
			// still goes on to its later steps.
			SQLiteDatabase.loadLibs(WFDUtils.appContext);
		} catch (Exception e) {
			if (!WFDUtils.isUnitTest()) {
				// we got an exception trying to load the SQL Lite driver, for any method of loading
				// it. Log an error since our app isn't likely to run
				WFDLog.e(WFDUtils.LOG_PREFIX + "Failed to initialize database.", e);
			}
		}
	}

	/**
	 * Outputs static information about this application that is useful on startup.
	 */
	protected void logStartupInfo() {
		String appUUID;
		try {
			appUUID = Installation.getId(appContext);
		} catch (InstallationFileException ife) {
			WFDLog.e(LOG_PREFIX + "There was an error reading the UUID", ife);
			// Falls back to an empty UUID so the startup log is still written.
			appUUID = "";
		}

		WFDLog.i("UKG Dimensions is starting up:\n"
			+ "===========================================\n"
			+ "App UUID: " + appUUID + "\n"
			+ "\n"
			+ "App Flavor: " + getBuildConfigStringProp("FLAVOR") + "\n"
			+ "App Version Name: " + getBuildConfigStringProp("VERSION_NAME") + "\n"
			+ "App version Code: " + getBuildConfigIntegerProp("VERSION_CODE") + "\n"
			+ "Application ID: " + getBuildConfigStringProp("APPLICATION_ID") + "\n"
			+ "Build Type: " + getBuildConfigStringProp("BUILD_TYPE") + "\n"
			+ "===========================================");
	}

	/**
	 * Sends message to all subscribed listeners.
	 */
	public <M extends Message> void broadcastMessage(final M message) {
		publisher.publish(message);
	}

	/**
	 * Returns the user agent string from the "http_user_agent" string resource,
	 * or "wfdMobileApp" if the resource is not available.
	 */
	public String getUserAgentString() {
		return getResourceUtils().getStringResource(appContext, "http_user_agent", "wfdMobileApp");
	}

	public static boolean isUnitTest() {
		// Unset gives true, "false" gives false, and "FALSE" gives true, because equals is
		// case-sensitive.
		return !"false".equals(System.getProperty(WFDUtils.UNIT_TEST));
	}

	/***
	 * This method is not to be confused with getUserAgentString() which returns a slightly different string.
	 * <p/>
	 * Returns a JSON representation of device manufacturer and model and os
	 */
	public static String getDeviceDescription() {
		return DEVICE_DESCRIPTION;
	}

	public static String buildDeviceDescription() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		String osApiLevel = Integer.toString(Build.VERSION.SDK_INT);
		String osVersion = Build.VERSION.RELEASE;
		String osCodeName = getSDKCodeName();

		return WFDUtils.toJSON(manufacturer, model, osApiLevel, osVersion, osCodeName);
	}

	/**
	 * Scans every public field of Build.VERSION_CODES and keeps the name of the last field whose
	 * int value equals the running SDK level. If none match, the result is empty.
	 */
	private static String getSDKCodeName() {
		String codeName = "";
		Field[] fields = Build.VERSION_CODES.class.getFields();
		for (Field field : fields) {
			String fieldName = field.getName();
			int fieldValue = -1;

			try {
				// For a static field the instance argument is ignored. A field that cannot be read
				// as an int throws and keeps -1, which never equals a real SDK level.
				fieldValue = field.getInt(new Object());
			} catch (Exception ex) {
			}

			if (fieldValue == Build.VERSION.SDK_INT) {
				codeName = fieldName;
			}
		}
		return codeName;
	}

	/***
	 * Returns JSON string from the given data
	 */
	public static String toJSON(String manufacturer, String model, String osApiLevel, String osVersion, String codeName) {
		// On a JSONException the stack trace is printed and the keys already added are still
		// returned as a partial object.
		JSONObject deviceJSON = new JSONObject();
		try {
			deviceJSON.put("device", "android");
			deviceJSON.put("manufacturer", manufacturer);
			deviceJSON.put("model", model);
			JSONObject os = new JSONObject();
			os.put("osApiLevel", osApiLevel);
			os.put("osVersion", osVersion);
			os.put("osCodeName", codeName);
			deviceJSON.put("os", os);
			deviceJSON.put("locale", Locale.getDefault().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return deviceJSON.toString();
	}

	/**
	 * @param fileName, you can assign a fileName with an extension
	 */
	public static File createTempFile(String fileName) {
		// A null name produces a generated one, e.g. 1234 ms gives "km_1234.tmp". Only the path is
		// returned: an existing file at that path is deleted, but no new file is created.
		String timeStamp = (fileName == null) ? "km_" + System.currentTimeMillis() + ".tmp" : fileName;
		String filePath = WFDUtils.getTempDirPath(WFDUtils.getInstance().getAppContext()).getAbsolutePath() + "/" + timeStamp;
		File file = new File(filePath);
		if (file.exists()) {
			if (!file.delete()) {
				WFDLog.e(LOG_PREFIX + "Temp file already exists and was not able to be deleted");
			}
		}
		return file;
	}

	/**
	 * Returns the temp directory.
	 */
	private static File getTempDirPath(Context context) {
		File tempFileDir;
		// getExternalFilesDir returns null when external storage is unavailable, so internal
		// storage is used instead.
		File tempFileDirPath = context.getExternalFilesDir(null);
		if (tempFileDirPath == null) {
			tempFileDir = context.getFilesDir();
		} else {
			tempFileDir = tempFileDirPath;
		}
		tempFileDir = new File(tempFileDir + File.separator + TMP_DIR_NAME);
		// mkdir creates only the last directory and relies on the base directory existing. On
		// failure the path is still returned, so writes to it fail later in the caller.
		if (!tempFileDir.exists() && !tempFileDir.mkdir()) {
			WFDLog.e(LOG_PREFIX + "Was not able to make the temp file directory");
		}
		return tempFileDir;
	}

	/*Deletes all the temp file and directory tree before the application starts*/
	private void deleteAllTempFiles() {
		// Runs during the first initialize, so files left by an earlier process are removed while
		// the temp directory itself is kept.
		purgeDirectory(WFDUtils.getTempDirPath(WFDUtils.getInstance().getAppContext()));
	}

	/**
	 * Deletes depth-first: each subdirectory is emptied before its own delete call, because
	 * File.delete fails on a non-empty directory. The directory passed in is emptied but not
	 * deleted, and failed deletes are ignored.
	 */
	private void purgeDirectory(File dir) {
		try {
			if (dir != null && dir.exists()) {
				File[] files = dir.listFiles();
				if (files != null) { // null if not a directory or on an I/O error
					for (File file : files) {
						if (file.isDirectory()) {
							purgeDirectory(file);
						}
						file.delete();
					}
				}
			}
		} catch (Exception e) {
			WFDLog.e(LOG_PREFIX + "Exception purging directory: " + dir.getAbsolutePath(), e);
		}
	}

	protected LocalNotificationUtils getLocalNotificationUtils() { return new LocalNotificationUtils(); }

	/**
	 * With no receiver, it registers one only when the saved action is non-empty. With a receiver,
	 * it unregisters and re-registers only when isNewIntentAction reports a change. In that case
	 * an empty new action removes the old receiver and leaves none.
	 */
	protected void setupLogoutReceiver() {
		WFDLog.i(LOG_PREFIX + "Registering logout receiver");
		String emmLogoutIntentAction = getEMMConfiguredIntentAction();
		IntentFilter intentFilter = generateIntentFilterForLogoutReceiver(emmLogoutIntentAction);
		if (mLogoutReceiver == null) {
			WFDLog.d(LOG_PREFIX + "No existing receiver, making a new one");
			if (intentFilter.countActions() > 0) {
				WFDLog.d(LOG_PREFIX + "At least one intent action found, registering new logout receiver");
				registerLogoutReceiver(emmLogoutIntentAction, intentFilter);
			} else {
				WFDLog.d(LOG_PREFIX + "No intent action found, not registering a logout receiver");
			}
		} else {
			WFDLog.d(LOG_PREFIX + "Existing receiver, checking if it should be registered");
			if (mLogoutReceiver.isNewIntentAction(emmLogoutIntentAction)) {
				WFDLog.d(LOG_PREFIX + "Saved EMM intent action is different from what the " +
						"receiver looks for, unregistering");
				unregisterLogoutReceiver();
				if (intentFilter.countActions() > 0) {
					WFDLog.d(LOG_PREFIX + "At least one intent action found, registering new logout receiver");
					registerLogoutReceiver(emmLogoutIntentAction, intentFilter);
				} else {
					WFDLog.d(LOG_PREFIX + "No intent action found, not registering a logout receiver");
				}
			}
		}
	}

	protected IntentFilter generateIntentFilterForLogoutReceiver(String emmLogoutIntentAction) {
		IntentFilter intentFilter = getNewIntentFilter();
		// An empty action leaves the filter with zero actions, which setupLogoutReceiver reads as
		// a reason not to register.
		if (!emmLogoutIntentAction.isEmpty()) {
			intentFilter.addAction(emmLogoutIntentAction);
		}
		return intentFilter;
	}

	protected IntentFilter getNewIntentFilter() {
		return new IntentFilter();
	}

	/**
	 * Returns "" when no EMM config is stored, when the JSON fails to parse, or when the logout
	 * key is absent, so callers need only an isEmpty check.
	 */
	protected String getEMMConfiguredIntentAction() {
		String emmConfigString = getDBMgr().getGlobalProperty(EMMConstants.Companion.getEMM_CONFIG());
		String emmLogoutIntentAction = "";
		if (!emmConfigString.isEmpty()) {
			WFDLog.i(LOG_PREFIX + "Saved EMM configuration data found, attempting to parse logout intent action");
			try {
				JSONObject jsonObject = new JSONObject(emmConfigString);
				if (jsonObject.has(EMMConstants.Companion.getEMM_APP_INTENT_LOGOUT())) {
					emmLogoutIntentAction = jsonObject.getString(EMMConstants.Companion.getEMM_APP_INTENT_LOGOUT());
				}
			} catch (Exception e) {
				WFDLog.e(LOG_PREFIX + "Error getting app logout intent value from EMMConfig", e);
			}
		} else {
			WFDLog.i(LOG_PREFIX + "No saved EMM configuration data");
		}
		return emmLogoutIntentAction;
	}

	private void registerLogoutReceiver(String emmLogoutIntentAction, IntentFilter intentFilter) {
		mLogoutReceiver = new LogoutReceiver(emmLogoutIntentAction);
		// Registered on the application context, so it does not depend on any activity and must be
		// unregistered through that same context.
		appContext.registerReceiver(mLogoutReceiver, intentFilter);
	}

	private void unregisterLogoutReceiver() {
		appContext.unregisterReceiver(mLogoutReceiver);
		// Cleared after unregistering, so setupLogoutReceiver's null check then sees no receiver.
		mLogoutReceiver = null;
	}

	/**
	 * The DelegatingWorkerFactory passes DBMgr, the notification helper, the punch service and the
	 * private session factory to the offline punch upload worker factory, so WorkManager can build
	 * that worker with them.
	 */
	protected void initializeWorkManager() {
		// Delegating worker factories allow us to pass in dependencies to our workers
		DelegatingWorkerFactory delegatingWorkerFactory = new DelegatingWorkerFactory();
		//Add all the work factory classes here
		delegatingWorkerFactory.addFactory(new OfflinePunchUploadWorkerFactory(getDBMgr(),
				getLocalNotificationUtils(), getOfflinePunchService(), getPrivateSessionFactory()));

		// Create the configuration object for the workmanager
		Configuration configuration = new Configuration.Builder()
				.setMinimumLoggingLevel(Log.VERBOSE)
				.setWorkerFactory(delegatingWorkerFactory)
				.build();
		// WorkManager.initialize throws IllegalStateException when WorkManager is already
		// initialized in the process. That case is logged and not rethrown.
		try {
			// Initializes the shared WorkManager instance for this process
			WorkManager.initialize(appContext, configuration);
		} catch (IllegalStateException e) {
			WFDLog.e(LOG_PREFIX + "Error initialing the WorkManager, may already be initialized",
					e);
		} catch (Exception e) {
			WFDLog.e(LOG_PREFIX + "Error initializing the WorkManager, offline punch auto upload " +
					"and/or the EMM logout receiver may not work properly", e);
		}
	}

	/**
	 * Reads a static field of the BuildConfig class by name. Any failure, such as a missing class
	 * or field, or a value that type.cast rejects with ClassCastException, is logged and becomes
	 * null.
	 */
	@Nullable
	private static <T> T getBuildConfigProp(String name, Class<T> type) {
		try {
			Class<?> buildConfig = getBuildConfig();
			Field field = buildConfig.getDeclaredField(name);
			return type.cast(field.get(null));
		} catch (Exception e) {
			WFDLog.e("Error reading build config.", e);
			return null;
		}
	}

	/**
	 * The three typed readers replace null with "", false and -1 respectively, so a missing
	 * VERSION_CODE appears as -1 in the startup log.
	 */
	public static String getBuildConfigStringProp(String name) {
		String result = getBuildConfigProp(name, String.class);
		return (result != null ? result : "");
	}

	public static Boolean getBuildConfigBooleanProp(String name) {
		Boolean result = getBuildConfigProp(name, Boolean.class);
		return ((result != null) ? result : false);
	}

	public static Integer getBuildConfigIntegerProp(String name) {
		Integer result = getBuildConfigProp(name, Integer.class);
		return ((result != null) ? result : -1);
	}

	private static Class<?> getBuildConfig() throws ClassNotFoundException, IllegalStateException {
		// This branch is taken before initialize calls setUnitTestFlag, because isUnitTest is true
		// while the property is unset.
		if (isUnitTest()) {
			// For unit tests, a manually added TestBuildConfig class is used instead of the
			// generated BuildConfig.
			return Class.forName("com.pelviza.dimensions.enterprise.TestBuildConfig");
		}
		// Uses the runtime package name rather than this class's package, so the installed
		// application's BuildConfig is looked up. It throws IllegalStateException if no context is
		// set.
		String packageName = WFDUtils.getInstance().getAppContext().getPackageName();
		String buildConfigName = packageName + ".BuildConfig";
		// Maps a "com.adp." prefix to "com.pelviza.", e.g. package "com.adp.app" loads
		// "com.pelviza.app.BuildConfig".
		String wfdRootApplication = buildConfigName.replace("com.adp.", "com.pelviza.");

		return Class.forName(wfdRootApplication);
	}
	/*Sets the push notification object*/
	public void setPushNotificationUtils(PushNotificationUtils pushNotificationUtils) {
		// Replacing the helper on the shared instance changes what every later getter call
		// returns.
		this.pushNotificationUtils = pushNotificationUtils;
	}

	/*Returns the push notification object*/
	public PushNotificationUtils getPushNotificationUtils() {
		return this.pushNotificationUtils;
	}

	/*Sets the push notification  event configuration*/
	public void setPushEventConfiguration(PushEventConfiguration pushEventConfiguration) {
		this.pushEventConfiguration = pushEventConfiguration;
	}

	/*Returns the push notification event configuration*/
	public PushEventConfiguration getPushEventConfiguration() {
		return this.pushEventConfiguration;
	}

	/*Sets the notification action manager*/
	public void setNotificationActionMgr(NotificationActionMgr notificationActionMgr) {
		this.notificationActionMgr = notificationActionMgr;
	}

	/*Returns the notification action manager*/
	public NotificationActionMgr getNotificationActionMgr() {
		return this.notificationActionMgr;
	}

	/**
	 * Creates a new ResourceUtils on each call; it is protected so subclasses can supply another.
	 */
	protected ResourceUtils getResourceUtils() { return new ResourceUtils(); }
}
