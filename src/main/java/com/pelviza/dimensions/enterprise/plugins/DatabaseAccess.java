/*
 * Serves a Cordova bridge that lets the web layer read and write locally stored app data: the
 * current login session, known servers and users, per-session values, global properties and
 * offline punches. execute hands each call to setValues or getValues. Those methods look up the
 * command string in the static dbKeys map, switch on the resulting integer id, and reply with a
 * JSON object holding "status" and "msg", plus "command" and "value" for reads. The instance
 * fields status and msg carry the outcome from the switch to that reply and are reassigned on
 * every call. Most session-scoped commands first ask getSession for a complete session. All
 * storage work is delegated to DBMgr, OfflineMgr and the offline punch services, which are
 * obtained through overridable accessor methods.
 */
package com.pelviza.dimensions.enterprise.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;
import androidx.work.WorkManager;

import com.pelviza.dimensions.enterprise.data.DBMgr;
import com.pelviza.dimensions.enterprise.data.beans.Person;
import com.pelviza.dimensions.enterprise.data.beans.Server;
import com.pelviza.dimensions.enterprise.data.beans.Session;
import com.pelviza.dimensions.enterprise.emm.EMMConstants;
import com.pelviza.dimensions.enterprise.logging.LogFactory;
import com.pelviza.dimensions.enterprise.logging.WFDLog;
import com.pelviza.dimensions.enterprise.offline.OfflineMgr;
import com.pelviza.dimensions.enterprise.offline.OfflineTimestamp;
import com.pelviza.dimensions.enterprise.offline.punch.OfflinePunchService;
import com.pelviza.dimensions.enterprise.offline.punch.OfflinePunchServiceImpl;
import com.pelviza.dimensions.enterprise.offline.punch.upload.OfflinePunchUploadService;
import com.pelviza.dimensions.enterprise.offline.punch.upload.OfflinePunchUploadServiceImpl;
import com.pelviza.dimensions.enterprise.session.SessionFactory;
import com.pelviza.dimensions.enterprise.util.DateAndTimeFormatter;
import com.pelviza.dimensions.enterprise.util.SecureHeader;
import com.pelviza.dimensions.enterprise.util.WFDUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DatabaseAccess plugin for Android
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class DatabaseAccess extends DimensionsBasePlugin {
    // Command names the web layer passes as the first argument; dbKeys maps each one to the
    // matching integer id declared further down.
    protected static final String CURRENT_SESSION = "CURRENT_SESSION";
    protected static final String GET_ALL_SERVER_URLS = "GET_ALL_SERVER_URLS";
    protected static final String GET_ALL_USERNAMES = "GET_ALL_USERNAMES";
    protected static final String FACP = "FACP";
    protected static final String OFFLINE_PATH = "OFFLINE_PATH";
    protected static final String TRANSFER_MRU = "MRU";
    protected static final String LAST_PUNCH_TS = "LAST_PUNCH_TS";
    protected static final String STRING_PROPERTY = "STRING_PROPERTY";
    protected static final String SAVE_OFFLINE_PUNCH = "SAVE_OFFLINE_PUNCH";
    protected static final String GET_OFFLINE_PUNCHES = "GET_OFFLINE_PUNCHES";
    protected static final String DELETE_OFFLINE_PUNCHES = "DELETE_OFFLINE_PUNCHES";
    protected static final String GLOBAL_PROPERTY = "GLOBAL_PROPERTY";
    protected static final String GLOBAL_PROPERTIES = "GLOBAL_PROPERTIES";
    protected static final String EMM_GET_CONFIG_DICT = "EMM_GET_CONFIG_DICT";
    protected static final String OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD = "OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD";
    protected static final String OFFLINE_PUNCH_ALLOW_REMINDERS = "OFFLINE_PUNCH_ALLOW_REMINDERS";
    protected static final String GET_ALL_PUNCHES = "GET_ALL_PUNCHES";

    // Legacy default-SharedPreferences key that getGlobalProperty reads for GLOBAL_SERVER_URL;
    // when it is present, its value is moved into the DB global property and the key is removed.
    protected static final String OLD_SHARED_PREFS_URL = "falconUrl";

    // Created lazily and then reused by getDTFormatter.
    private DateAndTimeFormatter dtFormatter;

    // Sentinel meaning no server time was received at login. setSession leaves lastLoginTime at
    // this value when "serverTime" is absent, and the update methods write only when the time is
    // greater than it.
    private static final long OFFLINE_LOGIN = -1L;

    // JSON field names used both for parsing session input in setSession and for building the
    // objects returned to the web layer.
    private static final String DATA_TYPE = "dataType";
    private static final String SERVER_URL = "serverUrl";
    private static final String PERSON_NAME = "personName";
    private static final String USER_NAME = "userName";
    private static final String PERSON_ID = "personId";
    private static final String MOBILE_EXTRAS = "mobileExtras";
    private static final String OFFLINE_USER = "offlineUser";
    private static final String FULL_SESSION_URL = "fullURL";
    private static final String PERSON_BADGE = "personBadgeNumber";
    private static final String PEOPLE = "people";
    private static final String PUNCHES = "punches";

    // Texts placed in the "msg" field of every reply; CANNOT_GET and CANNOT_SET are followed by
    // the command name, e.g. "cannot set with GET_ALL_USERNAMES".
    protected static final String SAVE_SUCCESSFUL = "save successful";
    protected static final String GET_SUCCESSFUL = "get successful";
    protected static final String SAVE_FAILED = "save failed";
    protected static final String GET_FAILED = "get failed";
    private static final String CANNOT_GET = "cannot get with ";
    private static final String CANNOT_SET = "cannot set with ";

    // Outcome of the current setValues or getValues call. Every path through either method assigns
    // both fields before they are copied into the reply.
    private Boolean status = true;
    private String msg = "";

    private static final String LOG_PREFIX = "DatabaseAccess::";

    // Ids that the switch statements branch on. They must stay distinct compile-time constants so
    // they can serve as case labels.
    private static final int GET_ALL_PUNCHES_ID = 16;
    private static final int OFFLINE_PUNCH_ALLOW_REMINDERS_ID = 15;
    private static final int OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD_ID = 14;
    private static final int EMM_GET_CONFIG_DICT_ID = 13;
    private static final int GLOBAL_PROPERTIES_ID = 12;
    private static final int GLOBAL_PROPERTY_ID = 11;
    private static final int DELETE_OFFLINE_PUNCHES_ID = 10;
    private static final int GET_OFFLINE_PUNCHES_ID = 9;
    private static final int SAVE_OFFLINE_PUNCH_ID = 8;
    private static final int STRING_PROPERTY_ID = 7;
    private static final int LAST_PUNCH_TS_ID = 6;
    private static final int TRANSFER_MRU_ID = 5;
    private static final int OFFLINE_PATH_ID = 4;
    private static final int FACP_ID = 3;
    private static final int GET_ALL_USERNAMES_ID = 2;
    private static final int GET_ALL_SERVER_URLS_ID = 1;
    private static final int CURRENT_SESSION_ID = 0;

    // Cordova entry point for the four supported actions. It returns false for any other action,
    // so Cordova treats that action as unknown. Handled actions always reply with PluginResult
    // Status.OK, even when the operation failed, so callers must inspect the "status" field of the
    // returned JSON.
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject jsonValues;

        // Runs before dispatch because setValues and getValues both rely on dbKeys being filled.
        initializeMap();

        if (action.equals("setStringValues") || action.equals("setObjectValues")) {
            // optString(1) yields "" when the value argument is missing, so the null check in
            // setValues passes. For CURRENT_SESSION that empty value becomes "{}" and clears the
            // session. No property name is passed, so STRING_PROPERTY and GLOBAL_PROPERTY writes
            // from this action use a null key.
            jsonValues = setValues(args.getString(0), args.optString(1), null);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jsonValues));
            return true;
        } else if (action.equals("getStringValues") || action.equals("getStringPropertyValue")) {
            // The optional second argument is the read criteria: a property name for
            // STRING_PROPERTY or GLOBAL_PROPERTY, a JSON object for GET_ALL_USERNAMES or
            // GET_OFFLINE_PUNCHES.
            jsonValues = getValues(args.getString(0), args.optString(1));
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jsonValues));
            return true;
        } else if (action.equals("getObjectValues")) {
            jsonValues = getValues(args.getString(0), args.optString(1));
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jsonValues));
            return true;
        } else if (action.equals("setStringPropertyValue")) {
            // Takes three arguments: command, property name, value. getString throws JSONException
            // when any of them is missing, and that exception leaves execute.
            String command = args.getString(0);
            String propertyName = args.getString(1);
            jsonValues = setValues(command, args.getString(2), propertyName);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jsonValues));
            return true;
        } else {
            return false;
        }
    }

    // Static, so it is shared by every plugin instance and filled only once per process.
    private static final Map<String, Integer> dbKeys = new HashMap<>();

    // Fills the map only when it is empty, so repeated execute calls cost one isEmpty check.
    private void initializeMap() {
        if (dbKeys.isEmpty()) {
            dbKeys.put(CURRENT_SESSION, CURRENT_SESSION_ID);
            dbKeys.put(GET_ALL_SERVER_URLS, GET_ALL_SERVER_URLS_ID);
            dbKeys.put(GET_ALL_USERNAMES, GET_ALL_USERNAMES_ID);
            dbKeys.put(FACP, FACP_ID);
            dbKeys.put(OFFLINE_PATH, OFFLINE_PATH_ID);
            dbKeys.put(TRANSFER_MRU, TRANSFER_MRU_ID);
            dbKeys.put(LAST_PUNCH_TS, LAST_PUNCH_TS_ID);
            dbKeys.put(STRING_PROPERTY, STRING_PROPERTY_ID);
            dbKeys.put(SAVE_OFFLINE_PUNCH, SAVE_OFFLINE_PUNCH_ID);
            dbKeys.put(GET_OFFLINE_PUNCHES, GET_OFFLINE_PUNCHES_ID);
            dbKeys.put(DELETE_OFFLINE_PUNCHES, DELETE_OFFLINE_PUNCHES_ID);
            dbKeys.put(GLOBAL_PROPERTY, GLOBAL_PROPERTY_ID);
            dbKeys.put(GLOBAL_PROPERTIES, GLOBAL_PROPERTIES_ID);
            dbKeys.put(EMM_GET_CONFIG_DICT, EMM_GET_CONFIG_DICT_ID);
            dbKeys.put(OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD, OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD_ID);
            dbKeys.put(OFFLINE_PUNCH_ALLOW_REMINDERS, OFFLINE_PUNCH_ALLOW_REMINDERS_ID);
            dbKeys.put(GET_ALL_PUNCHES, GET_ALL_PUNCHES_ID);
        }
    }

    // Performs a write and returns {"status","msg"}. A null command, an unknown command or a null
    // value gives SAVE_FAILED without touching storage. Read-only commands reply "cannot set with
    // X". Most writes also need a valid session; for example, setting FACP while getSession
    // returns null gives status false and msg "save failed".
    private JSONObject setValues(String command, String jsonString, String propertyName) throws JSONException {
        JSONObject js = new JSONObject();
        if (command != null && dbKeys.containsKey(command) && jsonString != null) {
            status = true;
            msg = SAVE_SUCCESSFUL;

            // The value is logged only after the userName and personName patterns have been
            // masked, so session JSON does not expose those names in the log.
            WFDLog.d(LOG_PREFIX + "Setting values. Command=" + command +
                    ", value=" + WFDLog.hideUserNamesByPatterns(USER_NAME,
                    WFDLog.hideUserNamesByPatterns(PERSON_NAME, jsonString)) +
                    ", key=" + propertyName);
            // Unboxing cannot hit a null here because containsKey was checked above.
            int id = dbKeys.get(command);
            switch (id) {
                case CURRENT_SESSION_ID:
                    WFDLog.i(LOG_PREFIX + "Setting session");
                    try {
                        // JSONObject cannot parse an empty string, so it is turned into "{}".
                        // setSession then reaches its clear-session branch instead of throwing.
                        if (jsonString.isEmpty()) {
                            jsonString = "{}";
                        }
                        setSession(jsonString);
                    } catch (Exception ex) {
                        status = false;
                        msg = SAVE_FAILED;
                        WFDLog.e(LOG_PREFIX + ex.getMessage(), ex);
                    }
                    break;
                // List commands are read-only; a write request only reports that it cannot be set.
                case GET_ALL_SERVER_URLS_ID:
                    WFDLog.i(LOG_PREFIX + "Setting all servers");
                    status = false;
                    msg = CANNOT_SET + GET_ALL_SERVER_URLS;
                    break;
                case GET_ALL_USERNAMES_ID:
                    WFDLog.i(LOG_PREFIX + "Setting all users");
                    status = false;
                    msg = CANNOT_SET + GET_ALL_USERNAMES;
                    break;
                case GET_ALL_PUNCHES_ID:
                    WFDLog.i(LOG_PREFIX + "Setting all punches");
                    status = false;
                    msg = CANNOT_SET + GET_ALL_PUNCHES;
                    break;
                case FACP_ID:
                    WFDLog.i(LOG_PREFIX + "Setting FACP");
                    // Session-scoped values are stored only while getSession reports a session
                    // with user name, URL and person number all present.
                    if (getSession() == null) {
                        status = false;
                        msg = SAVE_FAILED;
                    } else {
                        setFACP(jsonString);
                    }
                    break;
                case OFFLINE_PATH_ID:
                    WFDLog.i(LOG_PREFIX + "Setting offline path");
                    if (getSession() == null) {
                        status = false;
                        msg = SAVE_FAILED;
                    } else {
                        setOfflinePath(jsonString);
                    }
                    break;
                case TRANSFER_MRU_ID:
                    WFDLog.i(LOG_PREFIX + "Setting transfer MRU");
                    if (getSession() == null) {
                        status = false;
                        msg = SAVE_FAILED;
                    } else {
                        setTransferMRU(jsonString);
                    }
                    break;
                case LAST_PUNCH_TS_ID:
                    WFDLog.i(LOG_PREFIX + "Setting last punch");
                    if (getSession() == null) {
                        status = false;
                        msg = SAVE_FAILED;
                    } else {
                        setLastPunchTS(jsonString);
                    }
                    break;
                case STRING_PROPERTY_ID:
                    WFDLog.i(LOG_PREFIX + "Setting string prop");
                    if (getSession() == null) {
                        status = false;
                        msg = SAVE_FAILED;
                    } else {
                        // propertyName comes from setStringPropertyValue. Through setStringValues
                        // it is null.
                        getDBMgr().setDBString(propertyName, jsonString);
                    }
                    break;
                case SAVE_OFFLINE_PUNCH_ID:
                    WFDLog.i(LOG_PREFIX + "Setting save offline punch");
                    if (getSession() == null) {
                        status = false;
                        msg = SAVE_FAILED;
                    } else {
                        // A malformed outer punch JSON makes saveOfflinePunch throw JSONException,
                        // which propagates out of setValues and execute rather than producing a
                        // status reply.
                        saveOfflinePunch(jsonString);
                    }
                    break;
                case GET_OFFLINE_PUNCHES_ID:
                    WFDLog.i(LOG_PREFIX + "Setting getOfflinePunch");
                    status = false;
                    msg = CANNOT_SET + GET_OFFLINE_PUNCHES;
                    break;
                case DELETE_OFFLINE_PUNCHES_ID:
                    WFDLog.i(LOG_PREFIX + "Setting delete offline punches");
                    if (getSession() == null) {
                        status = false;
                        msg = SAVE_FAILED;
                    } else {
                        // The supplied value is ignored. Every stored offline punch is deleted and
                        // any pending upload is cancelled.
                        deleteOfflinePunches();
                    }
                    break;
                case GLOBAL_PROPERTY_ID:
                    WFDLog.i(LOG_PREFIX + "Setting global prop");
                    // Unlike STRING_PROPERTY, global properties are written whether or not a
                    // session exists.
                    getDBMgr().setGlobalProperty(propertyName, jsonString);
                    break;
                case GLOBAL_PROPERTIES_ID:
                    WFDLog.i(LOG_PREFIX + "Setting global properties");
                    status = false;
                    msg = CANNOT_SET + GLOBAL_PROPERTIES;
                    break;
                case OFFLINE_PUNCH_ALLOW_REMINDERS_ID:
                    WFDLog.i(LOG_PREFIX + "Setting allow offline punches reminders");
                    status = false;
                    msg = CANNOT_SET + OFFLINE_PUNCH_ALLOW_REMINDERS;
                    break;
                case OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD_ID:
                    WFDLog.i(LOG_PREFIX + "Setting allow offline punches auto upload");
                    // Boolean.parseBoolean enables auto upload only for "true" in any letter case;
                    // any other text, including "", disables it.
                    getOfflinePunchUploadService().setAutoUploadEnabled(Boolean.parseBoolean(jsonString));
                    break;
                // EMM_GET_CONFIG_DICT has no case in this switch, so a write request for it ends
                // here with SAVE_FAILED.
                default:
                    status = false;
                    msg = SAVE_FAILED;
                    break;
            }
        } else {
            // Reached for a null or unknown command or a null value.
            status = false;
            msg = SAVE_FAILED;
        }

        js.put("status", status);
        js.put("msg", msg);

        return js;
    }

    // Performs a read and returns {"command","value","status","msg"}; command and value are
    // included only for recognized commands. On failure, value stays "" and status is false.
    // jsonString is the read criteria, whose meaning depends on the command.
    private JSONObject getValues(String command, String jsonString) throws JSONException {
        JSONObject js = new JSONObject();
        String value = "";

        if (command != null && dbKeys.containsKey(command)) {
            status = true;
            msg = GET_SUCCESSFUL;

            WFDLog.d(LOG_PREFIX + "Getting values. Command=" + command + ", criteria=" + jsonString);
            // The session is fetched once for the cases that test s; the STRING_PROPERTY and
            // GET_OFFLINE_PUNCHES cases call getSession again.
            Session s = getSession();

            int id = dbKeys.get(command);
            switch (id) {
                case CURRENT_SESSION_ID:
                    WFDLog.i(LOG_PREFIX + "Getting session");
                    if (s == null) {
                        status = false;
                        msg = GET_FAILED;
                    } else {
                        // The session is returned as a JSON string inside "value", not as a nested
                        // object, so callers must parse it a second time.
                        JSONObject sessionObject = new JSONObject();
                        sessionObject.put(SERVER_URL, s.getUrl());
                        sessionObject.put(PERSON_NAME, s.getPersonName());
                        sessionObject.put(USER_NAME, s.getUserName());
                        sessionObject.put(PERSON_ID, s.getPersonNum());
                        sessionObject.put(OFFLINE_USER, s.isOfflineUser());
                        sessionObject.put(MOBILE_EXTRAS, s.getMobileExtrasJSON());

                        value = sessionObject.toString();
                    }
                    break;
                case GET_ALL_SERVER_URLS_ID:
                    WFDLog.i(LOG_PREFIX + "Getting all servers");
                    value = getAllServers();
                    break;
                case GET_ALL_USERNAMES_ID:
                    WFDLog.i(LOG_PREFIX + "Getting all users");
                    // The criteria must be a JSON object. serverUrl and dataType default to ""
                    // when absent, and malformed criteria throws JSONException out of execute.
                    value = getAllUserNames(jsonString);
                    break;
                case FACP_ID:
                    WFDLog.i(LOG_PREFIX + "Getting FACP");
                    if (s == null) {
                        status = false;
                        msg = GET_FAILED;
                    } else {
                        value = getFACP();
                    }
                    break;
                case OFFLINE_PATH_ID:
                    WFDLog.i(LOG_PREFIX + "Getting offline path");
                    // The criteria is used as the user id, with no session check. An empty result
                    // is reported as a failure, although the empty value is still returned.
                    value = getOfflinePath(jsonString);
                    if (value.equals("")) {
                        status = false;
                        msg = GET_FAILED;
                    }
                    break;
                case TRANSFER_MRU_ID:
                    WFDLog.i(LOG_PREFIX + "Getting transfer MRU");
                    if (s == null) {
                        status = false;
                        msg = GET_FAILED;
                    } else {
                        value = getTransferMRU();
                    }
                    break;
                case LAST_PUNCH_TS_ID:
                    WFDLog.i(LOG_PREFIX + "Getting last punch");
                    if (s == null) {
                        status = false;
                        msg = GET_FAILED;
                    } else {
                        value = getLastPunchTS();
                    }
                    break;
                case STRING_PROPERTY_ID:
                    WFDLog.i(LOG_PREFIX + "Getting string prop");
                    if (getSession() == null) {
                        status = false;
                        msg = GET_FAILED;
                    } else {
                        // The criteria string is the property name to read.
                        value = getDBMgr().getDBString(jsonString);
                    }
                    break;
                case SAVE_OFFLINE_PUNCH_ID:
                    WFDLog.i(LOG_PREFIX + "Getting save offline punch");
                    status = false;
                    msg = CANNOT_GET + SAVE_OFFLINE_PUNCH;
                    break;
                case GET_OFFLINE_PUNCHES_ID:
                    WFDLog.i(LOG_PREFIX + "Getting offline punches");
                    if (getSession() == null) {
                        status = false;
                        msg = GET_FAILED;
                    } else {
                        // The criteria must be JSON; "serverTime" defaults to 0 through optLong
                        // when absent.
                        value = getOfflinePunches(jsonString);
                    }
                    break;
                case DELETE_OFFLINE_PUNCHES_ID:
                    WFDLog.i(LOG_PREFIX + "Getting delete offline punches");
                    status = false;
                    msg = CANNOT_GET + DELETE_OFFLINE_PUNCHES;
                    break;
                case GLOBAL_PROPERTY_ID:
                    WFDLog.i(LOG_PREFIX + "Getting global property");
                    value = getGlobalProperty(jsonString);
                    break;
                case GLOBAL_PROPERTIES_ID:
                    WFDLog.i(LOG_PREFIX + "Getting global properties");
                    value = getGlobalProperties(jsonString);
                    break;
                case EMM_GET_CONFIG_DICT_ID:
                    WFDLog.i(LOG_PREFIX + "Getting global property EMM_GET_CONFIG_DICT");
                    // The EMM configuration is read as an ordinary global property under the key
                    // supplied by EMMConstants.
                    value = getGlobalProperty(EMMConstants.Companion.getEMM_CONFIG());
                    break;
                case OFFLINE_PUNCH_ALLOW_REMINDERS_ID:
                    WFDLog.i(LOG_PREFIX + "Getting allow offline punches reminders");
                    status = false;
                    msg = CANNOT_GET + OFFLINE_PUNCH_ALLOW_REMINDERS;
                    break;
                case OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD_ID:
                    WFDLog.i(LOG_PREFIX + "Getting allow offline punches");
                    // Returned as the text "true" or "false".
                    value = Boolean.toString(getOfflinePunchUploadService().getAutoUploadEnabled());
                    break;
                case GET_ALL_PUNCHES_ID:
                    WFDLog.i(LOG_PREFIX + "Getting all punches");
                    // Ignores both the criteria and the session, and covers every server and user.
                    value = getAllOfflinePunches();
                    break;
                default:
                    // Every id in dbKeys has a case here, so this branch matters only if a new key
                    // is added without a matching case.
                    status = false;
                    msg = GET_FAILED;
                    break;
            }

            // Added only on the recognized-command path, so an unknown command produces a reply
            // with just status and msg.
            js.put("command", command);
            js.put("value", value);
        } else {
            status = false;
            msg = GET_FAILED;
        }

        js.put("status", status);
        js.put("msg", msg);

        return js;
    }

    // An empty object clears the stored session. Otherwise userName or personName, serverUrl,
    // personId, offlineUser and mobileExtras are required, and getString, getBoolean and
    // getJSONObject throw JSONException when one is missing; setValues turns that into
    // SAVE_FAILED. The server row is stored before it becomes the session server, and the user row
    // before it becomes the session user.
    private void setSession(String jsonString) throws JSONException {

        JSONObject js = new JSONObject(jsonString);

        String userName;
        // -1 matches OFFLINE_LOGIN, so the time updates are skipped unless "serverTime" parses.
        long lastLoginTime = -1L;
        long deviceUptime = -1L;

        if (js.length() > 0) {
            try {
                // userName falls back to personName when it is empty or absent. If personName is
                // also absent, the JSONException from the fallback is not caught here.
                userName = js.getString(USER_NAME);
                if (userName.isEmpty()){
                    WFDLog.i(LOG_PREFIX + "'" + USER_NAME + "' is empty, saving '"
                            + PERSON_NAME + "' as " + USER_NAME);
                    userName = js.getString(PERSON_NAME);
                }
            } catch (JSONException ex){
                WFDLog.i(LOG_PREFIX + "No '" + USER_NAME + "' found, saving '"
                        + PERSON_NAME + "' as " + USER_NAME);
                userName = js.getString(PERSON_NAME);
            }
            String personName = js.getString(PERSON_NAME);
            String url = js.getString(SERVER_URL);
            String personId = js.getString(PERSON_ID);
            String badgeNumber = js.optString(PERSON_BADGE);
            boolean offlineUser = js.getBoolean(OFFLINE_USER);
            String fullSessionServerURL = js.optString(FULL_SESSION_URL);
            // elapsedRealtime counts milliseconds since boot, including deep sleep, and is stored
            // with the server time by updateServerTimeAndDeviceUptime.
            deviceUptime = SystemClock.elapsedRealtime();
            JSONObject mobileExtras = js.getJSONObject(MOBILE_EXTRAS);

            try {
                // serverTime arrives in seconds and is stored in milliseconds; for example, 1234
                // becomes 1234000. When the field is missing, lastLoginTime stays -1 and the login
                // is handled as offline.
                lastLoginTime = js.getLong("serverTime") * 1000;
                WFDLog.d(LOG_PREFIX + "Server time at login: " + getDTFormatter().toISO8601UTC(lastLoginTime, true));
            } catch(JSONException ignored) {
                WFDLog.d(LOG_PREFIX + ignored.getMessage());
            }

            // The returned server id is needed below to record the secure header permission
            // against this server.
            int serverId = addServerToDb(url);
            getDBMgr().setSessionServer(url);
            updateServerTimeAndDeviceUptime(lastLoginTime, deviceUptime);
            updateFullSessionServerURL(fullSessionServerURL);
            addUserToDB(userName, personName, personId, badgeNumber, offlineUser, mobileExtras.toString());
            getDBMgr().setSessionUser(personId);
            // Runs after setSessionUser so the last-login time is recorded once the session user
            // is set.
            updateServerTimeForLastLogin(lastLoginTime);

            // A pending secure header permission is applied to the session server, then cleared
            String isSecureHeaderAllowedVal = getDBMgr().getDeviceProperty(DBMgr.SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER);
            // parseBoolean gives false for a null or missing property. The property is deleted
            // whatever its value, so the permission applies to this one login only.
            boolean isSecureHeaderAllowed = Boolean.parseBoolean(isSecureHeaderAllowedVal);
            if (isSecureHeaderAllowed) {
                WFDLog.i(LOG_PREFIX + "Secure header generation allowed during headless auth for session server");
                getDBMgr().setSecureHeaderAllowed(serverId, true);
            }
            getDBMgr().deleteDeviceProperty(DBMgr.SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER);
            // Every new session resets the stored sender id.
            getDBMgr().setSenderId("");
        } else {
            clearSession();
        }
    }

    // Returns null when DBMgr throws, or when the user name, URL or person number is null; callers
    // use null to mean there is no usable session. A null session from DBMgr also ends as null,
    // because the dereference below throws and is caught.
    private Session getSession() {
        Session s = null;
        try {
            s = getDBMgr().getSession();
            if (s.getUserName() == null || s.getUrl() == null || s.getPersonNum() == null) {
                s = null;
            }
        } catch (Exception e) {
            WFDLog.e("Error getting session", e);
            s = null;
        }

        return s;
    }

    private void clearSession() {
        getDBMgr().clearSession();
    }

    // Adds or updates the user, then looks the user up by user name again to return the database
    // id.
    private int addUserToDB(String userName, String personName, String personId, String badgeNumber, boolean offlineUser, String mobileExtras) {
        Person person = new Person();
        person.setUserName(userName);
        person.setPersonNum(personId);
        person.setBadgeNumber(badgeNumber);
        person.setOfflineUser(offlineUser);
        person.setPersonName(personName);
        person.setMobileExtras(mobileExtras);

        getDBMgr().addOrUpdateUser(person);
        return getDBMgr().getUserByUsername(userName).getId();
    }

    // Reuses an existing row for the URL, so its id is kept; otherwise a new Server is created.
    // The row is read back after saving to get the id the database assigned.
    private int addServerToDb(String url) {
        Server server = getDBMgr().getServerByUrl(url);

        if (server == null) {
            server = new Server();
            server.setUrl(url);
        }

        getDBMgr().addOrUpdateServer(server);
        return getDBMgr().getServerByUrl(url).getId();
    }

    private void updateServerTimeAndDeviceUptime(long serverTime, long deviceUptime) {
        // Stores the time pair and runs OfflineMgr's online-logon handling only when a real server
        // time arrived; a serverTime of 0 still counts, because 0 > -1.
        if (serverTime > OFFLINE_LOGIN) {
            getDBMgr().setServerTimeMSAndDeviceUptimeMS(serverTime, deviceUptime);
            getOfflineMgr().handleOnlineLogon();
        }
    }

    private void updateServerTimeForLastLogin(long serverTime) {
        if (serverTime > OFFLINE_LOGIN) {
            getDBMgr().setServerTimeMSSessionLastLogin(serverTime);
        }
    }

    private void updateFullSessionServerURL(String fullSessionServerURL) {
        // optString returns "" when the field is absent, so this check keeps an earlier stored URL
        // from being overwritten with nothing.
        if (fullSessionServerURL.length() > 0) {
            getDBMgr().setFullSessionServerURL(fullSessionServerURL);
        }
    }

    // Builds a JSON array with one object per stored server: serverUrl, friendlyName and
    // usageDate, where usageDate is the last login time in ISO 8601 UTC.
    private String getAllServers() throws JSONException {
        List<Server> servers = getDBMgr().getAllServers();
        String serverUrl;
        String name;
        String usageDate;
        JSONArray ja = new JSONArray();
        JSONObject js;

        for (Server server : servers) {
            js = new JSONObject();
            usageDate = getDTFormatter().toISO8601UTC(server.getLastLoginTime(), false);
            serverUrl = server.getUrl();
            name = server.getDisplayName();
            js.put(SERVER_URL, serverUrl);
            js.put("friendlyName", name);
            js.put("usageDate", usageDate);
            ja.put(js);
        }

        return ja.toString();
    }

    // Returns a JSON array of users filtered by the serverUrl and dataType criteria, each with
    // personName, userName, personId and mobileExtras.
    private String getAllUserNames(String jsonValue) throws JSONException {

        JSONObject jsString = new JSONObject(jsonValue);
        String serverUrl = jsString.optString(SERVER_URL);
        String dataType = jsString.optString(DATA_TYPE);
        List<Person> users = getDBMgr().getAllUsers(serverUrl, dataType);
        String personName;
        String userName;
        String personId;
        JSONObject mobileExtras;
        JSONArray array = new JSONArray();
        JSONObject userNode;

        for (Person user : users) {
            userNode = new JSONObject();
            personName = user.getPersonName();
            userName = user.getUserName();
            personId = user.getPersonNum();
            mobileExtras = user.getMobileExtrasJSON();
            userNode.put(PERSON_NAME, personName);
            userNode.put(USER_NAME, userName);
            userNode.put(PERSON_ID, personId);
            userNode.put(MOBILE_EXTRAS, mobileExtras);
            array.put(userNode);
        }

        return array.toString();
    }

    private void setFACP(String facp) {
        getDBMgr().setFACP(facp);
    }

    private String getFACP() {
        return getDBMgr().getFACP();
    }

    private void setOfflinePath(String offlinePath) {
        getDBMgr().setOfflinePath(offlinePath);
    }

    // Takes the read criteria as the user id.
    private String getOfflinePath(String userId) {
        return getDBMgr().getOfflinePath(userId);
    }

    private void setTransferMRU(String transferMRU) {
        getDBMgr().setTransferMRU(transferMRU);
    }

    private String getTransferMRU() {
        return getDBMgr().getTransferMRU();
    }

    private void setLastPunchTS(String lastPunchTS) {
        getDBMgr().setLastPunchTS(lastPunchTS);
    }

    private String getLastPunchTS() {
        return getDBMgr().getLastPunchTS();
    }

    // The outer JSON must parse, but the inner punchXferJson is parsed leniently: if it is missing
    // or malformed, the error is logged and the punch is saved with empty geolocation and
    // transfer, cancel-deduct false, and the raw string kept. The stored time and its verified
    // flag come from OfflineMgr, checked against the current device uptime.
    private void saveOfflinePunch(String jsonString) throws JSONException {
        JSONObject js = new JSONObject(jsonString);
        String punchXferJson = js.optString("punchXferJson");

        boolean isCancelDeduct = false;
        String punchGeoLocation = "";
        String transferXML = "";
        try {
            JSONObject jsonObj = new JSONObject(punchXferJson);
            punchGeoLocation = jsonObj.optString("punchGeoLocation");
            transferXML = jsonObj.optString("transfer");
            isCancelDeduct = jsonObj.optBoolean("isCancelDeduct");
        } catch (Exception ex) {
            WFDLog.e(LOG_PREFIX + "Issue parsing punch body.", ex);
        }

        long deviceUptime = SystemClock.elapsedRealtime();
        OfflineTimestamp offlineTimestamp = getOfflineMgr().punchTimeVerification(deviceUptime);
        long punchTime = offlineTimestamp.getTimestampMS();
        boolean verified = offlineTimestamp.isVerified();

        WFDLog.d(LOG_PREFIX + "Storing punch: punchTime=" + getDTFormatter().toISO8601DeviceTimezone(punchTime, false) + ", verified=" + verified);
        getDBMgr().saveOfflinePunch(punchTime, deviceUptime, verified, punchGeoLocation, transferXML, isCancelDeduct, punchXferJson);

        // Upload is scheduled only when WFDUtils reports the WFDimensions app; otherwise the punch
        // is just stored.
        if (WFDUtils.getInstance().isWFDimensionsApp()) {
            getOfflinePunchUploadService().scheduleUpload();
        }
    }

    // Returns the punch list as text, filtered by the criteria's serverTime, which is 0 when
    // absent.
    private String getOfflinePunches(String jsonString) throws JSONException {
        JSONObject js = new JSONObject(jsonString);
        long serverTime = js.optLong("serverTime");

        return getOfflinePunchService().getOfflinePunches(serverTime).getPunchesString();
    }

    private void deleteOfflinePunches() {
        getDBMgr().deleteOfflinePunches();
        getOfflinePunchUploadService().cancelUpload();
    }

    // Some names are answered from build config instead of the database. GLOBAL_SERVER_URL also
    // migrates once: while the legacy preference key exists, its value is copied to the DB and the
    // key is removed, so later calls read the DB.
    private String getGlobalProperty(String propertyName) {
        SharedPreferences defaultSharedPrefs = getDefaultSharedPrefs();
        if (propertyName.equals("GLOBAL_SERVER_URL") && defaultSharedPrefs.contains(OLD_SHARED_PREFS_URL)) {
            // An empty legacy value is still copied and returned, because the test above checks
            // only that the key exists.
            String url = defaultSharedPrefs.getString(OLD_SHARED_PREFS_URL, "");
            getDBMgr().setGlobalProperty(propertyName, url);

            SharedPreferences.Editor editor = defaultSharedPrefs.edit();
            editor.remove(OLD_SHARED_PREFS_URL);
            editor.apply();

            return url;
        } else if (propertyName.equals("GLOBAL_APP_VERSION")) {
            return WFDUtils.getBuildConfigStringProp("VERSION_NAME");
        } else if (propertyName.equals("GLOBAL_BUILD_TYPE")) {
            // BUILD_TYPE is upper-cased; for example, "debug" becomes "DEBUG".
            return WFDUtils.getBuildConfigStringProp("BUILD_TYPE").toUpperCase();
        } else if (propertyName.equals("GLOBAL_IS_AUTOMATION")) {
            return Boolean.toString(WFDUtils.getBuildConfigBooleanProp("IS_AUTOMATION_BUILD"));
        } else {
            return getDBMgr().getGlobalProperty(propertyName);
        }
    }

    // Only the keys of the input object are used, as property names; their values are ignored. For
    // example, {"GLOBAL_APP_VERSION":0,"X":0} yields the version name plus X's stored value, or ""
    // if X has none. Null input gives "{}", and any JSON error discards partial results and also
    // gives "{}".
    private String getGlobalProperties(String namesJsonString) {
        JSONObject props = new JSONObject();

        if (namesJsonString != null) {
            try {
                JSONObject namesJsonObject = new JSONObject(namesJsonString);
                Iterator<String> keysItr = namesJsonObject.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = getGlobalProperty(key);
                    if (value == null) { // If property doesn't exist, set value to empty string
                        value = "";
                    }
                    props.put(key, value);
                }
            } catch (JSONException e) {
                WFDLog.e(LOG_PREFIX + "Error trying to get properties, returning empty object", e);
                props = new JSONObject();
            }

        }

        return props.toString();
    }

    // Builds the nested server, person and punch structure. Servers with no users holding offline
    // punches are left out, and a JSON error drops only the server being built when it occurred.
    private String getAllOfflinePunches() {
        // Structure:
        // [
        //   {"serverUrl":"...", "people":[{"personId":"...", "punches":[...]}]}
        // ]
        JSONArray parentArray = new JSONArray();
        List<Server> servers = getDBMgr().getAllServers();
        JSONArray punchesList;

        JSONObject serverObj;
        WFDLog.d(LOG_PREFIX + "Retrieving every server");
        for (Server server : servers) {
            WFDLog.d(LOG_PREFIX + "Retrieving every user with a saved offline punch for server: " + server.getUrl());
            List<Person> thisServersPeople = getDBMgr().getAllUsers(server.getUrl(), DBMgr.OFFLINE_PUNCH);
            if (thisServersPeople.isEmpty()) {
                WFDLog.d(LOG_PREFIX + "No users with offline punches on server: " + server.getUrl());
                continue;
            }
            try {
                JSONArray peopleArray = new JSONArray();
                serverObj = new JSONObject();
                for (Person person : thisServersPeople) {
                    JSONObject personObj = new JSONObject();
                    WFDLog.d(LOG_PREFIX + "Retrieving offline punches for personNum: " + person.getPersonNum());
                    // A new OfflinePunchService is created for every person, because
                    // getOfflinePunchService builds one on each call.
                    punchesList = getOfflinePunchService().getAllOfflinePunches(server, person).getPunchesShortJSON();
                    personObj.put(PERSON_ID, person.getPersonNum());
                    personObj.put(PUNCHES, punchesList);
                    peopleArray.put(personObj);
                }
                serverObj.put(SERVER_URL, server.getUrl());
                serverObj.put(PEOPLE, peopleArray);
                parentArray.put(serverObj);
            } catch (JSONException e) {
                WFDLog.e(LOG_PREFIX + "Issue creating punch JSON for server: " + server.getUrl(), e);
            }
        }

        return parentArray.toString();
    }

    // Collaborators are obtained through protected methods so that a subclass can substitute them.
    protected SharedPreferences getDefaultSharedPrefs(){
        Context context = WFDUtils.getInstance().getAppContext();
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected DBMgr getDBMgr(){
        return DBMgr.getInstance();
    }

    protected OfflineMgr getOfflineMgr(){
        return OfflineMgr.getInstance();
    }

    // Each call builds a new service from the shared DBMgr and OfflineMgr and this plugin's
    // formatter.
    protected OfflinePunchService getOfflinePunchService(){
        return new OfflinePunchServiceImpl(getDBMgr(), getOfflineMgr(), getDTFormatter());
    }

    // Each call builds a new upload service, with WorkManager taken from the application context.
    protected OfflinePunchUploadService getOfflinePunchUploadService(){
        Context context = WFDUtils.getInstance().getAppContext();
        return new OfflinePunchUploadServiceImpl(WorkManager.getInstance(context), getDBMgr());
    }

    protected DateAndTimeFormatter getDTFormatter(){
        if (dtFormatter == null){
            dtFormatter = new DateAndTimeFormatter();
        }
        return dtFormatter;
    }

    protected SessionFactory getSharedSessionFactory(){

        return SessionFactory.Companion.getShared();
    }

    // Creates a SecureHeader from the shared SessionFactory, using the app logger and
    // WFDUtils.LOGTAG.
    protected SecureHeader getSecureHeader(){
        return getSharedSessionFactory().createSecureHeader(
                LogFactory.getLogger(), WFDUtils.LOGTAG);
    }
}
