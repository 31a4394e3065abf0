/*
 * Stores servers, login timing data, global and device key/value properties, push token resource
 * IDs per server, OAuth credentials per realm, and notification event configs with their actions,
 * using the sqlcipher database classes. One shared instance from getInstance serves all reads and
 * writes. Data methods take a database from the inherited dbProvider, run one or a few statements,
 * and release it in a finally block. Most failures are caught and logged, so callers get null,
 * empty or -1 results instead of exceptions. The schema steps createV1Schema to createV7Schema
 * build on one another and only work in ascending order.
 */
package com.pelviza.dimensions.enterprise.data;

import android.content.ContentValues;

import com.pelviza.dimensions.enterprise.data.beans.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.data.beans.Server;
import com.pelviza.dimensions.enterprise.logging.WFDLog;
import com.pelviza.dimensions.enterprise.notification.event.beans.Event;
import com.pelviza.dimensions.enterprise.notification.event.beans.EventAction;
import com.pelviza.dimensions.enterprise.util.WFDUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Tables are keyed three ways. SERVERS rows are found by URL, and their _id is stored as a foreign
 * key elsewhere. The property tables are keyed by KEY. The remaining tables are keyed by
 * SERVER_ID, REALM or MOBILEGROUP. None of these lookup columns has a UNIQUE constraint. Only the
 * addOrUpdate methods keep them unique, by looking a row up before choosing between insert and
 * update.
 */
public class ServerHelper extends BaseHelper {

    /* sessions flag
     * 0=no session
     * 1=existing session.
     */
    public static final int NO_SESSION = 0;
    /**
     * SESSION is written into SESSION_FLAG by setSession, and getSession and the full-session-URL
     * methods select rows by it. SESSION_FLAG has no default, so rows made by insertServer hold
     * NULL there until clearSession writes NO_SESSION to every row.
     */
    static final public int SESSION = 1;

    public static final String DATABASE_NAME = "com.pelviza.dimensions.enterprise.servers.v1";

    /**
     * SERVERS holds one row per server URL. Its AUTOINCREMENT _id is the value that
     * DEVICE_PUSH_TOKEN_RESOURCE_ID and REALM_AND_OAUTH store in SERVER_ID.
     */
    static final public String TABLE_SERVERS = "SERVERS";
    static final public String COL_URL = "URL";
    static final public String COL_DISPLAY_NAME = "DISPLAYNAME";
    static final public String COL_LAST_LOGIN_TIME = "LAST_LOGIN_TIME";
    static final public String COL_SESSION_FLAG = "SESSION_FLAG";
    static final public String COL_OFFLINE_WEB_BUNDLE_STORAGE_PATH = "OFFLINE_WEB_BUNDLE_STORAGE_PATH";
    static final public String COL_SERVER_TIME_AT_LOGIN = "SERVER_TIME_AT_LOGIN";
    static final public String COL_DEVICE_UPTIME_AT_LOGIN = "DEVICE_UPTIME_AT_LOGIN";
    static final public String COL_REBOOT_SINCE_LAST_LOGIN = "REBOOT_SINCE_LAST_LOGIN";
    /**
     * Full session URL, including the host. It was added in version 2 with an empty-string
     * default, and it is written only for rows that carry the session flag.
     */
    static final public String COL_FULL_SESSION_URL = "FULL_SESSION_URL";
    static final public String COL_SECURE_APP_HEADER_ALLOWED = "SECURE_APP_HEADER_ALLOWED";

    /**
     * The global and device property tables use the same column names, KEY and VALUE. The code
     * below uses COL_PROPERTY_KEY and COL_PROPERTY_VALUE for both tables.
     */
    static final public String TABLE_GLOBAL_PROPERTIES = "GLOBAL_PROPERTIES";
    static final public String COL_PROPERTY_KEY = "KEY";
    static final public String COL_PROPERTY_VALUE = "VALUE";

    static final public String TABLE_DEVICE_PROPERTIES = "DEVICE_PROPERTIES";
    /**
     * These strings equal COL_PROPERTY_KEY and COL_PROPERTY_VALUE, so both pairs of constants name
     * the same two columns of DEVICE_PROPERTIES.
     */
    static final public String COL_DEVICE_INFO_KEY = "KEY";
    static final public String COL_DEVICE_INFO_VALUE = "VALUE";

    /**
     * Holds one resource ID per server, looked up by SERVER_ID, which contains a SERVERS _id.
     */
    static final public String TABLE_DEVICE_PUSH_TOKEN_RESOURCE_ID = "DEVICE_PUSH_TOKEN_RESOURCE_ID";
    static final public String COL_SERVER_ID = "SERVER_ID";
    static final public String COL_RESOURCE_ID = "RESOURCE_ID";

    /**
     * A realm row ties a realm name to a SERVERS _id and to three OAuth strings, which are read
     * back as an OAuthCredentialBean. LAST_UPDATED_TIMESTAMP, added in version 5, selects the
     * newest realm for a server.
     */
    static final public String TABLE_REALM_AND_OAUTH = "REALM_AND_OAUTH";
    static final public String COL_REALM = "REALM";
    static final public String COL_CLIENT_ID = "CLIENT_ID";
    static final public String COL_CLIENT_SECRET = "CLIENT_SECRET";
    static final public String COL_APP_KEY = "APP_KEY";
    static final public String COL_LAST_UPDATED_TIMESTAMP = "LAST_UPDATED_TIMESTAMP";

    /**
     * Event config rows are keyed by MOBILEGROUP. Each row can own many rows in
     * NOTIFICATION_EVENT_ACTION_CONFIG that carry the same MOBILEGROUP string.
     */
    static final public String TABLE_NOTIFICATION_EVENT_CONFIG = "NOTIFICATION_EVENT_CONFIG";
    static final public String COL_MOBILEGROUP = "MOBILEGROUP";
    static final public String COL_ROLE = "ROLE";
    static final public String COL_EVENT = "EVENT";
    static final public String COL_CATEGORY_NAME = "CATEGORY_NAME";
    static final public String COL_CATEGORY_DISPLAY_NAME = "CATEGORY_DISPLAY_NAME";

    static final public String TABLE_NOTIFICATION_EVENT_ACTION_CONFIG = "NOTIFICATION_EVENT_ACTION_CONFIG";
    static final public String COL_ACTION_NAME = "NAME";
    static final public String COL_ACTION_DISPLAY_NAME = "DISPLAY_NAME";
    /**
     * Same string as COL_URL, but it names a column of the action table, not of SERVERS.
     */
    static final public String COL_ACTION_URL = "URL";
    static final public String COL_ACTION_WFD_NAVIGATION_URL = "WFD_NAVIGATION_URL";

    /**
     * Row id column shared by every table. SERVERS and the first GLOBAL_PROPERTIES use
     * AUTOINCREMENT; the other tables use a plain INTEGER PRIMARY KEY.
     */
    static final public String ID = "_id";

    // Current DB version.
    static final public int SCHEMA_VERSION = 7;

    /**
     * Booleans are stored as integers. Readers compare the stored value with TRUE_COLUMN_VALUE, so
     * any value other than 1 reads as false.
     */
    static public final int TRUE_COLUMN_VALUE = 1;
    static public final int FALSE_COLUMN_VALUE = 0;

    /**
     * Both not-found markers are -1, so a missing realm's server id (PROPERTY_NOT_FOUND) can be
     * passed straight into server lookups that test for SERVER_NOT_FOUND. SQLite AUTOINCREMENT ids
     * start at 1, so no row inserted here gets id -1.
     */
    static final public int PROPERTY_NOT_FOUND = -1;
    static final public int SERVER_NOT_FOUND = -1;

    static final public String SERVER_NOT_FOUND_EXCEPTION_MESSAGE = "Server not found";
    static final public String NO_SESSION_EXCEPTION_MESSAGE = "Session not found";

    /**
     * Singleton.
     */
    static private ServerHelper instance = null;

    /**
     * Creates the single instance lazily. The static synchronized modifier locks the class, so
     * concurrent first calls cannot build two helpers. Instance methods lock the instance itself,
     * which is a different monitor.
     */
    static synchronized public ServerHelper getInstance() {
        if (null == instance) {
            instance = new ServerHelper();
        }

        return instance;
    }

    /**
     * @warning May only be used in unit tests.
     */
    static synchronized public void setInstance(ServerHelper anInstance) {
        // Only allow for unit test,
        if (WFDUtils.isUnitTest()) {
            instance = anInstance;
        }
        else {
            // Outside unit tests, replacing the shared helper is refused with an unchecked
            // exception, so production code must never reach this branch.
            throw new RuntimeException("Dude!  This method is for unit tests only.");
        }
    }

    /**
     * Singleton.
     */
    protected ServerHelper() {
        // Passes the application context from WFDUtils, DATABASE_NAME and SCHEMA_VERSION to the
        // base class. getSchemaVersion reports the same constant, so both routes into the base
        // class give the same version.
        super(WFDUtils.getInstance().getAppContext(), DATABASE_NAME, null, SCHEMA_VERSION);
        logPrefix = "ServerHelper::";
    }

    @Override
    protected String getDbNameForLogging() {
        return "WFDimensions-server";
    }

    /**
     * Adds WFD_NAVIGATION_URL to the action table created in version 4, giving existing rows ''.
     * SQLite rejects ALTER TABLE ADD COLUMN for a column that already exists, so this step must
     * run exactly once, after createV4Schema.
     */
    public void createV7Schema(SQLiteDatabase theDb) {
        logI("Creating version 7 server db schema...");

        // Adding the wfd navigation url column to the notification event action config table.
        logI("Adding wfd navigation url column to notification event action config table, default existing rows to empty strings.");
        // The DEFAULT '' also covers later inserts that omit the column, although
        // insertNotificationEventActionConfig always writes it.
        String addColumn = "ALTER TABLE " +
                TABLE_NOTIFICATION_EVENT_ACTION_CONFIG +
                " ADD COLUMN " +
                COL_ACTION_WFD_NAVIGATION_URL +
                " TEXT DEFAULT '';";
        theDb.execSQL(addColumn);
    }

    /**
     * Adds SECURE_APP_HEADER_ALLOWED to SERVERS with default 0. Existing servers, and servers
     * later inserted by insertServer, read as not allowed until setSecureHeaderAllowedForServer
     * writes 1.
     */
    public void createV6Schema(SQLiteDatabase theDb) {
        logI("Creating version 6 server db schema...");

        // Adding the secure app header allowed column to the servers table.
        logI("Adding secure app header allowed column to server table. Defaults to " +
                FALSE_COLUMN_VALUE +
                " (false).");
        String addColumn = "ALTER TABLE " +
                TABLE_SERVERS +
                " ADD COLUMN " +
                COL_SECURE_APP_HEADER_ALLOWED +
                " INTEGER DEFAULT " +
                FALSE_COLUMN_VALUE +
                ";";
        theDb.execSQL(addColumn);
    }

