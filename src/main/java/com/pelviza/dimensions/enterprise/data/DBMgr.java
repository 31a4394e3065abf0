package com.pelviza.dimensions.enterprise.data;

import com.pelviza.dimensions.enterprise.data.beans.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.data.beans.OAuthTokenBean;
import com.pelviza.dimensions.enterprise.data.beans.OfflinePunch;
import com.pelviza.dimensions.enterprise.data.beans.OfflinePunchList;
import com.pelviza.dimensions.enterprise.data.beans.Person;
import com.pelviza.dimensions.enterprise.data.beans.Server;
import com.pelviza.dimensions.enterprise.data.beans.Session;
import com.pelviza.dimensions.enterprise.logging.WFDLog;
import com.pelviza.dimensions.enterprise.notification.event.beans.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles method calls into the database. By default, calling
 * getDBHelper() will return the DataHelper associated with the current
 * session.
 */
public class DBMgr implements IDatabaseMgr
{
    private static final String LOG_PREFIX = "DBMgr::";
    private static final String ERROR_ACCESSING_USER_DB =
            "Error trying to access user database for server ";
    private static final String ERROR_GETTING_SESSION =
            "Error trying to retrieve session";
    /**
     * These values are the mode strings getAllUsers() switches on, and OFFLINE_PUNCH below is one
     * too. Changing a value changes which argument selects that mode.
     */
    public static final String ALL_USERNAMES = "ALL_USERNAMES";
    public static final String OFFLINE_USERS = "OFFLINE_USERS";
    /**
     * This and the protected keys below name device properties stored through this class. Changing
     * a value leaves entries already stored under the old key unreachable.
     */
    protected static final String FCM_TOKEN = "FCMToken";
    protected static final String PUSH_SENDER_ID = "PUSH_SENDER_ID";
    protected static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    protected static final String PENDING_INTENT_ID = "PENDING_INTENT_ID";
    public static final String OFFLINE_PUNCH = "OFFLINE_PUNCH";
    public static final String NOTIFICATION_ACTION_PAYLOAD = "NOTIFICATION_ACTION_PAYLOAD";
    public static final String CSRF_TOKEN = "CSRF_TOKEN";
    public static final String MOBILE_APP_USER_AGENT = "MOBILE_APP_USER_AGENT";
    public static final String SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER = "SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER";
    public static final String APP_LAUNCH_NOTIFICATION_ACTION_PAYLOAD = "APP_LAUNCH_NOTIFICATION_ACTION_PAYLOAD";
    public static final String APP_LAUNCH_NOTIFICATION_ACTION_DISPLAY_NAME = "APP_LAUNCH_NOTIFICATION_ACTION_DISPLAY_NAME";
    public static final String APP_LAUNCH_NOTIFICATION_TITLE = "APP_LAUNCH_NOTIFICATION_TITLE";
    protected static final String NOTIFICATION_PERMISSION_BEFORE_ON_PAUSE =
            "NOTIFICATION_PERMISSION_BEFORE_ON_PAUSE";
    public static final String LOG_TRACING_EXPIRATION = "LOG_TRACING_EXPIRATION";
    public static final String LOG_TRACING_FLAG = "LOG_TRACING_FLAG";
    /**
     * Log-tracing keys are read, written and deleted only through the matching set, get and delete
     * methods below.
     */
    protected static final String LOG_TRACING_PASS_CODE = "LOG_TRACING_PASS_CODE";
    protected static final String LOG_TRACING_SALT = "LOG_TRACING_SALT";
    protected static final String LOG_TRACING_IV_BUFFER = "LOG_TRACING_IV_BUFFER";


    /**
     * The instance is created eagerly when the class loads. The field is not final, so code in
     * this package can replace it, and getInstance() returns whatever is stored at call time.
     */
    static DBMgr instance = new DBMgr();

    /**
     * Grabs a singleton instance of the DBManager class.
     * @return The instance of this class
     */
    public static DBMgr getInstance() {
        return instance;
    }

    /**
     * Returns the current DB helper object based on the current session.
     * @return the current DataHelper object
     * @throws IllegalStateException if no session is found
     */
    public DataHelper getDBHelper() throws IllegalStateException {
        // Every "current user" operation goes through here. Without a server session this throws
        // IllegalStateException rather than returning null.
        Server server = getServerHelper().getSession();

        if (server == null)
        {
            // The exact message text matters. getSession() and clearSession() compare against
            // NO_SESSION_EXCEPTION_MESSAGE so that a missing session is logged at info level rather
            // than as an error.
            throw new IllegalStateException(ServerHelper.NO_SESSION_EXCEPTION_MESSAGE);
        }

        return getDBHelper(server);
    }

    public DataHelper getDBHelper(Server server)
    {
        // The server's numeric id, as a string, is the key for its helper, so the server must not
        // be null.
        return getDBHelper(Integer.toString(server.getId()));
    }

    protected ServerHelper getServerHelper()
    {
        return ServerHelper.getInstance();
    }

    /**
     * Returns a DBHelper instance configured for the specified server.
     * @param serverId The ID of the server this DB is associated with
     * @return The DBHelper object
     */
    protected DataHelper getDBHelper(String serverId)
    {
        return DataHelper.getInstance(serverId);
    }

    /*
     * SESSION ACCESS/MODIFICATION
     */
    /**
     * Sets the server member of the session.
     * @param url A URL for a server
     */
    public void setSessionServer(String url)
    {
        getServerHelper().updateSession(url);
    }

    /**
     * Updates the person member of the session.
     * @param personNum the person number to update
     */
    public void setSessionUser(String personNum)
    {
        // The server session must be set first with setSessionServer, because the user is recorded
        // in that server's database.
        getDBHelper().updateSession(personNum);
    }

    /**
     * Returns a session object containing the server and user in the current
     * session.
     * @return The 'session'.
     */
    public Session getSession()
    {
        Session session = new Session();

        try
        {
            // A null server is not touched here. getDBHelper() on the next line throws "Session
            // not found" first, which lands in the info-level branch below. A null person fails
            // later and is logged as an error.
            Server server = getServerHelper().getSession();
            Person person = getDBHelper().getSession();

            session.setUrl(server.getUrl());
            session.setFullUrl(server.getFullSessionURL());
            session.setPersonNum(person.getPersonNum());
            session.setUserName(person.getUserName());
            session.setOfflineUser(person.isOfflineUser());
            session.setPersonName(person.getPersonName());
            session.setMobileExtras(person.getMobileExtras());
        }
        catch (IllegalStateException e) {
            if (ServerHelper.NO_SESSION_EXCEPTION_MESSAGE.equals(e.getMessage())) {
                WFDLog.i(LOG_PREFIX + e.getMessage());
            } else {
                WFDLog.e(LOG_PREFIX + ERROR_GETTING_SESSION, e);
            }
            // The session is replaced rather than returned as it stands. A failure after the URL
            // fields were set therefore never yields a half-filled session. Callers always get a
            // non-null Session and test its fields for null.
            session = new Session();
        }
        catch (Exception e) {
            WFDLog.e(LOG_PREFIX + ERROR_GETTING_SESSION, e);
            session = new Session();
        }

        return session;
    }

    /**
     * Nullifies current session.
     */
    public void clearSession()
    {
        try
        {
            // The user session must be cleared before the server session. getDBHelper() finds its
            // database through the server session, so the reverse order would throw "Session not
            // found" and leave the user session in place. If this call throws, the server session
            // is not cleared either.
            getDBHelper().clearSession();
            getServerHelper().clearSession();
        }
        catch (IllegalStateException e) {
            if (ServerHelper.NO_SESSION_EXCEPTION_MESSAGE.equals(e.getMessage())) {
                WFDLog.i(LOG_PREFIX + e.getMessage());
            } else {
                WFDLog.e(LOG_PREFIX + ERROR_GETTING_SESSION, e);
            }
        }
        catch (Exception e) {
            WFDLog.e(LOG_PREFIX + ERROR_GETTING_SESSION, e);
        }
    }

    /*
     * USER DATA
     */
    /**
     * Retrieves a user based on the username in the current database.
     * @param userName the submitted username
     * @return the user matching that criteria
     */
    public Person getUserByUsername(String userName)
    {
        return getDBHelper().getUserByUsername(userName);
    }

    /**
     * Inserts or updates user data in the local database
     * @param user the user object to insert/update with the session db
     */
    public void addOrUpdateUser(Person user)
    {
        getDBHelper().addOrUpdateUser(user);
    }

    public Server getServerByUrl(String serverUrl)
    {
        return getServerHelper().getServerByUrl(serverUrl);
    }

    /**
     * Inserts or updates server data in the local server database.
     * @param server the server object to insert/update with the servers db
     */
    public void addOrUpdateServer(Server server)
    {
        getServerHelper().addOrUpdateServer(server);
    }

    /**
     * Retrieves a list of Server objects from the local server database.
     * @return a list of the servers in the local server database
     */
    public List<Server> getAllServers()
    {
        return getServerHelper().getAllServers();
    }

    /**
     * Method that returns a list of users from a given server URL. If the mode is set to ALL_USERNAMES,
     * it will return all of the user objects for a server. If the mode is set to OFFLINE_USERS, it
     * will return only the users who have been set as an offline user. If the mode is set to
     * OFFLINE_PUNCH, it will return the users who have offline punches.
     * @param serverURL the URL of the server
     * @param mode the string that sets what mode we are running in
     * @return the list of users from the server
     */
    public List<Person> getAllUsers(String serverURL, String mode)
    {
        List<Person> users = new ArrayList<Person>();

        if (serverURL != null && !serverURL.isEmpty())
        {
            String id = getServerHelper().getServerIdStr(serverURL);

            // getServerIdStr reports an unknown URL as "-1". Such a URL yields an empty list
            // without opening any user database.
            if (!id.equals(Integer.toString(ServerHelper.SERVER_NOT_FOUND)))
            {
                try
                {
                    // A null mode makes the String switch throw NullPointerException. The catch
                    // below logs it and the list stays empty. An unrecognised mode also yields an
                    // empty list.
                    switch (mode)
                    {
                        case ALL_USERNAMES:
                            users = getDBHelper(id).getAllUsers();
                            break;
                        case OFFLINE_USERS:
                            users = getDBHelper(id).getAllOfflineUsers();
                            break;
                        case OFFLINE_PUNCH:
                            users = getDBHelper(id).getUsersWithOfflinePunches();
                            break;
                        default:
                            WFDLog.i(LOG_PREFIX + "No valid data type to search for users with");
                            break;
                    }
                }
                catch (Exception e) {
                    WFDLog.e(LOG_PREFIX + ERROR_ACCESSING_USER_DB + id, e);
                }
            }
        }
        else
        {
            // With no URL the mode is ignored, and every user from every known server is returned.
            users = getAllUsers();
        }
        return users;
    }