    /**
     * Adds LAST_UPDATED_TIMESTAMP to the realm table from version 3. Existing rows get 0, which
     * the '> 0' filter in getLastUpdatedRealmForServer excludes, so those realms are never picked
     * as last updated until they are written again with a positive time.
     */
    public void createV5Schema(SQLiteDatabase theDb) {
        logI("Creating version 5 server db schema...");

        // Adding the last updated timestamp column to the realm and oauth table.
        logI("Adding last updated timestamp column to realm and oauth table. Defaults to 0.");
        String addColumn = "ALTER TABLE " +
                TABLE_REALM_AND_OAUTH +
                " ADD COLUMN " +
                COL_LAST_UPDATED_TIMESTAMP +
                " INTEGER DEFAULT 0;";
        theDb.execSQL(addColumn);
    }

    /**
     * Creates the two notification tables. Neither has WFD_NAVIGATION_URL yet; createV7Schema adds
     * it later.
     */
    public void createV4Schema(SQLiteDatabase theDb) {
        logI("Creating version 4 server db schema...");

        // Creating new notification event config table.
        logI("Creating notification event config table.");
        String createStatement = "CREATE TABLE " +
                TABLE_NOTIFICATION_EVENT_CONFIG +
                " (" +
                ID +
                " INTEGER PRIMARY KEY, " +
                COL_MOBILEGROUP +
                " TEXT, " +
                COL_ROLE +
                " TEXT," +
                COL_EVENT +
                " TEXT," +
                COL_CATEGORY_NAME +
                " TEXT," +
                COL_CATEGORY_DISPLAY_NAME +
                " TEXT" +
                ");";
        theDb.execSQL(createStatement);

        // Creating new notification event action config table.
        logI("Creating notification event action config table.");
        // Actions reference their event through the MOBILEGROUP string rather than an _id.
        // Rewriting an event row therefore leaves its actions linked, as long as the group string
        // stays the same.
        createStatement = "CREATE TABLE " +
                TABLE_NOTIFICATION_EVENT_ACTION_CONFIG +
                " (" +
                ID +
                " INTEGER PRIMARY KEY, " +
                COL_MOBILEGROUP +
                " TEXT, " +
                COL_ACTION_NAME +
                " TEXT," +
                COL_ACTION_DISPLAY_NAME +
                " TEXT," +
                COL_ACTION_URL +
                " TEXT," +
                "FOREIGN KEY(" +
                COL_MOBILEGROUP +
                ") REFERENCES " +
                TABLE_NOTIFICATION_EVENT_CONFIG +
                "(" +
                COL_MOBILEGROUP +
                ") " +
                ");";
        theDb.execSQL(createStatement);
    }

    /**
     * Creates the realm table, whose SERVER_ID refers to SERVERS._id. The timestamp column is not
     * part of this statement; createV5Schema adds it.
     */
    public void createV3Schema(SQLiteDatabase theDb) {
        logI("Creating version 3 server db schema...");

        // Creating the realm and oauth table.
        logI("Creating realm and oauth table.");
        String createStatement = "CREATE TABLE " +
                TABLE_REALM_AND_OAUTH +
                " (" +
                ID +
                " INTEGER PRIMARY KEY, " +
                COL_SERVER_ID +
                " INTEGER, " +
                COL_REALM +
                " TEXT," +
                COL_CLIENT_ID +
                " TEXT," +
                COL_CLIENT_SECRET +
                " TEXT," +
                COL_APP_KEY +
                " TEXT," +
                "FOREIGN KEY(" +
                COL_SERVER_ID +
                ") REFERENCES " +
                TABLE_SERVERS +
                "(" +
                ID +
                ") " +
                ");";
        theDb.execSQL(createStatement);
    }

    /**
     * Upgrades a version 1 database in four steps: two new tables, a new SERVERS column, and a
     * rebuild of GLOBAL_PROPERTIES. Only the rebuild runs inside a transaction; the first three
     * statements are outside it.
     */
    public void createV2Schema(SQLiteDatabase theDb) {
        logI("Creating version 2 server db schema...");

        // Creating the device properties table.
        logI("Creating device properties table.");
        String createStatement = "CREATE TABLE " +
                TABLE_DEVICE_PROPERTIES +
                " (" +
                ID +
                " INTEGER PRIMARY KEY, " +
                COL_PROPERTY_KEY +
                " TEXT," +
                COL_PROPERTY_VALUE +
                " TEXT" +
                ");";
        theDb.execSQL(createStatement);

        // Creating the device push token resource ID table.
        logI("Creating device push token resource ID table.");
        createStatement = "CREATE TABLE " +
                TABLE_DEVICE_PUSH_TOKEN_RESOURCE_ID +
                " (" +
                ID +
                " INTEGER PRIMARY KEY, " +
                COL_SERVER_ID +
                " INTEGER, " +
                COL_RESOURCE_ID +
                " TEXT," +
                "FOREIGN KEY(" +
                COL_SERVER_ID +
                ") REFERENCES " +
                TABLE_SERVERS +
                "(" +
                ID +
                ") " +
                ");";
        theDb.execSQL(createStatement);

        // Adding new column to the server table for the full session url.
        logI("Adding full WFD server url column to servers table, default existing rows to empty strings.");
        // Existing servers receive '' as their full session URL. This matches the '' fallback that
        // getServerFullURL passes to the base lookup.
        String addColumn = "ALTER TABLE " +
                TABLE_SERVERS +
                " ADD COLUMN " +
                COL_FULL_SESSION_URL +
                " TEXT DEFAULT '';";
        theDb.execSQL(addColumn);

        // Removing the auto increment from global properties table.
        logI("Removing autoincrement from global properties table");
        // SQLite cannot remove AUTOINCREMENT from an existing column, so the table is rebuilt by
        // rename, create, copy and drop. The transaction makes these four statements take effect
        // together or not at all.
        theDb.beginTransaction();
        try {
            String tmpName = "tmp_" + TABLE_GLOBAL_PROPERTIES;

            logD("Rename global_properties to tmp_global_properties");
                String renameTable = "ALTER TABLE " + TABLE_GLOBAL_PROPERTIES + " RENAME TO " + tmpName + ";";
            theDb.execSQL(renameTable);

            logD("Recreate global_properties without autoincrement");
            String recreateTable = "CREATE TABLE " +
                    TABLE_GLOBAL_PROPERTIES +
                    " (" +
                    ID +
                    " INTEGER PRIMARY KEY, " +
                    COL_PROPERTY_KEY +
                    " TEXT," +
                    COL_PROPERTY_VALUE +
                    " TEXT" +
                    ");";
            // The new table still declares INTEGER PRIMARY KEY, which in SQLite aliases the rowid
            // and assigns ids automatically. Only AUTOINCREMENT's rule against reusing ids of
            // deleted rows is dropped.
            theDb.execSQL(recreateTable);

            logD("Copy existing values over from old table to new one");
            // Only KEY and VALUE are copied, so SQLite assigns new _id values to the copied rows.
            // No code here stores a global property _id; getPropertyID only compares it with
            // PROPERTY_NOT_FOUND.
            String copyValues = "INSERT INTO " + TABLE_GLOBAL_PROPERTIES + "(" + COL_PROPERTY_KEY + ", " + COL_PROPERTY_VALUE + ") SELECT " + COL_PROPERTY_KEY + ", " + COL_PROPERTY_VALUE + " FROM " + tmpName + ";";
            theDb.execSQL(copyValues);

            logD("Delete the old table");
            String deleteTable = "DROP TABLE " + tmpName + ";";
            theDb.execSQL(deleteTable);
            // Success is marked only after all four statements. If any execSQL throws first,
            // endTransaction in the finally block rolls back the whole rebuild.
            theDb.setTransactionSuccessful();
        }
        catch (Exception e) {
            // The failure is logged but not rethrown, so the upgrade goes on with
            // GLOBAL_PROPERTIES left as it was before this block.
            logE("Exception during database transaction on global properties table", e);
        }
        finally {
            theDb.endTransaction();
        }
    }

    /**
     * Creates SERVERS and GLOBAL_PROPERTIES, which the later steps build on. createV2Schema and
     * createV6Schema alter the SERVERS table made here, and createV2Schema rebuilds
     * GLOBAL_PROPERTIES.
     */
    public void createV1Schema(SQLiteDatabase theDb) {
        logI("Creating version 1 server db schema...");

        logI("Creating servers table.");
        // LAST_LOGIN_TIME, SESSION_FLAG and OFFLINE_WEB_BUNDLE_STORAGE_PATH have no default, so a
        // row created by insertServer holds NULL in them until an update writes them. The two
        // timing columns default to 0 and the reboot flag to FALSE_COLUMN_VALUE.
        String createStatement = "CREATE TABLE " +
                TABLE_SERVERS +
                " (" +
                ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_URL +
                " TEXT," +
                COL_DISPLAY_NAME +
                " TEXT," +
                COL_LAST_LOGIN_TIME +
                " INTEGER," +
                COL_SESSION_FLAG +
                " INTEGER," +
                COL_OFFLINE_WEB_BUNDLE_STORAGE_PATH +
                " TEXT," +
                COL_SERVER_TIME_AT_LOGIN +
                " INTEGER DEFAULT 0," +
                COL_DEVICE_UPTIME_AT_LOGIN +
                " INTEGER DEFAULT 0," +
                COL_REBOOT_SINCE_LAST_LOGIN +
                " INTEGER DEFAULT " +
                FALSE_COLUMN_VALUE +
                ");";
        theDb.execSQL(createStatement);

        logI("Creating global properties table.");
        createStatement = "CREATE TABLE " +
                TABLE_GLOBAL_PROPERTIES +
                " (" +
                ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_PROPERTY_KEY +
                " TEXT," +
                COL_PROPERTY_VALUE +
                " TEXT" +
                ");";
        theDb.execSQL(createStatement);
    }

    /**
     * Add or update the URL server in the servers table.
     */
    synchronized public void addOrUpdateServer(Server server) {

        // The URL and name are read before the try block so that the catch block can include them
        // in its log line.
        String serverUrl = server.getUrl();
        String serverName = server.getDisplayName();
        try {
            // The URL identifies a server, so a row found by URL is updated rather than
            // duplicated. For example, two calls with the same URL and the names 'A' and then 'B'
            // leave one row named 'B'.
            int serverId = getServerID(serverUrl);

            if (serverId == SERVER_NOT_FOUND) {
                insertServer(server);
            }
            else {
                // Update the entry of the server.
                server.setId(serverId);
                // setId writes the found id back into the caller's Server, and updateServer then
                // uses that id to target the row. After the call the argument carries the database
                // id; a newly inserted server does not get its id set here.
                updateServer(server);
            }
        }
        catch (Throwable th) {
            // Errors are printed and logged but not passed on, so the caller cannot tell that the
            // insert or update failed.
            th.printStackTrace();
            logE("Failure in addOrUpdateServer, " +
                            "url=" +
                            serverUrl +
                            ", name=" +
                            serverName,
                    th);
        }
    }