    /**
     * Return a list of all the Users associated with all known servers
     * @return a list of Users
     */
    private List<Person> getAllUsers()
    {
        List<Person> users = new ArrayList<Person>();
        List<Server> servers = getAllServers();

        // Each server's database is read on its own. One that throws is logged and skipped, and
        // users from the rest are still returned.
        for (Server server : servers)
        {
            List<Person> personList;

            try
            {
                WFDLog.d(LOG_PREFIX + "Getting users from server url=" + server.getUrl());
                personList = getDBHelper(Integer.toString(server.getId())).getAllUsers();
                users.addAll(personList);
            }
            catch (Exception e) {
                WFDLog.e(LOG_PREFIX + ERROR_ACCESSING_USER_DB + server.getId(), e);
            }
        }

        return users;
    }

    /*
     * FACP
     */
    /**
     * Sets the provided FACP string as the FACP string for the user of the
     * current session.
     *
     * @param facp A FACP string
     */
    public void setFACP(String facp)
    {
        // This throws IllegalStateException when there is no server session. Unlike getSession(),
        // the FACP, transfer MRU, last punch, cache and punch accessors let it reach the caller.
        Person person = getDBHelper().getSession();

        getDBHelper().insertOrUpdateUserFACP(
                person.getPersonNum(), facp);
    }

    /**
     * Returns the FACP string associated with the user of the current session,
     * or an empty string if one cannot be found.
     *
     * @return A FACP string or an empty string
     */
    public String getFACP()
    {
        Person person = getDBHelper().getSession();

        // Returning an empty string rather than possibly null will limit NPEs
        return getDBHelper().getUserFACP(
                person.getPersonNum(), ""); // Default to an empty string
    }

    /*
     * OFFLINE PATH
     */
    /**
     * Sets the offline path for the current server
     * @param path the offline path
     */
    public void setOfflinePath(String path)
    {
        Server server = getServerHelper().getSession();

        if (server != null)
        {
            getServerHelper().updateOfflinePath(server.getUrl(), path);
        }
    }

    /**
     * Returns the path for the offline mode webapp assigned to the provided
     * server. Returns an empty string if one cannot be found.
     *
     * @param url A server url
     * @return An offline path or an empty string
     */
    public String getOfflinePath(String url)
    {
        // Returning an empty string rather than possibly null will limit NPEs
        String offlinePath = getServerHelper().getOfflinePath(url);

        // Null from the store becomes "", matching the other getters here.
        return offlinePath != null ? offlinePath : "";
    }

    /**
     * Set the server time and the device uptime for the current server session.
     *
     * @param serverTimeMS The server time in milliseconds
     * @param deviceUptimeMS The device uptime in milliseconds
     */
    public void setServerTimeMSAndDeviceUptimeMS(long serverTimeMS, long deviceUptimeMS) {
        Server server = getServerHelper().getSession();
        if (server != null) {
            getServerHelper().updateServerTimeMSAndDeviceUptimeMS(server.getUrl(), serverTimeMS, deviceUptimeMS);
        }
    }

    /**
     * Set the server time of the last login for the current session.
     * @param serverTimeMS The server time in milliseconds
     */
    public void setServerTimeMSSessionLastLogin(long serverTimeMS)
    {
        Session session = getSession();
        // getSession() returns an empty Session when there is none, so these null checks are what
        // skip the update. The server and user stores are only ever written together.
        if (session.getUrl() != null && session.getPersonNum() != null)
        {
            getServerHelper().updateLastLoginTimeMS(session.getUrl(), serverTimeMS);
            getDBHelper().updateLastLoginTimeMS(session.getPersonNum(), serverTimeMS);
        }
    }

    /**
     * Get the server time in milliseconds for the current server session.
     *
     * @return The server time in milliseconds
     */
    public long getServerTimeMS()
    {
        Server server = getServerHelper().getSession();
        // -1 means there is no session server, not a stored time.
        return server != null ? getServerHelper().getServerTimeMS(server.getUrl()) : -1;
    }

    /**
     * Get the device uptime at the time of the last login for the current server session.
     *
     * @return The device uptime in milliseconds
     */
    public long getDeviceUptimeMSAtLastLogin() {
        Server server = getServerHelper().getSession();
        // -1 means there is no session server.
        return server != null ? getServerHelper().getDeviceUptimeMSAtLastLogin(server.getUrl()) : -1;
    }

    /**
     * Set the device reboot flag for all servers for use when the device has rebooted.
     */
    public void setDeviceRebootedFlagForAllServers() {
        List<Server> servers = getAllServers();

        // This loop has no per-server try, so an exception for one server ends it and reaches the
        // caller.
        for (Server server: servers) {
            WFDLog.d(LOG_PREFIX + "Setting reboot flag for server url=" + server.getUrl());
            getServerHelper().updateRebootSinceLastLogin(server.getUrl(), true);
        }
    }

    /**
     * Get the device reboot flag for the current server.
     *
     * @return The reboot flag value
     */
    public boolean getSessionServerRebootFlag() {
        Server server = getServerHelper().getSession();
        // The flag reads as false when there is no session server.
        return server != null ? getServerHelper().getRebootSinceLastLogin(server.getUrl()) : false;
    }

    /**
     * Reset the device reboot flag for the current server.
     */
    public void resetSessionServerRebootFlag() {
        Server server = getServerHelper().getSession();
        if (server != null) {
            WFDLog.d(LOG_PREFIX + "Resetting reboot flag for server url=" + server.getUrl());
            getServerHelper().updateRebootSinceLastLogin(server.getUrl(), false);
        }
    }

    /**
     * Set the device reboot flag for all punches for use when the device has rebooted.
     */
    public void setRebootSincePunchFlagForAllPunches() {
        List<Server> servers = getAllServers();

        // Each server is handled in its own try, so one failing database does not stop the flag
        // being set on the rest.
        for (Server server: servers) {
            try
            {
                WFDLog.d(LOG_PREFIX + "Setting reboot flag for server url=" + server.getUrl());
                DataHelper helper = getDBHelper(Integer.toString(server.getId()));
                helper.setRebootSincePunchFlagForAllPunches();
            }
            catch (Exception e) {
                WFDLog.e(LOG_PREFIX + ERROR_ACCESSING_USER_DB + server.getId(), e);
            }
        }
    }

    /*
     * TRANSFER MRU
     */
    /**
     * Sets the provided transfer MRU string as the transfer MRU string for the user of the current session
     * @param transferMRU A transfer MRU string
     */
    public void setTransferMRU(String transferMRU)
    {
        Person person = getDBHelper().getSession();

        getDBHelper().insertOrUpdateUserTransferMRU(
                person.getPersonNum(), transferMRU);
    }

    /**
     * Returns the transfer MRU string associated with the user of the current session,
     * or an empty string if one cannot be found
     * @return A transfer MRU string or an empty string
     */
    public String getTransferMRU()
    {
        Person person = getDBHelper().getSession();

        // Returning an empty string rather than possibly null will limit NPEs
        return getDBHelper().getUserTransferMRU(
                person.getPersonNum(), ""); // Default to an empty string
    }

    /*
     * LAST PUNCH TS
     */
    /**
     * Sets the provided last punch timestamp string as the last punch TS string for the user of the current session.
     * @param lastPunchTS A last punch timestamp string
     */
    public void setLastPunchTS(String lastPunchTS)
    {
        Person person = getDBHelper().getSession();

        getDBHelper().insertOrUpdateUserLastPunchTS(
                person.getPersonNum(), lastPunchTS);
    }

    /**
     * Returns the last punch timestamp string associated with the user of the current session,
     * or an empty string if one cannot be found.
     * @return A last punch timestamp string or an empty string
     */
    public String getLastPunchTS()
    {
        Person person = getDBHelper().getSession();

        // Returning an empty string rather than possibly null will limit NPEs
        return getDBHelper().getUserLastPunchTS(
                person.getPersonNum(), ""); // Default to an empty string
    }

    /*
     * GENERIC STUFF
     */
    /**
     * Sets the value for a particular key, creating it if need be.
     * @param key The key to store the value under
     * @param value The value to store
     */
    public void setDBString(String key, String value)
    {
        Person person = getDBHelper().getSession();

        // Entries are keyed by person number and key. The same key therefore holds a separate
        // value for each user in the session server's database.
        getDBHelper().insertOrUpdateCacheEntry(person.getPersonNum(), key, value);
    }

    /**
     * Returns the value stored in the specified key or an empty string if one
     * cannot be found.
     * @param key A key used to store the desired entry
     * @return The stored value or an empty string at worst
     */
    public String getDBString(String key)
    {
        Person person = getDBHelper().getSession();
        // A null value from the store becomes "", so an absent key and a stored empty value look
        // the same.
        String value = getDBHelper().getCacheEntry(person.getPersonNum(), key);

        return (value != null) ? value : "";
    }

    /*
     * OFFLINE PUNCHES
     */
    /**
     * Inserts a row for the current user containing data necessary to
     * replay an offline punch from a specific time.
     * @param timestamp the server time of the record to send
     * @param deviceUptime the device uptime at the time of the punch
     * @param verified whether the punch time was verified against the server time
     * @param location the punch's geolocation string
     * @param transfer the transfer string for the punch
     * @param mealOverride whether the punch cancels the meal deduction
     * @param punchBody the punch JSON as sent by the page
     */
    public void saveOfflinePunch(long timestamp, long deviceUptime, boolean verified, String location, String transfer, boolean mealOverride, String punchBody)
    {
        Person person = getDBHelper().getSession();

        // The punch is stored under the session user's person number in the session server's
        // database.
        getDBHelper().insertPunchData(person.getPersonNum(), timestamp, deviceUptime, verified, location, transfer, mealOverride, punchBody);
    }

    /**
     * Update the timestamp and verified flag for an offline punch with the provided timestamps and ID.
     *
     * @param offlinePunch The offline punch to modify
     */
    public void updatePunchTimestampAndVerification(OfflinePunch offlinePunch) {
        getDBHelper().updatePunchTimestampAndVerification(offlinePunch);
    }