    /**
     * Get server by url.
     */
    synchronized public Server getServerByUrl(String url) {

        SQLiteDatabase dbReadInstance = null;
        Cursor cursor = null;
        Server server = null;
        try {
            // Returns null when no row has this URL or when the read fails. getServerById instead
            // returns a Server whose id is SERVER_NOT_FOUND.
            dbReadInstance = dbProvider.getDatabase();

            cursor = dbReadInstance.query(TABLE_SERVERS,
                    new String[] {
                            ID,
                            COL_DISPLAY_NAME,
                            COL_LAST_LOGIN_TIME,
                            COL_SERVER_TIME_AT_LOGIN,
                            COL_DEVICE_UPTIME_AT_LOGIN,
                            COL_OFFLINE_WEB_BUNDLE_STORAGE_PATH,
                            COL_REBOOT_SINCE_LAST_LOGIN,
                            COL_SESSION_FLAG,
                            COL_FULL_SESSION_URL,
                            COL_SECURE_APP_HEADER_ALLOWED
                    },
                    COL_URL +
                            " = ?",
                    new String[]{
                            url
                    },
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logI("Did not find server of url:  " + url + " in DB.");
            }
            else {
                // If several rows share the URL, only the first one the cursor returns is used.
                cursor.moveToFirst();

                // Column indexes follow the projection array above. Adding or reordering a
                // projected column means shifting every index here.
                int id = cursor.getInt(0);
                String serverName = cursor.getString(1);
                long lastLoginTime = cursor.getLong(2);
                long serverTime = cursor.getLong(3);
                long deviceUptime = cursor.getLong(4);
                String offlinePath = cursor.getString(5);
                boolean rebootSinceLastLogin = (cursor.getInt(6) == TRUE_COLUMN_VALUE);
                boolean sessionFlag = (cursor.getInt(7) == TRUE_COLUMN_VALUE);
                String fullURL = cursor.getString(8);
                boolean secureAppHeaderAllowed = (cursor.getInt(9) == TRUE_COLUMN_VALUE);

                server = new Server();
                server.setId(id);
                server.setDisplayName(serverName);
                // URL is not in the projection, so the argument is stored; it equals the matched
                // column value.
                server.setUrl(url);
                server.setLastLoginTime(lastLoginTime);
                server.setServerTimeMS(serverTime);
                server.setDeviceUptimeMS(deviceUptime);
                server.setOfflineBundlePath(offlinePath);
                server.setRebootSinceLastLoginFlag(rebootSinceLastLogin);
                server.setSessionFlag(sessionFlag);
                server.setFullSessionURL(fullURL);
                server.setSecureAppHeaderAllowed(secureAppHeaderAllowed);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            logE("Failure in getServer, url=" +
                    url,
                    t);
        }
        finally {
            if (null != cursor)
                cursor.close();

            dbProvider.releaseDatabase(dbReadInstance);
        }

        return server;
    }

    /**
     * Get server by id.
     */
    synchronized public Server getServerById(int id) {

        SQLiteDatabase dbReadInstance = null;
        Cursor cursor = null;
        Server server = null;
        try {
            dbReadInstance = dbProvider.getDatabase();

            // Selects by _id. String.valueOf makes the bound argument, for example 12 becomes
            // '12'. SQLite converts it to an integer for comparison because the column has INTEGER
            // affinity.
            cursor = dbReadInstance.query(TABLE_SERVERS,
                    new String[]{
                            COL_URL,
                            COL_DISPLAY_NAME,
                            COL_LAST_LOGIN_TIME,
                            COL_SERVER_TIME_AT_LOGIN,
                            COL_DEVICE_UPTIME_AT_LOGIN,
                            COL_OFFLINE_WEB_BUNDLE_STORAGE_PATH,
                            COL_REBOOT_SINCE_LAST_LOGIN,
                            COL_SESSION_FLAG,
                            COL_FULL_SESSION_URL,
                            COL_SECURE_APP_HEADER_ALLOWED
                    },
                    ID +
                            " = ?",
                    new String[]{
                            String.valueOf(id)
                    },
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                // A missing id produces a Server with id SERVER_NOT_FOUND, never null, so callers
                // check getId() rather than testing for null. getServerByRealm returns this object
                // for unknown realms.
                logI("Did not find server of ID:  " + id + " in DB. Returning empty server with " + SERVER_NOT_FOUND + " ID");
                server = new Server();
                server.setId(SERVER_NOT_FOUND);
            }
            else {
                cursor.moveToFirst();

                String url = cursor.getString(0);
                String serverName = cursor.getString(1);
                long lastLoginTime = cursor.getLong(2);
                long serverTime = cursor.getLong(3);
                long deviceUptime = cursor.getLong(4);
                String offlinePath = cursor.getString(5);
                boolean rebootSinceLastLogin = (cursor.getInt(6) == TRUE_COLUMN_VALUE);
                boolean sessionFlag = (cursor.getInt(7) == TRUE_COLUMN_VALUE);
                String fullURL = cursor.getString(8);
                boolean secureAppHeaderAllowed = (cursor.getInt(9) == TRUE_COLUMN_VALUE);

                server = new Server();
                server.setId(id);
                server.setDisplayName(serverName);
                server.setUrl(url);
                server.setLastLoginTime(lastLoginTime);
                server.setServerTimeMS(serverTime);
                server.setDeviceUptimeMS(deviceUptime);
                server.setOfflineBundlePath(offlinePath);
                server.setRebootSinceLastLoginFlag(rebootSinceLastLogin);
                server.setSessionFlag(sessionFlag);
                server.setFullSessionURL(fullURL);
                server.setSecureAppHeaderAllowed(secureAppHeaderAllowed);
            }
        }
        catch (Exception ex) {
            logE("Failure in getServer, ID=" +
                            id +
                            ". Returning empty server with " +
                            SERVER_NOT_FOUND +
                            " ID",
                    ex);
            // A read error also yields the not-found Server, so a failed query and a missing row
            // look the same to the caller.
            server = new Server();
            server.setId(SERVER_NOT_FOUND);
        }
        finally {
            if (null != cursor)
                cursor.close();

            dbProvider.releaseDatabase(dbReadInstance);
        }

        return server;
    }

    /**
     * Get all servers.
     */
    synchronized public List<Server> getAllServers() {

        // Returns an empty list, never null, when the table is empty or the query fails. If a row
        // throws partway through the loop, the servers read so far are returned unsorted.
        List<Server> list = new ArrayList<Server>();
        SQLiteDatabase dbInstance = null;
        Cursor cursor = null;
        try {
            dbInstance = dbProvider.getDatabase();

            cursor = dbInstance.query(TABLE_SERVERS,
                    new String[]{
                            ID,
                            COL_URL,
                            COL_DISPLAY_NAME,
                            COL_LAST_LOGIN_TIME,
                            COL_SERVER_TIME_AT_LOGIN,
                            COL_DEVICE_UPTIME_AT_LOGIN,
                            COL_OFFLINE_WEB_BUNDLE_STORAGE_PATH,
                            COL_REBOOT_SINCE_LAST_LOGIN,
                            COL_SESSION_FLAG,
                            COL_FULL_SESSION_URL,
                            COL_SECURE_APP_HEADER_ALLOWED
                    },
                    null,
                    null,
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logI("Did not find any server entries in DB.");
            }
            else {
                // The do-while after moveToFirst is valid because the count check above guarantees
                // at least one row. The list is then sorted with SortByLastLogin, newest login
                // first.
                cursor.moveToFirst();

                // Indexes are shifted by one compared with getServerById, because this projection
                // starts with _id.
                do {
                    int id = cursor.getInt(0);
                    String url = cursor.getString(1);
                    String displayName = cursor.getString(2);
                    long lastLoginTime = cursor.getLong(3);
                    long serverTime = cursor.getLong(4);
                    long deviceUptime = cursor.getLong(5);
                    String offlinePath = cursor.getString(6);
                    boolean rebootSinceLastLogin = (cursor.getInt(7) == TRUE_COLUMN_VALUE);
                    boolean sessionFlag = (cursor.getInt(8) == TRUE_COLUMN_VALUE);
                    String fullURL = cursor.getString(9);
                    boolean secureAppHeaderAllowed = (cursor.getInt(10) == TRUE_COLUMN_VALUE);

                    Server server = new Server();
                    server.setId(id);
                    server.setDisplayName(displayName);
                    server.setUrl(url);
                    server.setLastLoginTime(lastLoginTime);
                    server.setServerTimeMS(serverTime);
                    server.setDeviceUptimeMS(deviceUptime);
                    server.setOfflineBundlePath(offlinePath);
                    server.setRebootSinceLastLoginFlag(rebootSinceLastLogin);
                    server.setSessionFlag(sessionFlag);
                    server.setFullSessionURL(fullURL);
                    server.setSecureAppHeaderAllowed(secureAppHeaderAllowed);
                    list.add(server);
                } while (cursor.moveToNext());

                // Sort by last login time.
                Collections.sort(list, new SortByLastLogin());
            }
        }
        catch (Throwable th) {
            th.printStackTrace();
            logE("Error getting all server entries", th);
        }
        finally {
            if (null != cursor)
                cursor.close();

            dbProvider.releaseDatabase(dbInstance);
        }

        return list;
    }

    /**
     * Insert the server name and url into the db.
     */
    protected void insertServer(Server server) {

        // Writes only URL and display name; every other column takes its default or NULL. This
        // method is not synchronized, but addOrUpdateServer calls it while holding the instance
        // lock. The row id returned by insert is discarded, and failures are only logged.
        SQLiteDatabase dbInstance = null;
        try {
            ContentValues rowValues = createContentValues();

            dbInstance = dbProvider.getDatabase();

            put(rowValues, COL_URL, server.getUrl());
            put(rowValues, COL_DISPLAY_NAME, server.getDisplayName());

            logI("Inserting server: " +
                    server.getDisplayName() +
                    ", url=" +
                    server.getUrl());

            dbInstance.insert(TABLE_SERVERS,
                    null,
                    rowValues);
        }
        catch (Throwable th) {
            logE("Error inserting server:" +
                            server.getUrl(),
                    th);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Update the server in table.
     */
    protected void updateServer(Server server) {

        // Rewrites URL and display name on the row whose _id equals server.getId(). If no row has
        // that id, nothing changes and no error is raised.
        SQLiteDatabase dbReadInstance = null;
        try {
            dbReadInstance = dbProvider.getDatabase();

            ContentValues rowValues = createContentValues();
            put(rowValues, COL_URL, server.getUrl());
            put(rowValues, COL_DISPLAY_NAME, server.getDisplayName());

            dbReadInstance.update(TABLE_SERVERS,
                    rowValues,
                    ID + " = ?",
                    new String[]{String.valueOf(server.getId())});

            logI("Updating server: " +
                    server.getDisplayName() +
                    ", url=" +
                    server.getUrl());
        }
        catch (Throwable th) {
            logE("Error updating server:" +
                    server.getUrl(),
                    th);
        }
        finally {
            dbProvider.releaseDatabase(dbReadInstance);
        }
    }

    /**
     * Delete a server matching the provided unique ID.
     */
    public void deleteServer(Server server) {

        // Deletes by _id, not by URL. getDatabase is called before the try, so an exception from
        // it reaches the caller, and this method does not take the instance lock. Rows in
        // REALM_AND_OAUTH and DEVICE_PUSH_TOKEN_RESOURCE_ID that refer to this id are left in
        // place.
        SQLiteDatabase db = dbProvider.getDatabase();
        try {
            logI("Will attempt to delete server of URL: " +
                    server.getUrl());

            int num = db.delete(TABLE_SERVERS,
                    ID +
                            "=?",
                    new String[]{
                            Integer.toString(server.getId())
                    });

            WFDLog.d("Server rows deleted: " +
                    num);
        }
        catch (Exception ex) {
            logE("Error deleting server " +
                            server.getUrl(),
                    ex);
        }
        finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Get server ID from the servers table by the server URL. Return SERVER_NOT_FOUND (-1) if not found.
     */
    protected int getServerID(String url) {

        // Delegates to the base helper with the table, the column to match, the match value, the
        // column to return, and the fallback. addOrUpdateServer and getLastUpdatedRealmForServer
        // use it to turn a URL into an id.
        return getColumnIntValue(TABLE_SERVERS,
                COL_URL,
                url,
                ID,
                SERVER_NOT_FOUND);
    }

    /**
     * Get server ID as a string from the servers table by the server URL. Return SERVER_NOT_FOUND (-1) if not found.
     */
    protected String getServerIdStr(String url) {

        // An unknown URL gives the string "-1", not null or an empty string.
        int serverId = getColumnIntValue(TABLE_SERVERS,
                COL_URL,
                url,
                ID,
                SERVER_NOT_FOUND);

        return Integer.toString(serverId);
    }

    /**
     * Update the last login time given a server URL, threadsafe.
     */
    synchronized public void updateLastLoginTimeMS(String serverUrl, long loginTime) {

        // Keyed by URL, so the SERVERS row must already exist; an unknown URL updates no rows and
        // raises no error. The stored value drives the newest-first order in getAllServers.
        SQLiteDatabase dbInstance = null;
        try {
            ContentValues rowValues = createContentValues();
            dbInstance = dbProvider.getDatabase();
            put(rowValues, COL_LAST_LOGIN_TIME, loginTime);

            logI("Updating server time at login: url=" +
                    serverUrl +
                    ", loginTime= " +
                    loginTime);

            dbInstance.update(TABLE_SERVERS,
                    rowValues,
                    COL_URL +
                            " = ?",
                    new String[]{
                            serverUrl
                    });
        }
        catch (Throwable t) {
            logE("Error updating server time at login: url=" +
                    serverUrl +
                    ", loginTime= " +
                    loginTime,
                    t);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Get the server's full url by using the server id
     * @return full server URL, including host name
     */
    protected String getServerFullURL(int serverId) {

        // Reads FULL_SESSION_URL for the server with this _id; '' is the fallback passed to the
        // base helper. getServerUrlByRealm calls this with the SERVER_ID found for a realm, which
        // is -1 when the realm is absent.
        return (String) getColumnValue(TABLE_SERVERS,
                ID,
                Integer.toString(serverId),
                COL_FULL_SESSION_URL,
                String.class,
                "");
    }

    /**
     * Update the offline path given a server url, threadsafe.
     */
    synchronized public void updateOfflinePath(String serverUrl, String path) {

        // Like the other URL-keyed updates, this writes nothing when no row has the URL.
        SQLiteDatabase dbInstance = null;
        try {
            ContentValues rowValues = createContentValues();
            dbInstance = dbProvider.getDatabase();
            put(rowValues, COL_OFFLINE_WEB_BUNDLE_STORAGE_PATH, path);

            logI("Updating offline path: url=" +
                    serverUrl +
                    ", path= " +
                    path);

            dbInstance.update(TABLE_SERVERS,
                    rowValues,
                    COL_URL +
                            " = ?",
                    new String[]{
                            serverUrl
                    });
        }
        catch (Throwable t) {
            logE("Error updating offline path: url=" +
                    serverUrl +
                    ", path= " +
                    path,
                    t);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Get the offline path given a server url, threadsafe.
     */
    synchronized public String getOfflinePath(String serverUrl) {

        // Starts as '', so a missing server or a failed read returns an empty path. A row whose
        // path was never written holds NULL in this column.
        String path = "";
        SQLiteDatabase dbReadInstance = null;
        Cursor cursor = null;
        try {
            dbReadInstance = dbProvider.getDatabase();

            cursor = dbReadInstance.query(TABLE_SERVERS,
                    new String[]{
                            COL_OFFLINE_WEB_BUNDLE_STORAGE_PATH
                    },
                    COL_URL +
                            " = ?",
                    new String[]{
                            serverUrl
                    },
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logI("Did not find the server in DB.");
            }
            else {
                cursor.moveToFirst();
                path = cursor.getString(0);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            logE("Failure reading session.", t);
        }
        finally {
            if (null != cursor)
                cursor.close();

            dbProvider.releaseDatabase(dbReadInstance);
        }

        return path;
    }

    /**
     * Update the device uptime and current time given a server url, threadsafe.
     */
    synchronized public void updateServerTimeMSAndDeviceUptimeMS(String serverUrl, long serverTimeMS, long deviceUptimeMS) {

        // Both values are written in one update, so the stored pair comes from the same call.
        // getServerTimeMS and getDeviceUptimeMSAtLastLogin read them back separately.
        SQLiteDatabase dbInstance = null;
        try {
            ContentValues rowValues = createContentValues();
            dbInstance = dbProvider.getDatabase();
            put(rowValues, COL_SERVER_TIME_AT_LOGIN, serverTimeMS);
            put(rowValues, COL_DEVICE_UPTIME_AT_LOGIN, deviceUptimeMS);

            logI("Updating server time at login: url=" +
                    serverUrl +
                    ", loginTime= " +
                    serverTimeMS +
                    ", device uptime= " +
                    deviceUptimeMS);

            dbInstance.update(TABLE_SERVERS,
                    rowValues,
                    COL_URL +
                            " = ?",
                    new String[]{
                            serverUrl
                    });
        }
        catch (Throwable t) {
            logE("Error updating server time at login: url=" +
                    serverUrl +
                    ", loginTime= " +
                    serverTimeMS +
                    ", device uptime= " +
                    deviceUptimeMS,
                    t);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Get the server time at the last login given a server url, threadsafe.
     */
    synchronized public long getServerTimeMS(String serverUrl) {

        SQLiteDatabase dbReadInstance = null;
        Cursor cursor = null;
        // -1 marks a missing server or a failed read. A row whose time was never written holds the
        // column default 0, so 0 and -1 mean different things.
        long time = -1;
        try {
            dbReadInstance = dbProvider.getDatabase();

            cursor = dbReadInstance.query(TABLE_SERVERS,
                    new String[]{
                            COL_SERVER_TIME_AT_LOGIN
                    },
                    COL_URL +
                            " = ?",
                    new String[]{
                            serverUrl
                    },
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logI("Did not find the server in DB.");
            }
            else {
                cursor.moveToFirst();
                time = cursor.getLong(0);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            logE("Failure reading session.", t);
        }
        finally {
            if (null != cursor)
                cursor.close();

            dbProvider.releaseDatabase(dbReadInstance);
        }

        return time;
    }

    /**
     * Get the device uptime at the last login given a server url, threadsafe.
     */
    synchronized public long getDeviceUptimeMSAtLastLogin(String serverUrl) {

        SQLiteDatabase dbReadInstance = null;
        Cursor cursor = null;
        // Uses the same conventions as getServerTimeMS: -1 for no row or an error, and 0 for a row
        // never written since the column default is 0.
        long time = -1;
        try {
            dbReadInstance = dbProvider.getDatabase();

            cursor = dbReadInstance.query(TABLE_SERVERS,
                    new String[]{
                            COL_DEVICE_UPTIME_AT_LOGIN
                    },
                    COL_URL +
                            " = ?",
                    new String[]{
                            serverUrl
                    },
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logI("Did not find the server in DB.");
            }
            else {
                cursor.moveToFirst();
                time = cursor.getLong(0);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            logE("Failure reading session.", t);
        }
        finally {
            if (null != cursor)
                cursor.close();

            dbProvider.releaseDatabase(dbReadInstance);
        }

        return time;
    }

    /**
     * Update the rebootInfo since last login flag given a server url, threadsafe.
     */
    synchronized public void updateRebootSinceLastLogin(String serverUrl, boolean rebootSinceLastLogin) {

        SQLiteDatabase dbInstance = null;
        try {
            ContentValues rowValues = createContentValues();
            dbInstance = dbProvider.getDatabase();
            // The boolean is mapped to 1 or 0 before it is stored, matching the TRUE_COLUMN_VALUE
            // comparison used by getRebootSinceLastLogin and the server loaders.
            put(rowValues, COL_REBOOT_SINCE_LAST_LOGIN, (rebootSinceLastLogin ? TRUE_COLUMN_VALUE : FALSE_COLUMN_VALUE));

            logI("Updating reboot since last login flag: url=" +
                    serverUrl +
                    ", device rebooted= " +
                    rebootSinceLastLogin);

            dbInstance.update(TABLE_SERVERS,
                    rowValues,
                    COL_URL +
                            " = ?",
                    new String[]{
                            serverUrl
                    });
        }
        catch (Throwable t) {
            logE("Error updating reboot since last login flag: url=" +
                            serverUrl +
                            ", device rebooted= " +
                            rebootSinceLastLogin,
                    t);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Get the reboot Since Last Login flag given a server url, threadsafe.
     */
    synchronized public boolean getRebootSinceLastLogin(String serverUrl) {

        SQLiteDatabase dbReadInstance = null;
        Cursor cursor = null;
        // false is also the result for an unknown URL or a failed read, so callers cannot tell
        // those cases from a stored false.
        boolean rebootSinceLastLogin = false;
        try {
            dbReadInstance = dbProvider.getDatabase();
            cursor = dbReadInstance.query(TABLE_SERVERS,
                    new String[]{
                            COL_REBOOT_SINCE_LAST_LOGIN
                    },
                    COL_URL +
                            " = ?",
                    new String[]{
                            serverUrl
                    },
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logI("Did not find the server in DB.");
            }
            else {
                cursor.moveToFirst();
                rebootSinceLastLogin = (cursor.getInt(0) == TRUE_COLUMN_VALUE);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            logE("Failure reading session.", t);
        }
        finally {
            if (null != cursor)
                cursor.close();

            dbProvider.releaseDatabase(dbReadInstance);
        }

        return rebootSinceLastLogin;
    }

    /**
     * This function restricts session to only the newly selected server, threadsafe.
     */
    synchronized public void updateSession(String serverUrl) {

        // Clearing first and then setting leaves the flag only on the rows with the given URL. If
        // the URL matches no row, every server ends with NO_SESSION and getSession returns null.
        // The two updates are separate statements; both run under this instance lock, which the
        // synchronized helpers re-enter.
        try {
            // Clear the session first.
            clearSession();

            // Then add the session.
            setSession(serverUrl);
        }
        catch (Throwable th) {
            th.printStackTrace();
            logE("Failure in updateSession, url=" +
                            serverUrl,
                    th);
        }
    }

    /**
     * Clear the session flag.
     */
    synchronized protected void clearSession() {

        SQLiteDatabase dbInstance = null;

        try {
            dbInstance = dbProvider.getDatabase();

            ContentValues rowValues = createContentValues();
            put(rowValues, COL_SESSION_FLAG, NO_SESSION);

            logI("Clearing session");

            // A null where clause updates every row, which also replaces the NULL flag of newly
            // inserted servers with NO_SESSION.
            dbInstance.update(TABLE_SERVERS,
                    rowValues,
                    null,
                    null);

        }
        catch (Throwable th) {
            logE("Error clearing session", th);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Set the session flag and attach it to a specific server.
     */
    synchronized protected void setSession(String serverUrl) {

        SQLiteDatabase dbInstance = null;
        try {
            ContentValues rowValues = createContentValues();
            dbInstance = dbProvider.getDatabase();
            put(rowValues, COL_SESSION_FLAG, SESSION);

            logI("Inserting session: url=" +
                    serverUrl);

            // Sets SESSION on every row with this URL. addOrUpdateServer keeps URLs distinct, so
            // when servers are added only through it, at most one row matches.
            dbInstance.update(TABLE_SERVERS,
                    rowValues,
                    COL_URL +
                            " = ?",
                    new String[]{
                            serverUrl
                    });
        }
        catch (Throwable t) {
            logE("Error inserting session: url=" +
                            serverUrl,
                    t);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Read the session from the database, threadsafe.
     */
    synchronized public Server getSession() {

        SQLiteDatabase dbReadInstance = null;
        Cursor cursor = null;
        Server server = null;
        try {
            dbReadInstance = dbProvider.getDatabase();
            // The where clause compares with the text '1'. SESSION_FLAG has INTEGER affinity, so
            // SQLite converts that text to 1 before comparing, and NULL flags never match.
            cursor = dbReadInstance.query(TABLE_SERVERS,
                    new String[]{
                            ID,
                            COL_URL,
                            COL_DISPLAY_NAME,
                            COL_LAST_LOGIN_TIME,
                            COL_FULL_SESSION_URL
                    },
                    COL_SESSION_FLAG +
                            " = '" +
                            SESSION +
                            "'",
                    null,
                    null,
                    null,
                    null);

            // null is returned when no row holds the flag or the read fails. If several rows held
            // it, only the first returned is used.
            if (cursor.getCount() == 0) {
                logI("Did not find any session in DB.");
            }
            else {
                cursor.moveToFirst();
                int serverId = cursor.getInt(0);
                String url = cursor.getString(1);
                String serverName = cursor.getString(2);
                long lastLoginTime = cursor.getLong(3);
                String fullSessionServerURL = cursor.getString(4);

                // Only id, URL, display name, last login time and full session URL are filled. The
                // timing, offline path and boolean fields of this Server are not set here;
                // getServerById with the returned id loads them.
                server = new Server();
                server.setId(serverId);
                server.setUrl(url);
                server.setDisplayName(serverName);
                server.setLastLoginTime(lastLoginTime);
                server.setFullSessionURL(fullSessionServerURL);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            logE("Failure reading session.", t);
        }
        finally {
            if (null != cursor)
                cursor.close();

            dbProvider.releaseDatabase(dbReadInstance);
        }

        return server;
    }

    /**
     * Update the full session server URL (including host) in servers table, threadsafe.
     */
    synchronized public void updateFullSessionServerURL(String fullUrl) {

        SQLiteDatabase dbInstance = null;
        try {
            ContentValues rowValues = createContentValues();
            dbInstance = dbProvider.getDatabase();
            put(rowValues, COL_FULL_SESSION_URL, fullUrl);

            logI("Inserting full server URL for session: full url=" +
                    fullUrl);

            // Targets whichever row carries the session flag, not a URL, so a session must be set
            // first. With no session, the update changes no rows and the URL is not stored
            // anywhere.
            dbInstance.update(TABLE_SERVERS,
                    rowValues,
                    COL_SESSION_FLAG +
                            " = ?",
                    new String[]{
                            Integer.toString(SESSION)
                    });
        }
        catch (Throwable t) {
            logE("Error inserting full server URL for session",
                    t);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Get the full session server URL.
     * @return full session URL, including host name
     */
    synchronized public String getFullSessionServerURL() {

        SQLiteDatabase dbReadInstance = null;
        Cursor cursor = null;
        // null means no session exists or the read failed. A session row never given a full URL
        // returns '', from the version 2 column default.
        String fullUrl = null;
        try {
            dbReadInstance = dbProvider.getDatabase();

            cursor = dbReadInstance.query(TABLE_SERVERS,
                    new String[]{
                            COL_FULL_SESSION_URL
                    },
                    COL_SESSION_FLAG +
                            " = '" + SESSION + "'",
                    null,
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logI("Did not find the full url for the session");
            }
            else {
                cursor.moveToFirst();
                fullUrl = cursor.getString(0);
            }
        }
        catch (Exception ex) {
            logE("Failure reading servers table.", ex);
        }
        finally {
            if (null != cursor)
                cursor.close();

            dbProvider.releaseDatabase(dbReadInstance);
        }

        return fullUrl;
    }

    /**
     * Set the secure header allowed flag for a server. Update the row that matches the server ID to set the flag.
     */
    synchronized public void setSecureHeaderAllowedForServer(int serverId,
                                                             boolean isSecureHeaderAllowed) {

        SQLiteDatabase dbInstance = null;
        try {
            ContentValues rowValues = createContentValues();
            dbInstance = dbProvider.getDatabase();
            // Keyed by _id, unlike most SERVERS updates, which match on URL. An unknown id changes
            // no rows; the row count is only logged.
            put(rowValues, COL_SECURE_APP_HEADER_ALLOWED, (isSecureHeaderAllowed ? TRUE_COLUMN_VALUE : FALSE_COLUMN_VALUE));

            logI("Setting secure app header allowed flag for server ID = " +
                    serverId);

            // Update the row that match the server ID.
            int rows = dbInstance.update(TABLE_SERVERS,
                    rowValues,
                    ID +
                            " = ?",
                    new String[]{
                            String.valueOf(serverId)
                    });

            // Check how many rows were updated.
            logD("Rows updated with the secure app header allowed flag set to true: " +
                    rows);
        }
        catch (Exception ex) {
            logE("Error setting secure app header allowed flag for server ID = " +
                    serverId,
                    ex);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Add or update the global property entry in the global properties table.  If there is already an
     * entry for the key, then update it with the new value.
     *
     * @param key   global property key
     * @param value global property value
     */
    synchronized public void addOrUpdateGlobalProperty(String key, String value) {

        try {
            // getPropertyID returns the row's _id or PROPERTY_NOT_FOUND. The id is only tested,
            // because updateGlobalProperty matches rows by key. If duplicate keys existed, the
            // update would rewrite all of them.
            int propertyID = getPropertyID(key);

            if (propertyID == PROPERTY_NOT_FOUND) {
                // Insert the global property into the table.
                insertGlobalProperty(key, value);
            }
            else {
                // Update the global property value in the table.
                updateGlobalProperty(key, value);
            }
        }
        catch (Exception ex) {
            logE("Failure in addOrGlobalProperty, " +
                            "key=" +
                            key +
                            ", value=" +
                            value,
                    ex);
        }
    }

    /**
     * Insert the global property into the table.
     */
    synchronized protected void insertGlobalProperty(String key, String value) {

        SQLiteDatabase dbInstance = null;
        try {
            ContentValues rowValues = createContentValues();
            dbInstance = dbProvider.getDatabase();
            put(rowValues, COL_PROPERTY_KEY, key);
            put(rowValues, COL_PROPERTY_VALUE, value);

            logI("Inserting global property: " +
                    "key=" +
                    key +
                    ", value=" +
                    value);

            // The table has no unique constraint. Calling this directly for an existing key adds a
            // second row with that key, and getGlobalProperty then reads whichever row the query
            // returns first.
            dbInstance.insert(TABLE_GLOBAL_PROPERTIES,
                    null,
                    rowValues);
        }
        catch (Exception ex) {
            logE("Error inserting global property: " +
                            "key=" +
                            key,
                    ex);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Update the global property entry in the table matching the key.
     */
    synchronized protected void updateGlobalProperty(String key, String value) {

        SQLiteDatabase dbInstance = null;
        try {

            dbInstance = dbProvider.getDatabase();
            ContentValues rowValues = createContentValues();
            put(rowValues, COL_PROPERTY_VALUE, value);

            // Only VALUE changes; the key and _id of the row stay the same.
            dbInstance.update(TABLE_GLOBAL_PROPERTIES,
                    rowValues,
                    COL_PROPERTY_KEY + " = ?",
                    new String[]{
                            key
                    });

            logI("Updating global property: " +
                    "key=" +
                    key +
                    ", value=" +
                    value);
        }
        catch (Exception ex) {
            logE("Error updating global property: " +
                            "key=" +
                            key,
                    ex);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Get the global property by key. Return null if not found.
     */
    synchronized public String getGlobalProperty(String key) {

        // null stands for a missing key, a read error, or a stored NULL value; the three cases
        // cannot be told apart.
        String propertyValue = null;
        SQLiteDatabase dbReadInstance = null;
        Cursor cursor = null;
        try {
            dbReadInstance = dbProvider.getDatabase();

            cursor = dbReadInstance.query(TABLE_GLOBAL_PROPERTIES,
                    new String[]{
                            COL_PROPERTY_VALUE
                    },
                    COL_PROPERTY_KEY +
                            " = ?",
                    new String[]{
                            key
                    },
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logI("Did not find the global property in DB: key=" + key);
            }
            else {
                cursor.moveToFirst();
                propertyValue = cursor.getString(0);
            }
        }
        catch (Exception ex) {
            logE("Failure reading global property table.", ex);
        }
        finally {
            if (null != cursor)
                cursor.close();

            dbProvider.releaseDatabase(dbReadInstance);
        }

        return propertyValue;
    }

    /**
     * Delete a global property entry matching a provided key.
     */
    public synchronized void deleteGlobalProperty(String key) {

        SQLiteDatabase db = dbProvider.getDatabase();
        try {
            logI("Will attempt to delete global property: key=" + key);

            // Deletes every row with the key, so duplicates are removed too; an absent key just
            // logs 0 rows. The database is obtained outside the try, so an exception from
            // getDatabase reaches the caller.
            int num = db.delete(TABLE_GLOBAL_PROPERTIES,
                    COL_PROPERTY_KEY +
                            "=?",
                    new String[]{
                            key
                    });

            WFDLog.d("Global property rows deleted: " +
                    num);
        }
        catch (Exception ex) {
            logE("Error deleting global property: key=" + key,
                    ex);
        }
        finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Get property ID from the global properties table by the key. Return PROPERTY_NOT_FOUND (-1) if not found.
     */
    protected int getPropertyID(String key) {

        // Matches KEY, returns _id, and falls back to PROPERTY_NOT_FOUND.
        // addOrUpdateGlobalProperty only compares the result with that marker.
        return getColumnIntValue(TABLE_GLOBAL_PROPERTIES,
                COL_PROPERTY_KEY,
                key,
                ID,
                PROPERTY_NOT_FOUND);
    }

    /**
     * Add or update the device property entry in the device properties table.  If there is already an
     * entry for the key, then update it with the new value.
     *
     * @param key   device property key
     * @param value device property value
     */
    synchronized public void addOrUpdateDeviceProperty(String key, String value) {

        try {
            // Same insert-or-update flow as addOrUpdateGlobalProperty, but on DEVICE_PROPERTIES.
            // The two tables are independent, so one key can hold different values in each.
            int propertyID = getDevicePropertyID(key);

            if (propertyID == PROPERTY_NOT_FOUND) {
                // Insert the device property into the table.
                insertDeviceProperty(key, value);
            }
            else {
                // Update the device property value in the table.
                updateDeviceProperty(key, value);
            }
        }
        catch (Exception ex) {
            logE("Failure in addOrUpdateDeviceProperties, " +
                            "key=" +
                            key +
                            ", value=" +
                            value,
                    ex);
        }
    }

    /**
     * Insert the device property into the table.
     */
    synchronized protected void insertDeviceProperty(String key, String value) {

        SQLiteDatabase dbInstance = null;
        try {
            ContentValues rowValues = createContentValues();
            dbInstance = dbProvider.getDatabase();
            put(rowValues, COL_PROPERTY_KEY, key);
            put(rowValues, COL_PROPERTY_VALUE, value);

            logI("Inserting device property: " +
                    "key=" +
                    key +
                    ", value=" +
                    value);

            dbInstance.insert(TABLE_DEVICE_PROPERTIES,
                    null,
                    rowValues);
        }
        catch (Exception ex) {
            logE("Error inserting device property: " +
                            "key=" +
                            key,
                    ex);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Update the device property entry in the table matching the key.
     */
    synchronized protected void updateDeviceProperty(String key, String value) {

        SQLiteDatabase dbInstance = null;
        try {

            dbInstance = dbProvider.getDatabase();
            ContentValues rowValues = createContentValues();
            put(rowValues, COL_PROPERTY_VALUE, value);

            dbInstance.update(TABLE_DEVICE_PROPERTIES,
                    rowValues,
                    COL_PROPERTY_KEY + " = ?",
                    new String[]{
                            key
                    });

            logI("Updating device property: " +
                    "key=" +
                    key +
                    ", value=" +
                    value);
        }
        catch (Exception ex) {
            logE("Error updating device property: " +
                            "key=" +
                            key,
                    ex);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Get the device property by key. Return null if not found.
     */
    synchronized public String getDeviceProperty(String key) {

        // null for a missing key or a failed read, as in getGlobalProperty.
        String propertyValue = null;
        SQLiteDatabase dbReadInstance = null;
        Cursor cursor = null;
        try {
            dbReadInstance = dbProvider.getDatabase();

            cursor = dbReadInstance.query(TABLE_DEVICE_PROPERTIES,
                    new String[]{
                            COL_PROPERTY_VALUE
                    },
                    COL_PROPERTY_KEY +
                            " = ?",
                    new String[]{
                            key
                    },
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logI("Did not find the device property in DB: key=" + key);
            }
            else {
                cursor.moveToFirst();
                propertyValue = cursor.getString(0);
            }
        }
        catch (Exception ex) {
            logE("Failure reading device property table.", ex);
        }
        finally {
            if (null != cursor)
                cursor.close();

            dbProvider.releaseDatabase(dbReadInstance);
        }

        return propertyValue;
    }

    /**
     * Delete a device property entry matching a provided key.
     */
    public synchronized void deleteDeviceProperty(String key) {

        // Removes all rows with this key. As in the other delete methods, the getDatabase call
        // sits outside the catch.
        SQLiteDatabase db = dbProvider.getDatabase();
        try {
            logI("Will attempt to delete device property: key=" + key);

            int num = db.delete(TABLE_DEVICE_PROPERTIES,
                    COL_PROPERTY_KEY +
                            "=?",
                    new String[]{
                            key
                    });

            WFDLog.d("Device property rows deleted: " +
                    num);
        }
        catch (Exception ex) {
            logE("Error deleting device property: key=" + key,
                    ex);
        }
        finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Get property ID from the device properties table by the key. Return PROPERTY_NOT_FOUND (-1) if not found.
     */
    protected int getDevicePropertyID(String key) {

        // Same lookup as getPropertyID, run against DEVICE_PROPERTIES.
        return getColumnIntValue(TABLE_DEVICE_PROPERTIES,
                COL_PROPERTY_KEY,
                key,
                ID,
                PROPERTY_NOT_FOUND);
    }

    /**
     * Add or update the device push token resource ID entry in the table.  If there is already an
     * entry for the server ID, then update it with the new resource ID.
     *
     * @param serverId   server ID
     * @param resourceId resource ID
     */
    synchronized public void addOrUpdateDevicePushTokenResourceID(int serverId, String resourceId) {

        try {
            // Keyed by server id, so a server written only through this method has at most one
            // resource ID. The returned row id is only tested against PROPERTY_NOT_FOUND.
            int propertyID = getDevicePushTokenResourceIDID(serverId);

            if (propertyID == PROPERTY_NOT_FOUND) {
                // Insert the device push token resource ID into the table.
                insertDevicePushTokenResourceID(serverId, resourceId);
            }
            else {
                // Update the device push token resource ID in the table.
                updateDevicePushTokenResourceID(serverId, resourceId);
            }
        }
        catch (Exception ex) {
            logE("Failure in addOrUpdateDevicePushTokenResourceID, " +
                            "server ID=" +
                            serverId +
                            ", resource ID=" +
                            resourceId,
                    ex);
        }
    }

    /**
     * Insert the device push token resource ID into the table.
     */
    synchronized protected void insertDevicePushTokenResourceID(int serverId, String resourceId) {

        SQLiteDatabase dbInstance = null;
        try {
            ContentValues rowValues = createContentValues();
            dbInstance = dbProvider.getDatabase();
            // SERVER_ID is stored as given. Nothing here checks that a SERVERS row with that id
            // exists.
            put(rowValues, COL_SERVER_ID, serverId);
            put(rowValues, COL_RESOURCE_ID, resourceId);

            logI("Inserting device push token resource ID: " +
                    "server ID=" +
                    serverId +
                    ", resource ID=" +
                    resourceId);

            dbInstance.insert(TABLE_DEVICE_PUSH_TOKEN_RESOURCE_ID,
                    null,
                    rowValues);
        }
        catch (Exception ex) {
            logE("Error inserting device push token resource ID: " +
                            "server ID=" +
                            serverId,
                    ex);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Update the device push token resource ID entry in the table matching the server ID.
     */
    synchronized protected void updateDevicePushTokenResourceID(int serverId, String resourceId) {

        SQLiteDatabase dbInstance = null;
        try {

            dbInstance = dbProvider.getDatabase();
            ContentValues rowValues = createContentValues();
            put(rowValues, COL_RESOURCE_ID, resourceId);

            // Rows are matched on SERVER_ID with the id bound as text; for example '7' is compared
            // as 7 because of the column's INTEGER affinity.
            dbInstance.update(TABLE_DEVICE_PUSH_TOKEN_RESOURCE_ID,
                    rowValues,
                    COL_SERVER_ID + " = ?",
                    new String[]{
                            Integer.toString(serverId)
                    });

            logI("Updating device push token resource ID: " +
                    "server ID=" +
                    serverId +
                    ", resource ID=" +
                    resourceId);
        }
        catch (Exception ex) {
            logE("Error updating device push token resource ID: " +
                            "server ID=" +
                            serverId,
                    ex);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Get the resource ID by server ID. Return null if not found.
     */
    synchronized public String getDevicePushTokenResourceID(int serverId) {

        String resourceId = null;
        SQLiteDatabase dbReadInstance = null;
        Cursor cursor = null;
        try {
            dbReadInstance = dbProvider.getDatabase();

            // The id is written into the where clause in quotes rather than bound as an argument.
            // Because it is an int, the text holds only an optional minus sign and digits, for
            // example SERVER_ID = '7', which SQLite's integer affinity matches.
            cursor = dbReadInstance.query(TABLE_DEVICE_PUSH_TOKEN_RESOURCE_ID,
                    new String[]{
                            COL_RESOURCE_ID
                    },
                    COL_SERVER_ID +
                            " = '" + serverId + "'",
                    null,
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logI("Did not find the device push token resource ID in DB: server ID=" + serverId);
            }
            else {
                cursor.moveToFirst();
                resourceId = cursor.getString(0);
            }
        }
        catch (Exception ex) {
            logE("Failure reading device push token resource ID table.", ex);
        }
        finally {
            if (null != cursor)
                cursor.close();

            dbProvider.releaseDatabase(dbReadInstance);
        }

        return resourceId;
    }

    /**
     * Delete a device push token resource ID entry matching a server ID.
     */
    public synchronized void deleteDevicePushTokenResourceID(int serverId) {

        SQLiteDatabase db = dbProvider.getDatabase();
        try {
            logI("Will attempt to delete device push token resource ID: " +
                    "server ID=" +
                    serverId);

            // Removes every resource row for the server. A server with none just logs 0 rows.
            int num = db.delete(TABLE_DEVICE_PUSH_TOKEN_RESOURCE_ID,
                    COL_SERVER_ID +
                            "=?",
                    new String[]{
                            Integer.toString(serverId)
                    });

            WFDLog.d("Device push token resource ID rows deleted: " +
                    num);
        }
        catch (Exception ex) {
            logE("Error deleting device push token resource ID: " +
                            "serverId=" +
                            serverId,
                    ex);
        }
        finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Get device push token resource ID ID from the device push token resource ID table by the server ID. Return PROPERTY_NOT_FOUND (-1) if not found.
     */
    protected int getDevicePushTokenResourceIDID(int serverId) {

        // The id is converted to text because the base lookup takes its match value as a string.
        return getColumnIntValue(TABLE_DEVICE_PUSH_TOKEN_RESOURCE_ID,
                COL_SERVER_ID,
                Integer.toString(serverId),
                ID,
                PROPERTY_NOT_FOUND);
    }

    /**
     * Add or update the realm and OAuth credential entry in the realm and OAuth table.  If there is already an
     * entry for the realm, then update it with the new server ID and credentials.
     *
     * @param serverId   server ID
     * @param realm      realm
     * @param credential Credentials bean containing client ID, client secret and app key
     */
    synchronized public void addOrUpdateRealmAndOAuthCreds(int serverId,
                                                           String realm,
                                                           OAuthCredentialBean credential,
                                                           long lastUpdatedTime) {

        try {
            logI("Inserting/updating row for realm: " +
                    realm);

            // Get the realm and OAuth credentials ID.
            int rowID = getRealmAndOAuthID(realm);

            // The realm is the key here, not the server. An existing realm row is moved to the new
            // server id, and its credentials and timestamp are overwritten; the realm text stays
            // the same. For example, realm R stored for server 3 and then saved for server 5
            // leaves one R row pointing at 5.
            if (rowID == PROPERTY_NOT_FOUND) {
                // Insert the realm and OAuth credentials into the table.
                insertRealmAndOAuthCreds(serverId,
                        realm,
                        credential,
                        lastUpdatedTime);
            }
            else {
                // Update the realm and OAuth credentials in the table.
                updateRealmAndOAuthCreds(rowID,
                        serverId,
                        credential,
                        lastUpdatedTime);
            }
        }
        catch (Exception ex) {
            logE("Failure in addOrUpdateRealmAndOAuth, " +
                            "server ID=" +
                            serverId +
                            ", realm=" +
                            realm,
                    ex);
        }
    }

    /**
     * Insert the realm and OAuth credentials into the table.
     */
    synchronized protected void insertRealmAndOAuthCreds(int serverId,
                                                         String realm,
                                                         OAuthCredentialBean credential,
                                                         long lastUpdatedTime) {

        SQLiteDatabase dbInstance = null;
        try {
            ContentValues rowValues = createContentValues();
            dbInstance = dbProvider.getDatabase();
            put(rowValues, COL_SERVER_ID, serverId);
            put(rowValues, COL_REALM, realm);
            put(rowValues, COL_CLIENT_ID, credential.getClientId());
            put(rowValues, COL_CLIENT_SECRET, credential.getClientSecret());
            put(rowValues, COL_APP_KEY, credential.getAppKey());
            // getLastUpdatedRealmForServer sorts on this timestamp. Passing 0 stores the realm,
            // but its '> 0' filter keeps the realm out of that lookup.
            put(rowValues, COL_LAST_UPDATED_TIMESTAMP, lastUpdatedTime);

            logI("Inserting realm and oauth: " +
                    "server ID=" +
                    serverId +
                    ", realm=" +
                    realm);

            dbInstance.insert(TABLE_REALM_AND_OAUTH,
                    null,
                    rowValues);
        }
        catch (Exception ex) {
            logE("Error inserting device push token resource ID: " +
                            "server ID=" +
                            serverId,
                    ex);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Update the realm and OAuth credential entry in the table matching the row ID.
     */
    synchronized protected void updateRealmAndOAuthCreds(int rowID,
                                                         int serverId,
                                                         OAuthCredentialBean credential,
                                                         long lastUpdatedTime) {

        SQLiteDatabase dbInstance = null;
        try {

            dbInstance = dbProvider.getDatabase();
            ContentValues rowValues = createContentValues();
            put(rowValues, COL_SERVER_ID, serverId);
            put(rowValues, COL_CLIENT_ID, credential.getClientId());
            put(rowValues, COL_CLIENT_SECRET, credential.getClientSecret());
            put(rowValues, COL_APP_KEY, credential.getAppKey());
            put(rowValues, COL_LAST_UPDATED_TIMESTAMP, lastUpdatedTime);

            // Only the row with the _id found by addOrUpdateRealmAndOAuthCreds changes; the REALM
            // column is not in rowValues.
            dbInstance.update(TABLE_REALM_AND_OAUTH,
                    rowValues,
                    ID + " = ?",
                    new String[]{
                            Integer.toString(rowID)
                    });

            logI("Updating realm and oauth: " +
                    "row ID=" +
                    rowID);
        }
        catch (Exception ex) {
            logE("Error realm and oauth: " +
                            "row ID=" +
                            rowID,
                    ex);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Get the OAuth credentials by realm. Return a default OAuthCredentialBean if not found.
     */
    synchronized public OAuthCredentialBean getOAuthCredsByRealm(String realm) {

        SQLiteDatabase dbReadInstance = null;
        Cursor cursor = null;
        // Starts with a default bean, so a missing realm or a failed read still returns a non-null
        // object.
        OAuthCredentialBean credential = new OAuthCredentialBean();
        try {
            dbReadInstance = dbProvider.getDatabase();

            cursor = dbReadInstance.query(TABLE_REALM_AND_OAUTH,
                    new String[]{
                            COL_CLIENT_ID,
                            COL_CLIENT_SECRET,
                            COL_APP_KEY
                    },
                    COL_REALM +
                            "=?",
                    new String[]{
                            realm
                    },
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logI("Did not find the OAuth credentials in DB: realm=" + realm);
            }
            else {
                cursor.moveToFirst();
                // Cursor columns 0, 1 and 2 are CLIENT_ID, CLIENT_SECRET and APP_KEY, in
                // projection order. They are passed to the constructor in that order. If several
                // rows share the realm, the first returned is used.
                credential = new OAuthCredentialBean(cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2));
            }
        }
        catch (Exception ex) {
            logE("Failure reading entries in the Realm and OAuth table.", ex);
        }
        finally {
            if (null != cursor)
                cursor.close();

            dbProvider.releaseDatabase(dbReadInstance);
        }

        return credential;
    }

    /**
     * Delete an entry in the table matching the realm.
     */
    public synchronized void deleteOAuthCredsByRealm(String realm) {

        SQLiteDatabase db = dbProvider.getDatabase();
        try {
            logI("Will attempt to delete OAuth credentials: realm=" + realm);

            int num = db.delete(TABLE_REALM_AND_OAUTH,
                    COL_REALM +
                            "=?",
                    new String[]{
                            realm
                    });

            WFDLog.d("Realm and OAuth credential rows deleted: " +
                    num);
        }
        catch (Exception ex) {
            logE("Error deleting Realm and OAuth credentials: realm=" + realm, ex);
        }
        finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Delete all entries in the realm and OAuth credential table.
     */
    public synchronized void deleteAllOAuthCredentials() {

        // With no where clause, this removes every realm row for every server.
        SQLiteDatabase db = dbProvider.getDatabase();
        try {
            logI("Will attempt to delete all OAuth credentials");

            // Set the 'whereClause' to null to delete all rows.
            int num = db.delete(TABLE_REALM_AND_OAUTH,
                    null,
                    null);

            WFDLog.d("Realm and OAuth credential rows deleted: " +
                    num);
        }
        catch (Exception ex) {
            logE("Error deleting all Realm and OAuth credentials", ex);
        }
        finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Get last updated realm for a specific server.
     *
     * @param serverUrl server URL.
     * @return last updated realm.
     */
    synchronized public String getLastUpdatedRealmForServer(String serverUrl) {

        String lastUpdatedRealm = "";
        // The server id is found before the database is acquired. An unknown URL gives -1, which
        // matches no SERVER_ID written from a SERVERS _id, so '' is returned.
        int serverId = getServerID(serverUrl);

        SQLiteDatabase dbReadInstance = null;
        Cursor cursor = null;
        try {
            dbReadInstance = dbProvider.getDatabase();

            // Only this server's rows with a positive timestamp count, newest first, limited to
            // one row. For example, realms A at 500, B at 900 and C at 0 return B; C is filtered
            // out even when it is the only row.
            cursor = dbReadInstance.query(TABLE_REALM_AND_OAUTH,
                    new String[]{
                            COL_REALM
                    },
                    COL_SERVER_ID +
                            "=? AND " +
                            COL_LAST_UPDATED_TIMESTAMP +
                            " > 0",
                    new String[]{
                            Integer.toString(serverId)
                    },
                    null,
                    null,
                    COL_LAST_UPDATED_TIMESTAMP + " DESC",
                    "1");    //return one row.

            if (cursor.getCount() == 0) {
                logI("Did not find the last used realm for server url=" + serverUrl);
            }
            else {
                cursor.moveToFirst();
                lastUpdatedRealm = cursor.getString(0);
            }
        }
        catch (Exception ex) {
            logE("Failure reading entries in the Realm and OAuth table.", ex);
            lastUpdatedRealm = "";
        }
        finally {
            if (null != cursor)
                cursor.close();

            dbProvider.releaseDatabase(dbReadInstance);
        }

        return lastUpdatedRealm;
    }

    /**
     * Get the server URL by realm. Return empty string if no server url is found.
     */
    synchronized public String getServerUrlByRealm(String realm) {

        // Chains two lookups: realm to SERVER_ID, then SERVER_ID to FULL_SESSION_URL. A missing
        // realm passes -1, which no SERVERS _id holds, so the lookup falls back to the '' given in
        // getServerFullURL.
        return getServerFullURL(getRealmAndOAuthIDServerForeignKey(realm));
    }

    /**
     * Get the server by realm. Return empty server with ID = -1 if no server is found.
     */
    synchronized public Server getServerByRealm(String realm) {

        // A missing realm passes PROPERTY_NOT_FOUND (-1) to getServerById. That finds no row and
        // returns a Server whose id is SERVER_NOT_FOUND, the same -1 value.
        return getServerById(getRealmAndOAuthIDServerForeignKey(realm));
    }

    /**
     * Get realm and OAuth ID from the table by the realm value. Return PROPERTY_NOT_FOUND (-1) if not found.
     */
    protected int getRealmAndOAuthID(String realm) {

        return getColumnIntValue(TABLE_REALM_AND_OAUTH,
                COL_REALM,
                realm,
                ID,
                PROPERTY_NOT_FOUND);
    }

    /**
     * Get realm and OAuth foreign key ID from the table by the realm value. Return PROPERTY_NOT_FOUND (-1) if not found.
     */
    protected int getRealmAndOAuthIDServerForeignKey(String realm) {

        // Returns the row's SERVER_ID column rather than its _id, so the result is a SERVERS _id.
        return getColumnIntValue(TABLE_REALM_AND_OAUTH,
                COL_REALM,
                realm,
                COL_SERVER_ID,
                PROPERTY_NOT_FOUND);
    }

    /**
     * Add or update the notification event config entry in the table. If there is already an entry
     * for the mobilegroup then it will be replaced.
     */
    public synchronized void addOrUpdateNotificationEventConfig(Event event) {

        try {
            logI("Inserting/updating row for event mobilegroup: " +
                    event.getMobileGroup());

            // Get the event config ID.
            int configID = getEventConfigID(event.getMobileGroup());

            // Both the insert and update paths rewrite the group's actions afterwards. When every
            // action insert succeeds, the stored actions match event.getActions() from the latest
            // call.
            if (configID == PROPERTY_NOT_FOUND) {
                // Insert the notification event config into the table.
                insertNotificationEventConfig(event);
            }
            else {
                // Update the notification event config in the table.
                updateNotificationEventConfig(event);
            }
        }
        catch (Exception ex) {
            logE("Failure in addOrUpdateNotificationEventConfig, " +
                            "event mobilegroup: " + event.getMobileGroup(),
                    ex);
        }
    }

    /**
     * Insert the notification event config into the table.
     */
    protected synchronized void insertNotificationEventConfig(Event event) {

        SQLiteDatabase dbInstance = null;
        try {
            ContentValues rowValues = createContentValues();
            dbInstance = dbProvider.getDatabase();
            put(rowValues, COL_MOBILEGROUP, event.getMobileGroup());
            put(rowValues, COL_ROLE, event.getRole());
            put(rowValues, COL_EVENT, event.getEvent());
            put(rowValues, COL_CATEGORY_NAME, event.getCategoryName());
            put(rowValues, COL_CATEGORY_DISPLAY_NAME, event.getCategoryDisplayName());

            logI("Inserting row for event mobilegroup: " +
                    event.getMobileGroup());

            // Insert the event config.
            dbInstance.insert(TABLE_NOTIFICATION_EVENT_CONFIG,
                    null,
                    rowValues);

            // Insert actions associated to this notification event config.
            deleteNotificationEventActionConfig(event.getMobileGroup());

            // Existing actions for the group are deleted just before this loop. A group whose
            // event row was missing but whose actions remained therefore gets no duplicates. Each
            // action is a separate insert, and a failed one is only logged.
            for (EventAction action : event.getActions()) {
                insertNotificationEventActionConfig(event.getMobileGroup(),
                        action);
            }
        }
        catch (Exception ex) {
            logE("Error inserting row for event mobilegroup: " +
                            event.getMobileGroup(),
                    ex);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Update the notification event config entry in the table matching the mobilegroup.
     */
    protected synchronized void updateNotificationEventConfig(Event event) {

        SQLiteDatabase dbInstance = null;
        try {

            dbInstance = dbProvider.getDatabase();
            ContentValues rowValues = createContentValues();
            put(rowValues, COL_ROLE, event.getRole());
            put(rowValues, COL_EVENT, event.getEvent());
            put(rowValues, COL_CATEGORY_NAME, event.getCategoryName());
            put(rowValues, COL_CATEGORY_DISPLAY_NAME, event.getCategoryDisplayName());

            // MOBILEGROUP is the match key and is not rewritten; the role, event and both category
            // columns are replaced.
            dbInstance.update(TABLE_NOTIFICATION_EVENT_CONFIG,
                    rowValues,
                    COL_MOBILEGROUP + " = ?",
                    new String[]{
                            event.getMobileGroup()
                    });

            logI("Updating row for event mobilegroup: " +
                    event.getMobileGroup());

            // Update the actions associated to this notification event config.
            deleteNotificationEventActionConfig(event.getMobileGroup());

            // Delete-then-insert replaces the whole action list: actions missing from the new
            // event disappear, and an empty list leaves the group with no actions.
            for (EventAction action : event.getActions()) {
                insertNotificationEventActionConfig(event.getMobileGroup(),
                        action);
            }
        }
        catch (Exception ex) {
            logE("Error updating row for event mobilegroup: " +
                            event.getMobileGroup(),
                    ex);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Get notification event config by mobile group. Return empty event config if not found.
     */
    synchronized public Event getNotificationEventConfig(String mobileGroup) {

        // A new Event is returned when the group is absent or the read fails, so callers always
        // get an object. Its mobile group is set only when a row is found.
        Event event = new Event();
        SQLiteDatabase dbReadInstance = null;
        Cursor cursor = null;
        try {
            dbReadInstance = dbProvider.getDatabase();
            cursor = dbReadInstance.query(TABLE_NOTIFICATION_EVENT_CONFIG,
                    new String[]{
                            COL_ROLE,
                            COL_EVENT,
                            COL_CATEGORY_NAME,
                            COL_CATEGORY_DISPLAY_NAME
                    },
                    COL_MOBILEGROUP +
                            "=?",
                    new String[]{
                            mobileGroup
                    },
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logI("Did not find the event in DB: mobileGroup=" + mobileGroup);
            }
            else {
                cursor.moveToFirst();
                event.setMobileGroup(mobileGroup);
                event.setRole(cursor.getString(0));
                event.setEvent(cursor.getString(1));
                event.setCategoryName(cursor.getString(2));
                event.setCategoryDisplayName(cursor.getString(3));
                // The actions are read in a nested call while this cursor is still open. That call
                // re-enters the instance lock, takes its own handle from dbProvider and releases
                // it before returning.
                event.setActions(getNotificationEventActions(mobileGroup));
            }
        }
        catch (Exception ex) {
            logE("Failure reading entries in the notification event config table.", ex);
        }
        finally {
            if (null != cursor)
                cursor.close();

            dbProvider.releaseDatabase(dbReadInstance);
        }

        return event;
    }

    /**
     * Delete an entry in the table matching the mobile group.
     */
    public synchronized void deleteNotificationEventConfig(String mobileGroup) {

        SQLiteDatabase db = dbProvider.getDatabase();
        try {
            // Delete any action associated with this notification event.
            deleteNotificationEventActionConfig(mobileGroup);

            // Now delete the main event.
            logI("Will attempt to delete notification event: mobileGroup=" + mobileGroup);

            // Actions were removed first, so no action rows are left pointing at a group without
            // an event. Both deletes match every row with the group string.
            int num = db.delete(TABLE_NOTIFICATION_EVENT_CONFIG,
                    COL_MOBILEGROUP +
                            "=?",
                    new String[]{
                            mobileGroup
                    });
            WFDLog.d("Notification event config rows deleted: " +
                    num);
        }
        catch (Exception ex) {
            logE("Error deleting notification event config: mobileGroup=" + mobileGroup, ex);
        }
        finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Get event config ID from the table by the mobile group value. Return PROPERTY_NOT_FOUND (-1) if not found.
     */
    protected int getEventConfigID(String mobileGroup) {

        // Used only to decide between insert and update in addOrUpdateNotificationEventConfig; the
        // id itself is not used.
        return getColumnIntValue(TABLE_NOTIFICATION_EVENT_CONFIG,
                COL_MOBILEGROUP,
                mobileGroup,
                ID,
                PROPERTY_NOT_FOUND);
    }

    /**
     * Insert the notification event action config into the table.
     */
    protected synchronized void insertNotificationEventActionConfig(String mobileGroup, EventAction action) {

        SQLiteDatabase dbInstance = null;
        try {
            ContentValues rowValues = createContentValues();
            dbInstance = dbProvider.getDatabase();
            put(rowValues, COL_MOBILEGROUP, mobileGroup);
            put(rowValues, COL_ACTION_NAME, action.getName());
            put(rowValues, COL_ACTION_DISPLAY_NAME, action.getDisplayName());
            put(rowValues, COL_ACTION_URL, action.getUrl());
            put(rowValues, COL_ACTION_WFD_NAVIGATION_URL, action.getWfdNavigationUrl());

            logI("Inserting notification event action: mobileGroup=" +
                    mobileGroup +
                    ", name=" +
                    action.getName());

            // The mobile group is stored on every action row; it is the only link to the event,
            // with no _id reference.
            dbInstance.insert(TABLE_NOTIFICATION_EVENT_ACTION_CONFIG,
                    null,
                    rowValues);
        }
        catch (Exception ex) {
            logE("Error inserting notification event action: mobileGroup=" +
                            mobileGroup +
                            ", name=" +
                            action.getName(),
                    ex);
        }
        finally {
            dbProvider.releaseDatabase(dbInstance);
        }
    }

    /**
     * Get notification event actions by the event mobile group.
     */
    synchronized protected List<EventAction> getNotificationEventActions(String mobileGroup) {

        List<EventAction> actions = new ArrayList<>();
        SQLiteDatabase dbReadInstance = null;
        Cursor cursor = null;
        try {
            dbReadInstance = dbProvider.getDatabase();
            // No ORDER BY is given, so actions come back in whatever order SQLite returns, not
            // necessarily insertion order. The list is never null: it is empty for a group with no
            // actions, and after a read error it holds whatever was read before the error.
            cursor = dbReadInstance.query(TABLE_NOTIFICATION_EVENT_ACTION_CONFIG,
                    new String[]{
                            COL_ACTION_NAME,
                            COL_ACTION_DISPLAY_NAME,
                            COL_ACTION_URL,
                            COL_ACTION_WFD_NAVIGATION_URL
                    },
                    COL_MOBILEGROUP +
                            "=?",
                    new String[]{
                            mobileGroup
                    },
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logI("Did not action for the notification event mobilegroup:" + mobileGroup);
            }
            else {
                cursor.moveToFirst();
                do {
                    EventAction action = new EventAction();
                    action.setName(cursor.getString(0));
                    action.setDisplayName(cursor.getString(1));
                    action.setUrl(cursor.getString(2));
                    action.setWfdNavigationUrl(cursor.getString(3));

                    // Add the action to the list.
                    actions.add(action);

                } while (cursor.moveToNext());
            }
        }
        catch (Exception ex) {
            logE("Failure reading entries in the notification event action config table.", ex);
        }
        finally {
            if (null != cursor)
                cursor.close();

            dbProvider.releaseDatabase(dbReadInstance);
        }

        return actions;
    }

    /**
     * Delete all entries in the table matching the mobile group.
     */
    protected synchronized void deleteNotificationEventActionConfig(String mobileGroup) {

        // Called from the insert, update and delete of event configs, each time inside the
        // caller's lock. It takes and releases its own database handle.
        SQLiteDatabase db = dbProvider.getDatabase();
        try {
            logI("Will attempt to delete event action config for mobilegroup:" + mobileGroup);
            int num = db.delete(TABLE_NOTIFICATION_EVENT_ACTION_CONFIG,
                    COL_MOBILEGROUP +
                            "=?",
                    new String[]{
                            mobileGroup
                    });
            WFDLog.d("Notification event action config rows deleted: " +
                    num);
        }
        catch (Exception ex) {
            logE("Error deleting event actions for event mobilegroup: " + mobileGroup, ex);
        }
        finally {
            dbProvider.releaseDatabase(db);
        }
    }

    @Override
    protected int getSchemaVersion() {
        // Returns the same SCHEMA_VERSION that the constructor passes, so the base class sees 7
        // both ways.
        return SCHEMA_VERSION;
    }

    /**
     * Helper class used to sort servers by last login time, most recent first.
     */
    static class SortByLastLogin implements Comparator<Server> {

        @Override
        public int compare(Server serverOne,
                           Server serverTwo) {

            // Sorts by descending last login time: it returns 1 when the second server is newer,
            // so the first sorts after it. For example, logins 100 and 200 give compare(100, 200)
            // = 1, producing [200, 100]. Equal times return 0, and Collections.sort is stable, so
            // such servers keep their query order. Comparing rather than subtracting avoids
            // narrowing a long difference to int.
            return (serverTwo.getLastLoginTime() > serverOne.getLastLoginTime()) ? 1 :
                    (serverTwo.getLastLoginTime() < serverOne.getLastLoginTime()) ? -1 : 0;
        }
    }
}