    /**
     * Gets all the mobile punch data for current user
     * @return a list of punch data objects of all of the current user's punches for their current session
     */
    public OfflinePunchList getOfflinePunches()
    {
        // One helper, resolved once, serves both the session lookup and the punch query, so both
        // use the same server database.
        DataHelper dataHelper = getDBHelper();
        Person user = dataHelper.getSession();

        return getOfflinePunches(dataHelper, user);
    }

    /**
     * Gets all the mobile punch data for the specified user and server
     * @param server the server to get the punches from
     * @param user the user to get the punches for
     * @return a list of punch data objects
     */
    public OfflinePunchList getOfflinePunches(Server server, Person user)
    {
        // This works from the given server without needing a session; the user must not be null.
        DataHelper dataHelper = getDBHelper(server);

        return getOfflinePunches(dataHelper, user);
    }

    private OfflinePunchList getOfflinePunches(DataHelper dataHelper, Person user)
    {
        return dataHelper.getPunches(user.getPersonNum());
    }

    /**
     * Deletes offline punches for the current user in the current server
     */
    public void deleteOfflinePunches()
    {
        // One helper serves both the session lookup and the delete, so both use the same server
        // database.
        DataHelper dataHelper = getDBHelper();
        Person user = dataHelper.getSession();

        deleteOfflinePunches(dataHelper, user);
    }

    /**
     * Deletes offline punches for the specified user from the specified server
     * @param server the server to delete the punches from
     * @param user the user for whom to delete the punches
     */
    public void deleteOfflinePunches(Server server, Person user)
    {
        // This works from the given server without needing a session; the user must not be null.
        DataHelper dataHelper = getDBHelper(server);

        deleteOfflinePunches(dataHelper, user);
    }

    /**
     * Deletes the given punches from the specified server
     * @param server the server to delete the punches from
     * @param punches the punches to delete
     */
    public void deleteOfflinePunches(Server server, OfflinePunchList punches)
    {
        getDBHelper(server).deletePunches(punches.getPunches());
    }

    private void deleteOfflinePunches(DataHelper dataHelper, Person user)
    {
        dataHelper.deletePunches(user.getPersonNum());
    }

    /*
     * BEGIN GLOBAL/DEVICE PROPERTY METHODS
     */
    /**
     * Stores a global property, storing it under the specified key
     * @param key The key to store this value under
     * @param value The Value to store
     */
    @Override
    public void setGlobalProperty(String key, String value)
    {
        getServerHelper().addOrUpdateGlobalProperty(key, value);
    }

    /**
     * Returns the value associated with the provided key, or an empty string
     * if one cannot be found
     * @param key A String that identifies the stored property
     * @return A Global Property or an empty string
     */
    @Override
    public String getGlobalProperty(String key)
    {
        String property = getServerHelper().getGlobalProperty(key);

        // Missing entries read as "", so callers cannot tell an absent key from one stored empty.
        return (property != null) ? property : "";
    }

    /**
     * Removes this keyed entry from the DB.
     * @param key The key to be deleted
     */
    @Override
    public void deleteGlobalProperty(String key)
    {
        getServerHelper().deleteGlobalProperty(key);
    }

    /**
     * Stores a device property, storing it under the specified key
     * @param key The key to store this value under
     * @param value The Value to store
     */
    @Override
    public void setDeviceProperty(String key, String value)
    {
        getServerHelper().addOrUpdateDeviceProperty(key, value);
    }

    /**
     * Returns the value associated with the provided key, or an empty string
     * if one cannot be found
     * @param key A String that identifies the stored property
     * @return A Device Property or an empty string
     */
    @Override
    public String getDeviceProperty(String key)
    {
        String property = getServerHelper().getDeviceProperty(key);

        // Missing entries read as "", so callers cannot tell an absent key from one stored empty.
        return (property != null) ? property : "";
    }

    /**
     * Removes this keyed entry from the DB
     * @param key The key to be deleted
     */
    @Override
    public void deleteDeviceProperty(String key)
    {
        getServerHelper().deleteDeviceProperty(key);
    }

    /**
     *  Sets the device token that will be used by push provider.
     *
     * @param token The token used by the push provider for the device
     */
    public void setFCMDeviceToken(String token)
    {
        setDeviceProperty(FCM_TOKEN, token);
    }

    /**
     * Gets the device token that will be used by push provider.
     *
     * @return The token used by the push provider for the device
     */
    public String getFCMDeviceToken()
    {
        return getDeviceProperty(FCM_TOKEN);
    }

    /**
     * Sets the sender id that will be used by push provider.
     *
     * @param senderId a string id of the sender
     */
    public void setSenderId(String senderId)
    {
        setDeviceProperty(PUSH_SENDER_ID, senderId);
    }

    /**
     * Gets the sender id used by the push provider.
     *
     * @return a string id of the sender
     */
    public String getSenderId()
    {
        return getDeviceProperty(PUSH_SENDER_ID);
    }

    /**
     * A synchronized method to get the currently managed notification ID and increment it.
     * @return A notification ID.
     */
    public synchronized int getAndIncrementNotificationID() {
        // The read and the write below run under this object's monitor, which both counters share.
        // Concurrent callers on the same instance therefore never receive the same ID.
        String value = getDeviceProperty(NOTIFICATION_ID);
        int nextId = 1;
       
        try {
            // Worked values: a stored "41" returns and stores 42. A missing or non-numeric value
            // makes parseInt throw, so the result stays 1. A stored "2147483647" wraps to a
            // negative sum, and the check below resets it to 1.
            nextId = Integer.parseInt(value) + 1;
           
            // We started at 1 and need to cap at 1. (Zero is not allowed.)
            if (nextId < 1) {
                nextId = 1;
            }
        } catch (NumberFormatException e) {
           // Nothing to do; initial is handled above.
        }
       
        // Store the new value.
        setDeviceProperty(NOTIFICATION_ID, Integer.toString(nextId));
       
        return nextId;
    }
   
    /**
     * A synchronized method to get the currently managed pending intent ID and increment it.
     * @return A pending intent ID.
     */
    public synchronized int getAndIncrementPendingIntentID() {
        String value = getDeviceProperty(PENDING_INTENT_ID);
        int nextId = 1;
       
        try {
            // The same rules as the notification counter apply: "0", an unparsable value or a
            // wrapped overflow all give 1.
            nextId = Integer.parseInt(value) + 1;
           
            // We started at 1 and need to cap at 1. (Zero is not allowed.)
            if (nextId < 1) {
                nextId = 1;
            }
        } catch (NumberFormatException e) {
            // Nothing to do; initial is handled above.
        }
       
        // Store the new value.
        setDeviceProperty(PENDING_INTENT_ID, Integer.toString(nextId));
       
        return nextId;
    }

    /**
     * Set the full URL for the current session server.
     *
     * @param fullUrl The full URL for the current session server
     */
    public void setFullSessionServerURL(String fullUrl) {
        getServerHelper().updateFullSessionServerURL(fullUrl);
    }

    /*
     * BEGIN MOBILE TASKS
     */
    /**
     * Retrieves the count of which opt-in prompt the user is currently viewing
     * @return count of opt-in prompts
     */
    public int getOptInPromptCount()
    {
        // The count stays 1 when there is no stored count (the helper's -1) or when anything
        // fails, including having no session.
        int newOptInCount = 1; // Set the default opt-in prompt count to 1

        try
        {
            Person person = getDBHelper().getSession();

            int currentOptInCount = getDBHelper().getPushPrimerCount(person.getPersonNum());
            // If it exists in the database, set newOptInCount to that count
            if (currentOptInCount != -1)
            {
                newOptInCount = currentOptInCount;
            }
        }
        catch (Exception e)
        {
            WFDLog.e(LOG_PREFIX + "Error getting the push notification primer count", e);
        }

        return newOptInCount;
    }

    /**
     * Sets the opt-in count which decides which prompt to display
     * @param optInCount value that dictates which prompt to show to the user
     */
    public void setOptInPromptCount(int optInCount)
    {
        try
        {
            Person person = getDBHelper().getSession();

            // Failures, including having no session, are only logged and nothing is stored.
            getDBHelper().addOrUpdatePushPrimerCount(person.getPersonNum(), optInCount);
        } catch (Exception e) {
            WFDLog.e(LOG_PREFIX + "Error saving the push notification primer count", e);
        }
    }

    /**
     * Set the flag indicating the state of notification permission in onPause
     *
     * @param permissionGranted whether permission was granted
     */
    public void setNotificationPermissionBeforeOnPause(boolean permissionGranted) {
        setDeviceProperty(NOTIFICATION_PERMISSION_BEFORE_ON_PAUSE,
                Boolean.toString(permissionGranted));
    }

    /**
     * Gets the flag indicating the state of notification permission in onPause
     *
     * @return notification permission state
     */
    public boolean getNotificationPermissionBeforeOnPause() {
        // Anything other than a stored "true", a missing entry included, reads as false.
        return Boolean.parseBoolean(getDeviceProperty(NOTIFICATION_PERMISSION_BEFORE_ON_PAUSE));
    }

    /**
     * Set the push token resource ID for the current session server.
     *
     * @param resourceID The push token resource ID.
     */
    public void setSessionPushTokenResourceId(String resourceID) {
        Server server = getServerHelper().getSession();
        if (server != null) {
            // The ID is stored by server id. With no session server the call does nothing.
            getServerHelper().addOrUpdateDevicePushTokenResourceID(server.getId(), resourceID);
        }
    }

	/**
	 * Adds a log tracing pass code to device properties
	 * @param passCode - The pass code
	 */
	public void setLogTracePassCode(String passCode) {
		setDeviceProperty(LOG_TRACING_PASS_CODE, passCode); 
	}

	/**
	 * Gets a log tracing pass code from device properties
	 * @return - The log tracing pass code
	 */
	public String getLogTracePassCode() {
		return getDeviceProperty(LOG_TRACING_PASS_CODE);
	}

	/**
	 * Removes a log pass code from device properties
	 */
	public void deleteLogTracePassCode() {
	    deleteDeviceProperty(LOG_TRACING_PASS_CODE);
	}

	/**
	 * Adds a log tracing salt to device properties
	 * @param passCode - The stored salt
	 */
	public void setLogTraceSalt(String salt) {
		setDeviceProperty(LOG_TRACING_SALT, salt); 
	}

	/**
	 * Gets a log tracing salt from device properties
	 * @return - The salt
	 */
	public String getLogTraceSalt() {
		return getDeviceProperty(LOG_TRACING_SALT);
	}

	/**
	 * Removes a log tracing salt from device properties
	 */
	public void deleteLogTraceSalt() {
	    deleteDeviceProperty(LOG_TRACING_SALT);
	}

	/**
	 * Adds a log tracing encoding buffer value to device properties
	 * @param ivBuffer - String encoded buffer IV
	 */
	public void setLogTraceIVBuffer(String ivBuffer) {
		setDeviceProperty(LOG_TRACING_IV_BUFFER, ivBuffer); 
	}

	/**
	 * Gets a log encoding IV buffer from device properties
	 * @return - IV buffer
	 */
	public String getIVBuffer() {
		return getDeviceProperty(LOG_TRACING_IV_BUFFER);
	}

	/**
	 * Clears the IV buffer for log encoding
	 */
	public void deleteIVBuffer() {
	    deleteDeviceProperty(LOG_TRACING_IV_BUFFER);
	}

    /**
     * Get the push token resource ID for the current session server.
     *
     * @return The push token resource ID for the current session server
     */
    public String getSessionPushTokenResourceId() {
        // Unlike the property getters, this returns null rather than "" when there is no session
        // server.
        String pushTokenResourceID = null;

        Server server = getServerHelper().getSession();
        if (server != null) {
            pushTokenResourceID = getServerHelper().getDevicePushTokenResourceID(server.getId());
        }

        return pushTokenResourceID;
    }

    /**
     * Delete the push token resource ID for the current session server.
     */
    public void deleteSessionPushTokenResourceId() {
        Server server = getServerHelper().getSession();
        if (server != null) {
            getServerHelper().deleteDevicePushTokenResourceID(server.getId());
        }
    }

    /**
     * Add realm and OAuth creds to the server database.
     *
     * @param realm The realm for these OAuth creds
     * @param creds The OAuth creds with which to update the server database
     */
    public void setRealmAndOAuthCreds(String realm, OAuthCredentialBean creds) {
        Server server = getServerHelper().getSession();
        if (server != null) {
            // The session server's last login time is stored together with the creds.
            getServerHelper().addOrUpdateRealmAndOAuthCreds(server.getId(), realm, creds, server.getLastLoginTime());
        }
    }

    /**
     * Get the OAuth creds for the specified realm.
     *
     * @param realm The realm to retrieve OAuth creds for
     * @return The OAuth creds for the specified realm
     */
    public OAuthCredentialBean getOAuthCredsByRealm(String realm) {
        return getServerHelper().getOAuthCredsByRealm(realm);
    }

    /**
     * Delete the OAuth creds for the specified realm.
     *
     * @param realm The realm for the OAuth creds to delete
     */
    public void deleteRealmAndOAuthCreds(String realm) {
        getServerHelper().deleteOAuthCredsByRealm(realm);
    }

    /**
     * Delete all OAuth creds from the server database.
     */
    public void deleteAllRealmAndOAuthCreds() {
        getServerHelper().deleteAllOAuthCredentials();
    }

    /**
     * Get the full server url for the associated realm.
     *
     * @param realm The realm whose URL will be returned
     * @return The full URL for the given realm
     */
    public String getFullServerUrlByRealm(String realm) {
        return getServerHelper().getServerUrlByRealm(realm);
    }

    /**
     * Get the server for the associated realm.
     *
     * @param realm The realm whose server will be returned
     * @return The server for the given realm
     */
    public Server getServerByRealm(String realm) {
        return getServerHelper().getServerByRealm(realm);
    }

    /**
     * Set the OAuth user tokens in a server database.
     *
     * @param tokens The tokens with which to update the server database
     * @param realm The realm associated with these tokens. This determines which server DB the tokens are saved in. Can
     *              be null if userNum is null.
     * @param userNum The user number associated with these tokens. Can be null if realm is null.
     */
    public void setUserOAuthTokens(OAuthTokenBean tokens, String realm, String userNum) {
        // Four cases, chosen by which arguments are null. Both null targets the session user and
        // only logs failures. Only userNum targets the current session's database and lets
        // exceptions reach the caller. Both set picks the database by realm. A realm without a
        // userNum only logs a warning and writes nothing.
        if (realm == null && userNum == null) {
            // Assume we're configuring for the current session.
            try {
                Person user = getDBHelper().getSession();
                getDBHelper().addOrUpdateOAuthTokens(user.getPersonNum(), tokens);
            } catch (Exception e) {
                WFDLog.e(LOG_PREFIX + "Error saving the user OAuth tokens for session", e);
            }
        } else if (realm == null) {
            // Assume we're configuring for the current session.
            DataHelper dbHelper = getDBHelper();
            dbHelper.addOrUpdateOAuthTokens(userNum, tokens);
        } else if (userNum != null) {
            // Configure according to the passed in params.
            String dbIdentifier = Integer.toString(getServerHelper().getRealmAndOAuthIDServerForeignKey(realm));
            DataHelper dbHelper = getDBHelper(dbIdentifier);
            dbHelper.addOrUpdateOAuthTokens(userNum, tokens);
        } else {
            // This isn't a valid option, both realm and userNum need to come in non-null for this to work.
            WFDLog.w(LOG_PREFIX + "Shouldn't pass in a realm but no personNum");
        }
    }

    /**
     * Get the OAuth user tokens in a server database.
     *
     * @param realm The realm associated with these tokens. This determines which server DB the tokens are saved in. Can
     *              be null if userNum is null.
     * @param userNum The user number associated with these tokens. Can be null if realm is null.
     * @return The OAuth tokens from the appropriate server user table
     */
    public OAuthTokenBean getUserOAuthTokens(String realm, String userNum) {
        // The session-failure and realm-without-userNum paths return this empty bean rather than
        // null.
        OAuthTokenBean tokens = new OAuthTokenBean();
        // Same four cases as setUserOAuthTokens; only the both-null case catches exceptions.
        if (realm == null && userNum == null) {
            // Assume we're configuring for the current session.
            try {
                Person user = getDBHelper().getSession();
                tokens = getDBHelper().getOAuthTokens(user.getPersonNum());
            } catch (Exception e) {
                WFDLog.e(LOG_PREFIX + "Error getting the user OAuth tokens for session", e);
            }
        } else if (realm == null) {
            // Assume we're configuring for the current session.
            DataHelper dbHelper = getDBHelper();
            tokens = dbHelper.getOAuthTokens(userNum);
        } else if (userNum != null) {
            // Configure according to the passed in params.
            String dbIdentifier = Integer.toString(getServerHelper().getRealmAndOAuthIDServerForeignKey(realm));
            DataHelper dbHelper = getDBHelper(dbIdentifier);
            tokens = dbHelper.getOAuthTokens(userNum);
        } else {
            // This isn't a valid option, both realm and userNum need to come in non-null for this to work.
            WFDLog.w(LOG_PREFIX + "Shouldn't pass in a realm but no personNum");
        }
        return tokens;
    }

    /**
     * Delete the OAuth user tokens in a server database.
     *
     * @param realm The realm associated with these tokens. This determines which server DB the tokens are saved in. Can
     *              be null if userNum is null.
     * @param userNum The user number associated with these tokens. Can be null if realm is null.
     */
    public void deleteUserOAuthTokens(String realm, String userNum) {
        // Same four cases as setUserOAuthTokens; a realm without a userNum deletes nothing.
        if (realm == null && userNum == null) {
            // Assume we're configuring for the current session.
            try {
                Person user = getDBHelper().getSession();
                getDBHelper().deleteOAuthTokens(user.getPersonNum());
            } catch (Exception e) {
                WFDLog.e(LOG_PREFIX + "Error deleting the user OAuth tokens for session", e);
            }
        } else if (realm == null) {
            // Assume we're configuring for the current session.
            DataHelper dbHelper = getDBHelper();
            dbHelper.deleteOAuthTokens(userNum);
        } else if (userNum != null) {
            // Configure according to the passed in params.
            String dbIdentifier = Integer.toString(getServerHelper().getRealmAndOAuthIDServerForeignKey(realm));
            DataHelper dbHelper = getDBHelper(dbIdentifier);
            dbHelper.deleteOAuthTokens(userNum);
        } else {
            // This isn't a valid option, both realm and userNum need to come in non-null for this to work.
            WFDLog.w(LOG_PREFIX + "Shouldn't pass in a realm but no personNum");
        }
    }

    /**
     * Delete all of the OAuth user tokens in all server databases.
     */
    public void deleteAllUserOAuthTokens() {
        List<Server> servers = getAllServers();

        // Each server is handled in its own try, so one failing database does not stop deletion on
        // the rest.
        for (Server server: servers) {
            try
            {
                WFDLog.d(LOG_PREFIX + "Deleting user OAuth tokens from server url=" + server.getUrl());
                DataHelper helper = getDBHelper(Integer.toString(server.getId()));
                helper.deleteAllOAuthTokens();
            }
            catch (Exception e) {
                WFDLog.e(LOG_PREFIX + ERROR_ACCESSING_USER_DB + server.getId(), e);
            }
        }
    }

    /**
     * Stores the configuration for a notification event.
     *
     * @param event The event configuration to store
     */
    public void saveEventConfiguration(Event event) {
        // A null event is ignored.
        if (event != null) {
            getServerHelper().addOrUpdateNotificationEventConfig(event);
        }
    }

    /**
     * Returns the stored event configuration.
     *
     * @param eventId The event ID to search by
     * @return The Event object configuring this event
     */
    public Event getEventConfiguration(String eventId) {
        return getServerHelper().getNotificationEventConfig(eventId);
    }

    /**
     * Deletes the configuration for this event
     *
     * @param eventId The event ID to search for and delete
     */
    public void deleteEventConfiguration(String eventId) {
        getServerHelper().deleteNotificationEventConfig(eventId);
    }

    public Person getLastLoggedInUserForServer(String url) {
        // The result is null when the URL is null, empty or unknown ("-1"). Otherwise it is
        // whatever that server's database reports.
        Person person = null;

        if (url != null && !url.isEmpty())
        {
            String id = getServerHelper().getServerIdStr(url);

            if (!id.equals(Integer.toString(ServerHelper.SERVER_NOT_FOUND)))
            {
                person = getDBHelper(id).getLastLoggedInUser();
            }
        }

        return person;
    }

    public String getLastUpdatedRealmForServer(String url) {
        // The result is null for a null or empty URL, and no lookup is made.
        String realm = null;

        if (url != null && !url.isEmpty())
        {
            realm = getServerHelper().getLastUpdatedRealmForServer(url);
        }

        return realm;
    }

    public void setSecureHeaderAllowed(int serverID, boolean isSecureHeaderAllowed) {
        // This targets a server by id and does not depend on the session.
        getServerHelper().setSecureHeaderAllowedForServer(serverID, isSecureHeaderAllowed);
    }
}
