/*
 * Stores and reads app data for one id in a SQLCipher database named after that id, and
 * getInstance hands out one cached DataHelper per id. The tables hold users, a session flag that
 * marks the current user, queued offline punches, a push primer count, OAuth tokens, and keyed
 * strings that are split into parts across STRING_KEYS and STRING_PARTS. Methods keyed by person
 * number first map it to the USERS _id through getUserID, then read or write the rows stored under
 * that id. Each access borrows the database from dbProvider and returns it in a finally block, and
 * failures inside the try blocks are logged while the method falls back to a default value instead
 * of throwing. Schema steps createV2Schema to createV8Schema alter or reference tables made by
 * earlier steps, so they only work when applied in ascending order after createV1Schema.
 */
package com.pelviza.dimensions.enterprise.data;

import android.content.ContentValues;

import com.pelviza.dimensions.enterprise.data.beans.OAuthTokenBean;
import com.pelviza.dimensions.enterprise.data.beans.OfflinePunch;
import com.pelviza.dimensions.enterprise.data.beans.OfflinePunchList;
import com.pelviza.dimensions.enterprise.data.beans.Person;
import com.pelviza.dimensions.enterprise.logging.WFDLog;
import com.pelviza.dimensions.enterprise.util.DateAndTimeFormatter;
import com.pelviza.dimensions.enterprise.util.WFDUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * This abstracts the database connectivity from the rest of the code.
 */
public class DataHelper extends BaseHelper {

    /**
     * Equals the number of the newest createVnSchema step below and is the value getSchemaVersion
     * returns.
     */
    public static final int SCHEMA_VERSION = 8;
    /**
     * Base of the database name: the constructor appends a dot and the id, so id "a1" opens a
     * database named this value followed by ".a1", which gives each id its own database.
     */
    public static final String DATABASE_NAME = "com.pelviza.dimensions.enterprise.db.v1";

    // ***********************************************************************
    // Generic columns and values
    // ***********************************************************************
    public static final int USER_NOT_FOUND = -1;
    /**
     * Values written to SESSION_FLAG: clearSession writes NO_SESSION to every row, and setSession
     * writes SESSION to the rows of one person number.
     */
    public static final int NO_SESSION = 0;
    public static final int SESSION = 1;
    /**
     * Value of the OFFLINE_USER column that marks an offline user; readers compare against it, so
     * any other stored value, including the default 0 of the version 2 column, reads as not
     * offline.
     */
    public static final int OFFLINE_USER = 1;

    public static final String NO_INSTANCE_EXCEPTION_MESSAGE = "Database instance not found";

    // ***********************************************************************
    // Table names
    // ***********************************************************************
    public static final String TABLE_USERS = "USERS";
    public static final String TABLE_STRING_KEYS = "STRING_KEYS";
    public static final String TABLE_STRING_PARTS = "STRING_PARTS";
    public static final String TABLE_OFFLINE_PUNCH = "OFFLINE_PUNCH";
	/**
	 * Created by createV3Schema; addOrUpdatePushPrimerCount keeps one row per user id by updating
	 * when a row already exists.
	 */
	public static final String TABLE_PUSH_NOTIFICATION_PRIMER_COUNT = "PUSH_NOTIFICATION_PRIMER_COUNT";
    public static final String TABLE_OAUTH_TOKENS = "OAUTH_TOKENS";

    // ***********************************************************************
    // Column names
    // ***********************************************************************
    public static final String ID = "_id";

    // USERS table
    public static final String COL_USERNAME = "USERNAME";
    /**
     * Added by createV5Schema, which filled it from USERNAME for every row present at that
     * upgrade.
     */
    public static final String COL_PERSON_NAME = "PERSON_NAME";
    public static final String COL_PERSONNUM = "PERSONNUM";
    public static final String COL_BADGENUM = "BADGE_NUMBER";
    public static final String COL_LAST_LOGIN_TIME = "LAST_LOGIN_TIME";
    public static final String COL_SESSION_FLAG = "SESSION_FLAG";
    /**
     * Added by createV2Schema, which set it to OFFLINE_USER on every row present at that upgrade.
     */
    public static final String COL_OFFLINE_USER = "OFFLINE_USER";
    /**
     * Added by createV6Schema with the text '{}' as default, so rows from before that upgrade read
     * back an empty JSON object rather than null.
     */
    public static final String COL_MOBILE_EXTRAS = "MOBILE_EXTRAS";

    // STRING_KEYS table
    public static final String COL_STRING_KEY_FK = "KEY";
    public static final String COL_USER_ID = "USER_ID";
    /**
     * COL_STRING_KEY_FK, COL_KEY and COL_STRING_KEY all name a column called KEY, but in
     * STRING_KEYS that column holds the text key, while in STRING_PARTS it holds the integer _id
     * of the owning STRING_KEYS row.
     */
    public static final String COL_KEY = "KEY";
    public static final String COL_CATEGORY = "CATEGORY";

    // STRING_PARTS table
    public static final String COL_STRING_KEY = "KEY";
    /**
     * Zero-based position of a part within its string; getStringPartDetails sorts on it to put the
     * value back together in order.
     */
    public static final String COL_STRING_INDEX = "STRING_INDEX";
    public static final String COL_STRING_PART = "STRING_PART";

    // OFFLINE_PUNCH table
    public static final String COL_PUNCH_TIMESTAMP = "PUNCH_TIMESTAMP";
    public static final String COL_PUNCH_UPTIME = "PUNCH_UPTIME";
    public static final String COL_VERIFIED = "VERIFIED";
    public static final String COL_LOCATION = "LOCATION";
    public static final String COL_TRANSFER = "TRANSFER";
    public static final String COL_MEAL_OVERRIDE = "MEAL_OVERRIDE";
    /**
     * insertPunchData never sets this column, so new punches get the schema default 0;
     * setRebootSincePunchFlagForAllPunches sets it to 1 on every stored punch.
     */
    public static final String COL_REBOOT_SINCE_PUNCH = "REBOOT_SINCE_PUNCH";
    public static final String COL_PUNCH_BODY = "PUNCH_BODY";

	// PUSH_NOTIFICATION_PRIMER_COUNT table
	public static final String COL_PRIMER_COUNT = "PRIMER_COUNT";
	
	// OA Token Table  
    public static final String COL_ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String COL_EXPIRES_IN_SECONDS = "EXPIRES_IN_SECONDS";
    public static final String COL_REFRESH_TOKEN = "REFRESH_TOKEN";
    /**
     * Stored as 1 or 0 from the bean's boolean; getOAuthTokens reads only 1 as true.
     */
    public static final String COL_OIDC_TOKEN_FLAG = "OIDC_FLAG";
    /**
     * Expiry value in seconds, kept apart from EXPIRES_IN_SECONDS; the log lines multiply it by
     * 1000 before formatting it.
     */
    public static final String COL_ACCESS_TOKEN_EXPIRE_DATE = "ACCESS_TOKEN_EXPIRE_DATE";

    // ***********************************************************************
    // Column values
    // ***********************************************************************

    // STRING_KEYS table - CATEGORY column
    private static final String CATEGORY_CACHE = "CACHE";
    /**
     * Category, key and user id together identify one STRING_KEYS row, so the same key stored
     * under CACHE and under TEMP names two separate strings.
     */
    private static final String CATEGORY_TEMP = "TEMP";
    private static final String CATEGORY_USER_DATA = "USER_DATA";

    // STRING_KEYS table - KEY column
    private static final String FACP_KEY = "FACP";
    /**
     * Keys used under CATEGORY_USER_DATA by the FACP, transfer MRU and last punch methods; each
     * key holds one string per user id.
     */
    private static final String TRANSFER_MRU_KEY = "TRANSFER_MRU";
    private static final String LAST_PUNCH_TS_KEY = "LAST_PUNCH_TS";

    /**
     * One helper per effective id. Only the static synchronized methods touch this map, and they
     * lock on the DataHelper class.
     */
    private static Map<String, DataHelper> instances = new HashMap<String, DataHelper>();

    /**
     * When set, replaces the id passed to getInstance.
     */
    public static String fakeKey = null;

    /**
     * Largest number of characters stored in one STRING_PARTS row; chopString splits longer values
     * into several rows.
     */
    private static final int MAX_STRING_SIZE = 500000;
    /**
     * Starts at MAX_STRING_SIZE, and only setMaxStringSize changes it, which it does only during
     * unit tests.
     */
    private int maxStringSize = MAX_STRING_SIZE;

    /**
     * Returns the cached helper for the id and creates and caches one on the first request. When
     * fakeKey is set, it replaces every id, so all callers share the helper for that key until
     * fakeKey is cleared; helpers made earlier stay in the map under their own ids.
     */
    public static synchronized DataHelper getInstance(String id) {
        if (fakeKey != null) {
            id = fakeKey;
        }
        DataHelper helper = instances.get(id);
        if (helper == null) {
            helper = new DataHelper(id);
            instances.put(id, helper);
        }
        return helper;
    }

    /**
     * Puts a given helper into the cache so that getInstance returns it for that id. Outside a
     * unit test run, as WFDUtils.isUnitTest decides, it throws a RuntimeException and leaves the
     * map unchanged.
     */
    public static synchronized void setInstance(String id, DataHelper dh) {
        if (WFDUtils.isUnitTest()) {
            instances.put(id, dh);
        } else {
            throw new RuntimeException("Dude!  This method is for unit tests only.");
        }
    }

    /**
     * Passes the app context from WFDUtils, the per-id database name and SCHEMA_VERSION to the
     * inherited helper. Being protected, it can only be called from this package and from
     * subclasses; other code obtains helpers through getInstance.
     */
    protected DataHelper(String id) {
        super(WFDUtils.getInstance().getAppContext(), DATABASE_NAME + "." + id, null, SCHEMA_VERSION);
        logPrefix = "DataHelper::";
    }

    @Override
    protected String getDbNameForLogging() {
        return "WFDimensions";
    }

    /**
     * Adds ACCESS_TOKEN_EXPIRE_DATE to OAUTH_TOKENS, so rows that existed before read 0 until
     * addOrUpdateOAuthTokens rewrites them. It needs the table from createV4Schema, and SQLite
     * rejects the statement if the column already exists. The literal column name must stay equal
     * to COL_ACCESS_TOKEN_EXPIRE_DATE.
     */
    public void createV8Schema(SQLiteDatabase db) {
        logI("Creating version 8 schema...");
        logI("Adding ACCESS_TOKEN_EXPIRE_DATE column to OAUTH_TOKENS table. Defaults to 0");
        db.execSQL("ALTER TABLE " + TABLE_OAUTH_TOKENS + " ADD COLUMN ACCESS_TOKEN_EXPIRE_DATE INTEGER DEFAULT 0;");
    }

    /**
     * Adds OIDC_FLAG to OAUTH_TOKENS with default 0, which getOAuthTokens reads as false for rows
     * saved before this step. The literal name must stay equal to COL_OIDC_TOKEN_FLAG, and the
     * table must already exist from createV4Schema.
     */
    public void createV7Schema(SQLiteDatabase db) {
        logI("Creating version 7 schema...");
        logI("Adding OIDC_FLAG column to OAUTH_TOKENS table. Defaults to 0");
        db.execSQL("ALTER TABLE " + TABLE_OAUTH_TOKENS + " ADD COLUMN OIDC_FLAG INTEGER DEFAULT 0;");
    }

    /**
     * Adds MOBILE_EXTRAS to USERS; the literal name must match COL_MOBILE_EXTRAS, because the user
     * queries project that constant.
     */
    public void createV6Schema(SQLiteDatabase db) {
        logI("Creating version 6 schema...");
        logI("Adding Mobile_Extras column to users table. Defaults to empty json object.");
        db.execSQL("ALTER TABLE " + TABLE_USERS + " ADD COLUMN MOBILE_EXTRAS TEXT DEFAULT '{}';");
    }

    /**
     * Adds PERSON_NAME and then copies USERNAME into it for every existing row, so older users
     * read back a person name whenever they had a username. Rows inserted later get the value from
     * insertUser. The ALTER must run before the UPDATE, because the UPDATE writes the new column.
     */
    public void createV5Schema(SQLiteDatabase db) {
        logI("Creating version 5 schema...");
        logI("Adding Person_Name column to users table.");
        db.execSQL("ALTER TABLE " + TABLE_USERS + " ADD COLUMN PERSON_NAME TEXT;");
        logI("Copying current values of username to new person name column.");
        db.execSQL("UPDATE " + TABLE_USERS + " SET PERSON_NAME = USERNAME;");
    }

    /**
     * Creates OAUTH_TOKENS with a USER_ID that refers to USERS._id. The OIDC_FLAG and
     * ACCESS_TOKEN_EXPIRE_DATE columns come later, from createV7Schema and createV8Schema.
     */
    public void createV4Schema(SQLiteDatabase db) {
        logI("Creating version 4 schema...");

        logI("Creating oauth tokens table.");
        db.execSQL("CREATE TABLE " + TABLE_OAUTH_TOKENS + " (" + ID + " INTEGER PRIMARY KEY, " + COL_USER_ID + " INTEGER, " + COL_ACCESS_TOKEN + " TEXT, "
                + COL_EXPIRES_IN_SECONDS + " INTEGER, " + COL_REFRESH_TOKEN + " TEXT, FOREIGN KEY(" + COL_USER_ID + ") REFERENCES " + TABLE_USERS + "(" + ID + ") );");
    }

    /**
     * Creates the primer count table, one INTEGER count per user id, with USER_ID referring to
     * USERS._id from createV1Schema.
     */
    public void createV3Schema(SQLiteDatabase db) {
        logI("Creating version 3 schema...");

        logI("Creating push notification primer count table.");
        db.execSQL("CREATE TABLE " + TABLE_PUSH_NOTIFICATION_PRIMER_COUNT + " (" + ID + " INTEGER PRIMARY KEY, " + COL_USER_ID + " INTEGER, " + COL_PRIMER_COUNT + " INTEGER, FOREIGN KEY(" + COL_USER_ID
                + ") REFERENCES " + TABLE_USERS + "(" + ID + ") );");
    }

    /**
     * Adds the offline flag with default 0, then sets it to OFFLINE_USER on every row present at
     * that moment. Users stored before this step therefore count as offline users, while users
     * inserted later take their flag from insertUser. A failing update is logged and swallowed,
     * which leaves those rows at 0 while the column itself stays added.
     */
    public void createV2Schema(SQLiteDatabase db) {
        logI("Creating version 2 schema...");

        logI("Adding offline user flag column to users table.");
        db.execSQL("ALTER TABLE " + TABLE_USERS + " ADD COLUMN " + COL_OFFLINE_USER + " INTEGER DEFAULT 0;");

        // mark all existing users as offline users
        try {
            ContentValues values = createContentValues();
            put(values, COL_OFFLINE_USER, OFFLINE_USER);
            logI("Marking existing users as offline users");
            db.update(TABLE_USERS, values, null, null);
        } catch (Exception e) {
            logE("Error marking existing users as offline users", e);
        }

    }

    /**
     * Creates the four base tables. USERS._id autoincrements and is the id that other tables store
     * in USER_ID, while STRING_PARTS.KEY points to STRING_KEYS._id. REBOOT_SINCE_PUNCH defaults to
     * 0, which insertPunchData relies on because it never sets that column.
     */
    public void createV1Schema(SQLiteDatabase db) {
        logI("Creating version 1 schema...");

        logI("Creating users table.");
        db.execSQL("CREATE TABLE " + TABLE_USERS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_USERNAME + " TEXT," + COL_PERSONNUM + " TEXT," + COL_BADGENUM + " TEXT,"
                + COL_LAST_LOGIN_TIME + " INTEGER," + COL_SESSION_FLAG + " INTEGER" + ");");

        logI("Creating string keys table.");
        db.execSQL("CREATE TABLE " + TABLE_STRING_KEYS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_USER_ID + " INTEGER, " + COL_CATEGORY + " TEXT, " + COL_KEY + " TEXT,"
                + "FOREIGN KEY(" + COL_USER_ID + ") REFERENCES " + TABLE_USERS + "(" + ID + ") );");

        logI("Creating string parts table.");
        db.execSQL("CREATE TABLE " + TABLE_STRING_PARTS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_STRING_KEY + " INTEGER, " + COL_STRING_INDEX + " INTEGER, " + COL_STRING_PART
                + " TEXT, FOREIGN KEY(" + COL_STRING_KEY + ") REFERENCES " + TABLE_STRING_KEYS + "(" + ID + ") );");

        logI("Creating offline punch table.");
        db.execSQL("CREATE TABLE " + TABLE_OFFLINE_PUNCH + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_USER_ID + " INTEGER, " + COL_VERIFIED + " INTEGER, " + COL_PUNCH_TIMESTAMP
                + " INTEGER, " + COL_PUNCH_UPTIME + " INTEGER, " + COL_LOCATION + " TEXT, " + COL_TRANSFER + " TEXT, " + COL_MEAL_OVERRIDE + " INTEGER, " + COL_REBOOT_SINCE_PUNCH
                + " INTEGER DEFAULT 0, " + COL_PUNCH_BODY + " TEXT," + " FOREIGN KEY(" + COL_USER_ID + ") REFERENCES " + TABLE_USERS + "(" + ID + ") );");
    }

    /**
     * Closes the underlying database.
     */
    public synchronized void closeDatabase() {
        // Delegates to dbProvider. The helper stays in the static map, so getInstance keeps
        // returning this same object afterwards.
        dbProvider.closeDatabase();
    }

    // *******************************************************
    // * USER TABLE METHODS
    // *******************************************************
    public synchronized void addOrUpdateUser(Person person) {
        // Matches on person number, not on username or _id. On a match, the stored _id is copied
        // into the given Person so updateUser can target that row, which also leaves the caller's
        // object carrying the database id; otherwise a new row is inserted. Any Throwable, errors
        // included, is logged and swallowed, so callers get no signal of failure.
        try {
            int userId = getUserID(person.getPersonNum());

            if (userId == USER_NOT_FOUND) {
                insertUser(person);
            } else {
                person.setId(userId);
                updateUser(person);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            logE("Failure in addOrUpdateUser, personNum=" + person.getPersonNum(), t);
        }
    }

    /**
     * Writes a new USERS row with LAST_LOGIN_TIME and SESSION_FLAG left null, to be filled later
     * by updateLastLoginTimeMS and setSession. The new _id is not put back into the Person, and a
     * failed insert, reported as -1, is only logged.
     */
    protected void insertUser(Person person) {
        SQLiteDatabase db = null;

        try {
            int offlineUserFlag = person.isOfflineUser() ? 1 : 0;
            ContentValues values = createContentValues();
            db = dbProvider.getDatabase();

            logI("Inserting user: " + WFDLog.mask(person.getUserName()));

            put(values, COL_USERNAME, person.getUserName());
            put(values, COL_PERSON_NAME, person.getPersonName());
            put(values, COL_PERSONNUM, person.getPersonNum());
            put(values, COL_BADGENUM, person.getBadgeNumber());
            put(values, COL_OFFLINE_USER, offlineUserFlag);
            put(values, COL_MOBILE_EXTRAS, person.getMobileExtras());

            long insertId = db.insert(TABLE_USERS, null, values);

            if (insertId == -1) {
                logI("failed to insert.");
            } else {
                logI("insert complete.");
            }

        } catch (Throwable t) {
            logE("Error inserting user:" + WFDLog.mask(person.getUserName()), t);
        } finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Rewrites username, person name, badge, offline flag and extras for the row whose _id equals
     * person.getId(). The person number, last login time and session flag keep their stored
     * values. When the id matches no row, nothing changes and no error is reported.
     */
    protected void updateUser(Person person) {
        SQLiteDatabase db = null;
        try {
            int offlineUserFlag = person.isOfflineUser() ? 1 : 0;
            db = dbProvider.getDatabase();
            ContentValues values = createContentValues();
            put(values, COL_USERNAME, person.getUserName());
            put(values, COL_PERSON_NAME, person.getPersonName());
            put(values, COL_BADGENUM, person.getBadgeNumber());
            put(values, COL_OFFLINE_USER, offlineUserFlag);
            put(values, COL_MOBILE_EXTRAS, person.getMobileExtras());

            db.update(TABLE_USERS, values, ID + " = ?", new String[] { String.valueOf(person.getId()) });
            logI("Updating user: ");
        } catch (Throwable e) {
            logE("Error updating user:" + WFDLog.mask(person.getUserName()), e);
        } finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Removes every USERS row that carries the given person number. Rows in other tables stored
     * under that user's id are not touched by this method.
     */
    protected void deleteUser(String personnum) {
        SQLiteDatabase db = dbProvider.getDatabase();
        try {
            int numRowsDeleted = db.delete(TABLE_USERS, COL_PERSONNUM + "=?", new String[] { personnum });
            WFDLog.d("User rows deleted: " + numRowsDeleted + " for user: " + personnum);
        } catch (Exception e) {
            logE("Error deleting user " + personnum, e);
        } finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Sets LAST_LOGIN_TIME on every row with this person number; when none match, nothing is
     * written. getLastLoggedInUser only considers positive times, so storing 0 or a negative time
     * drops the user from that lookup.
     */
    public synchronized void updateLastLoginTimeMS(String personNum, long loginTimeMS) {
        SQLiteDatabase db = null;

        try {
            ContentValues values = createContentValues();
            db = dbProvider.getDatabase();
            put(values, COL_LAST_LOGIN_TIME, loginTimeMS);

            logI("Updating user time at login: personNum=" + personNum + ", loginTime= " + loginTimeMS);

            db.update(TABLE_USERS, values, COL_PERSONNUM + " = ?", new String[] { personNum });

        } catch (Throwable e) {
            logE("Error updating user time at login: personNum=" + personNum + ", loginTime= " + loginTimeMS, e);
        } finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Exact match on USERNAME, which with SQLite's default BINARY collation is case-sensitive.
     * When several rows share the username, the first row the cursor returns is used, since the
     * query has no ORDER BY. Returns null when no row matches or on any exception. The username
     * set on the result is the argument, not a value read back.
     */
    public synchronized Person getUserByUsername(String username) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Person result = null;
        try {
            db = dbProvider.getDatabase();
            cursor = db.query(TABLE_USERS, new String[] { ID, COL_PERSONNUM, COL_BADGENUM, COL_LAST_LOGIN_TIME, COL_OFFLINE_USER, COL_PERSON_NAME, COL_MOBILE_EXTRAS }, COL_USERNAME + " = ?",
                    new String[] { username }, null, null, null);

            if (cursor.getCount() == 0) {
                logI("Did not find user " + WFDLog.mask(username) + " in DB.");
            } else {
                cursor.moveToFirst();

                // Indexes follow the projection above: 0 _id, 1 PERSONNUM, 2 BADGE_NUMBER, 3
                // LAST_LOGIN_TIME, 4 OFFLINE_USER, 5 PERSON_NAME, 6 MOBILE_EXTRAS, so a change to
                // either list must be made in both.
                int userID = cursor.getInt(0);
                String personNum = cursor.getString(1);
                String badgeNum = cursor.getString(2);
                long lastLoginTime = cursor.getLong(3);
                int offlineUserInt = cursor.getInt(4);
                // Only a stored value equal to OFFLINE_USER (1) counts as offline; any other
                // number yields false.
                boolean offlineUser = (offlineUserInt == OFFLINE_USER);
                String personName = cursor.getString(5);
                String mobileExtras = cursor.getString(6);

                result = new Person();
                result.setId(userID);
                result.setPersonNum(personNum);
                result.setUserName(username);
                result.setBadgeNumber(badgeNum);
                result.setLastLoginTime(lastLoginTime);
                result.setOfflineUser(offlineUser);
                result.setPersonName(personName);
                result.setMobileExtras(mobileExtras);
            }
        } catch (Exception e) {
            logE("Error reading user.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbProvider.releaseDatabase(db);
        }
        return result;
    }

    /**
     * Picks a single row: the one with the highest LAST_LOGIN_TIME among rows whose time is
     * non-null and above 0, sorted descending and limited to 1. For stored times 100, 250 and
     * null, the row with 250 is returned. Users who were inserted but never logged in are skipped.
     * Returns null when no row qualifies or on error.
     */
    public synchronized Person getLastLoggedInUser() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Person result = null;
        try {
            db = dbProvider.getDatabase();
            cursor = db.query(TABLE_USERS, new String[] { ID, COL_PERSONNUM, COL_BADGENUM, COL_LAST_LOGIN_TIME, COL_OFFLINE_USER, COL_PERSON_NAME, COL_MOBILE_EXTRAS, COL_USERNAME },
                    COL_LAST_LOGIN_TIME + " IS NOT NULL AND " + COL_LAST_LOGIN_TIME + " > 0", null, null, null, COL_LAST_LOGIN_TIME + " DESC", "1");

            if (cursor.getCount() == 0) {
                logI("Did not find a user.");
            } else {
                cursor.moveToFirst();

                int userID = cursor.getInt(0);
                String personNum = cursor.getString(1);
                String badgeNum = cursor.getString(2);
                long lastLoginTime = cursor.getLong(3);
                int offlineUserInt = cursor.getInt(4);
                boolean offlineUser = (offlineUserInt == OFFLINE_USER);
                String personName = cursor.getString(5);
                String mobileExtras = cursor.getString(6);
                // USERNAME is last in this projection, at index 7, unlike getUserByUsername, where
                // the username comes from the argument.
                String userName = cursor.getString(7);

                result = new Person();
                result.setId(userID);
                result.setPersonNum(personNum);
                result.setUserName(userName);
                result.setBadgeNumber(badgeNum);
                result.setLastLoginTime(lastLoginTime);
                result.setOfflineUser(offlineUser);
                result.setPersonName(personName);
                result.setMobileExtras(mobileExtras);
            }
        } catch (Exception e) {
            logE("Error reading user.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbProvider.releaseDatabase(db);
        }
        return result;
    }

    /**
     * Gets a list of all the user entries
     * @return list of all user entries in the DB
     */
    public synchronized List<Person> getAllUsers() {
        // Never returns null: the list is empty when there are no rows or on an error before the
        // first read. A failure partway through the cursor keeps the users already read.
        // OFFLINE_USER is not projected, so each returned Person keeps whatever offline flag its
        // constructor sets.
        List<Person> userList = new ArrayList<Person>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbProvider.getDatabase();
            cursor = db.query(TABLE_USERS, new String[] { ID, COL_USERNAME, COL_PERSONNUM, COL_BADGENUM, COL_LAST_LOGIN_TIME, COL_PERSON_NAME, COL_MOBILE_EXTRAS }, null, null, null, null, null);

            if (cursor.getCount() == 0) {
                logI("Did not find any user entries in DB.");
            } else {
                cursor.moveToFirst();
                // The getCount check above guarantees at least one row, so the do-while reads the
                // current row before advancing and stops when moveToNext returns false.
                do {
                    int userID = cursor.getInt(0);
                    String username = cursor.getString(1);
                    String personNum = cursor.getString(2);
                    String badgeNum = cursor.getString(3);
                    long lastLoginTime = cursor.getLong(4);
                    String personName = cursor.getString(5);
                    String mobileExtras = cursor.getString(6);

                    Person result = new Person();
                    result.setId(userID);
                    result.setUserName(username);
                    result.setPersonNum(personNum);
                    result.setBadgeNumber(badgeNum);
                    result.setLastLoginTime(lastLoginTime);
                    result.setPersonName(personName);
                    result.setMobileExtras(mobileExtras);

                    userList.add(result);
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            logE("Error getting all user entries", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbProvider.releaseDatabase(db);
        }
        return userList;
    }

    /**
     * Gets a list of offline users
     * @return list of users in the DB flagged as offline users
     */
    public synchronized List<Person> getAllOfflineUsers() {
        // Same row mapping as getAllUsers, limited to rows whose OFFLINE_USER equals 1. The value
        // is compared as the quoted text '1', which SQLite converts to a number for this INTEGER
        // column, so it matches rows holding 1. The offline flag on the returned Persons is not
        // set from the row.
        List<Person> userList = new ArrayList<Person>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbProvider.getDatabase();

            cursor = db.query(TABLE_USERS, new String[] { ID, COL_USERNAME, COL_PERSONNUM, COL_BADGENUM, COL_LAST_LOGIN_TIME, COL_PERSON_NAME, COL_MOBILE_EXTRAS }, COL_OFFLINE_USER + " = '"
                    + OFFLINE_USER + "'", null, null, null, null);

            if (cursor.getCount() == 0) {
                logI("Did not find any offline user entries in DB.");
            } else {
                cursor.moveToFirst();
                do {
                    int userID = cursor.getInt(0);
                    String username = cursor.getString(1);
                    String personNum = cursor.getString(2);
                    String badgeNum = cursor.getString(3);
                    long lastLoginTime = cursor.getLong(4);
                    String personName = cursor.getString(5);
                    String mobileExtras = cursor.getString(6);

                    Person result = new Person();
                    result.setId(userID);
                    result.setUserName(username);
                    result.setPersonNum(personNum);
                    result.setBadgeNumber(badgeNum);
                    result.setLastLoginTime(lastLoginTime);
                    result.setPersonName(personName);
                    result.setMobileExtras(mobileExtras);

                    userList.add(result);
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            logE("Error getting all offline user entries", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbProvider.releaseDatabase(db);
        }
        return userList;
    }

    /**
     * Gets a list of users with offline punches in the punch queue
     * @return list of users with offline punches
     */
    public synchronized List<Person> getUsersWithOfflinePunches() {
        // Joins USERS to OFFLINE_PUNCH on the stored user id, and DISTINCT collapses a user with
        // three queued punches to one entry. Punches whose USER_ID matches no USERS row, such as
        // the -1 that insertPunchData stores for an unknown person number, produce no entry. The
        // order is whatever SQLite returns.
        List<Person> userList = new ArrayList<Person>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbProvider.getDatabase();

            cursor = db.rawQuery("SELECT DISTINCT " + " u." + ID + ", u." + COL_USERNAME + ", u." + COL_PERSONNUM + ", u." + COL_BADGENUM
                    + ", u." + COL_LAST_LOGIN_TIME + ", u." + COL_PERSON_NAME + ", u." + COL_MOBILE_EXTRAS 
                    +" FROM " + TABLE_USERS + " u INNER JOIN " + TABLE_OFFLINE_PUNCH + " p ON p." + COL_USER_ID + "=u." + ID, null);

            if (cursor.getCount() == 0) {
                logI("Did not find any user entries with punches in DB.");
            } else {
                cursor.moveToFirst();
                do {
                    int userID = cursor.getInt(0);
                    String username = cursor.getString(1);
                    String personNum = cursor.getString(2);
                    String badgeNum = cursor.getString(3);
                    long lastLoginTime = cursor.getLong(4);
                    String personName = cursor.getString(5);
                    String mobileExtras = cursor.getString(6);

                    Person result = new Person();
                    result.setId(userID);
                    result.setUserName(username);
                    result.setPersonNum(personNum);
                    result.setBadgeNumber(badgeNum);
                    result.setLastLoginTime(lastLoginTime);
                    result.setPersonName(personName);
                    result.setMobileExtras(mobileExtras);

                    userList.add(result);
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            logE("Error getting user entries with punches", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbProvider.releaseDatabase(db);
        }
        return userList;
    }

    /**
     * Clears the user table of all entries
     */
    public synchronized void clearUserTable() {
        // Deletes every USERS row but leaves the punches, tokens, counts and strings stored under
        // those ids. Because USERS._id uses AUTOINCREMENT, a user added again gets a new id, so
        // those old rows are not found through the new id.
        SQLiteDatabase db = dbProvider.getDatabase();
        try {
            int numRowsDeleted = db.delete(TABLE_USERS, null, null);
            WFDLog.d("clearUserTable:User rows deleted: " + numRowsDeleted);
        } catch (Exception e) {
            logE("Error deleting contents of user table.", e);
        } finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /*
     * returns the _id for a user
     */
    protected int getUserID(String personnum) {
        // Looks up USERS._id for the person number through the inherited getColumnIntValue, with
        // USER_NOT_FOUND (-1) as the fallback value. Only addOrUpdateUser and
        // addOrUpdateOAuthTokens check for -1; the other callers pass the result straight into
        // their queries and inserts.
        return getColumnIntValue(TABLE_USERS, COL_PERSONNUM, personnum, ID, USER_NOT_FOUND);
    }

    /*
     * *******************************************************
     * * SESSION MANAGEMENT METHODS
     * *******************************************************
     */

    public synchronized void updateSession(String personNum) {
        // Clears the flag on every user before setting it for this person number, so after both
        // steps succeed only rows with that person number hold SESSION. A person number that
        // matches no row therefore leaves no session at all. Both steps catch their own errors, so
        // the outer catch only sees what escapes them.
        try {
            clearSession();
            setSession(personNum);
        } catch (Throwable t) {
            t.printStackTrace();
            logE("Failure in updateSession, personNum=" + personNum, t);
        }
    }

    /**
     * Writes NO_SESSION to every USERS row; the null where clause means no filter.
     */
    protected synchronized void clearSession() {
        SQLiteDatabase db = null;
        try {
            db = dbProvider.getDatabase();

            ContentValues values = createContentValues();
            put(values, COL_SESSION_FLAG, NO_SESSION);

            logI("Clearing session");

            db.update(TABLE_USERS, values, null, null);
        } catch (Throwable e) {
            logE("Error clearing session", e);
        } finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Flags the rows with this person number as the session without clearing others, so calling it
     * without clearSession first can leave more than one user flagged.
     */
    protected synchronized void setSession(String personNum) {
        SQLiteDatabase db = null;

        try {
            ContentValues values = createContentValues();
            db = dbProvider.getDatabase();

            put(values, COL_SESSION_FLAG, SESSION);

            logI("Inserting session: personNum= " + personNum);

            db.update(TABLE_USERS, values, COL_PERSONNUM + " = ?", new String[] { personNum });

        } catch (Throwable e) {
            logE("Error inserting session: personNum= " + personNum, e);
        } finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Returns the first row flagged SESSION, or null when none is flagged or on error. The flag is
     * compared as quoted text, which SQLite converts for the INTEGER column. The column order
     * differs from getUserByUsername: index 1 is USERNAME, and the offline flag is at 5.
     */
    public synchronized Person getSession() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Person session = null;

        try {
            db = dbProvider.getDatabase();
            cursor = db.query(TABLE_USERS, new String[] { ID, COL_USERNAME, COL_PERSONNUM, COL_BADGENUM, COL_LAST_LOGIN_TIME, COL_OFFLINE_USER, COL_PERSON_NAME, COL_MOBILE_EXTRAS }, COL_SESSION_FLAG + " = '" + SESSION + "'", null, null, null, null);

            if (cursor.getCount() == 0) {
                logI("Did not find any session in DB.");
            } else {
                cursor.moveToFirst();

                int userID = cursor.getInt(0);
                String userName = cursor.getString(1);
                String personNum = cursor.getString(2);
                String badgeNum = cursor.getString(3);
                long lastLoginTime = cursor.getLong(4);
                int offlineUserInt = cursor.getInt(5);
                boolean offlineUser = (offlineUserInt == OFFLINE_USER);
                String personName = cursor.getString(6);
                String mobileExtras = cursor.getString(7);

                session = new Person();
                session.setId(userID);
                session.setUserName(userName);
                session.setPersonNum(personNum);
                session.setBadgeNumber(badgeNum);
                session.setLastLoginTime(lastLoginTime);
                session.setOfflineUser(offlineUser);
                session.setPersonName(personName);
                session.setMobileExtras(mobileExtras);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            logE("Failure reading session.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbProvider.releaseDatabase(db);
        }
        return session;
    }

    /*
     * *******************************************************
     * * CLOCK IN/OUT/RECORD METHODS
     * *******************************************************
     */
    public synchronized void insertPunchData(String personNum, long punchTimeMS, long uptimeMS, boolean verified, String location, String transfer, boolean mealOverride, String punchBody) {
        // Queues one punch. The user id is looked up first and stored as is, so an unknown person
        // number stores -1. The booleans become 1 or 0, and REBOOT_SINCE_PUNCH is left at its
        // schema default of 0. The new row's _id is not returned; getPunches supplies it later for
        // updates and deletes.
        int userId = getUserID(personNum);

        SQLiteDatabase db = dbProvider.getDatabase();
        try {
            ContentValues values = createContentValues();
            put(values, COL_PUNCH_TIMESTAMP, punchTimeMS);
            put(values, COL_PUNCH_UPTIME, uptimeMS);
            int verifiedFlag = verified ? 1 : 0;
            put(values, COL_VERIFIED, verifiedFlag);
            put(values, COL_USER_ID, userId);
            put(values, COL_LOCATION, location);
            put(values, COL_TRANSFER, transfer);
            int mealOverrideFlag = mealOverride ? 1 : 0;
            put(values, COL_MEAL_OVERRIDE, mealOverrideFlag);
            put(values, COL_PUNCH_BODY, punchBody);

            logI("Inserting punch data for user: " + userId);

            db.insert(TABLE_OFFLINE_PUNCH, null, values);
        } catch (Exception e) {
            logE("Error inserting punch.", e);
        } finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Rewrites only VERIFIED, as 1 or 0, and PUNCH_TIMESTAMP of the row whose _id is the punch's
     * id, which therefore has to come from getPunches. Uptime and all other columns keep their
     * stored values.
     */
    public synchronized void updatePunchTimestampAndVerification(OfflinePunch offlinePunch) {
        SQLiteDatabase db = null;

        try {
            db = dbProvider.getDatabase();

            ContentValues values = createContentValues();
            put(values, COL_VERIFIED, offlinePunch.getVerified() ? 1 : 0);
            put(values, COL_PUNCH_TIMESTAMP, offlinePunch.getPunchTimeMS());

            db.update(TABLE_OFFLINE_PUNCH, values, ID + " = ?", new String[] { String.valueOf(offlinePunch.getId()) });

            logI("Updating punch: " + offlinePunch.getId());
        } catch (Throwable e) {
            logE("Error updating punch: " + offlinePunch.getId(), e);
        } finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Returns a list that is never null; it is empty when the person has no punches, is unknown,
     * or the query fails. The integer id is embedded in quotes and SQLite compares it numerically
     * against the INTEGER column. There is no ORDER BY, so the list follows the order SQLite
     * returns rather than punch time.
     */
    public synchronized OfflinePunchList getPunches(String personNum) {
        OfflinePunchList result = new OfflinePunchList();
        int userID = getUserID(personNum);
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = dbProvider.getDatabase();
            cursor = db.query(TABLE_OFFLINE_PUNCH, new String[] { ID, COL_USER_ID, COL_VERIFIED, COL_PUNCH_TIMESTAMP, COL_PUNCH_UPTIME, COL_LOCATION, COL_TRANSFER, COL_MEAL_OVERRIDE,
                    COL_REBOOT_SINCE_PUNCH, COL_PUNCH_BODY }, COL_USER_ID + " = '" + userID + "'", null, null, null, null);

            // moveToFirst returns false on an empty cursor, which skips the loop and leaves the
            // list empty.
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    int verifiedFlag = cursor.getInt(2);
                    // This flag and the two below are true only when the stored value is exactly
                    // 1.
                    boolean verified = (verifiedFlag == 1);
                    long punchTime = cursor.getLong(3);
                    long punchUptime = cursor.getLong(4);
                    String location = cursor.getString(5);
                    String transfer = cursor.getString(6);
                    int mealOverrideFlag = cursor.getInt(7);
                    boolean mealOverride = (mealOverrideFlag == 1);
                    int rebootSincePunchFlag = cursor.getInt(8);
                    boolean rebootSincePunch = (rebootSincePunchFlag == 1);
                    String punchBody = cursor.getString(9);

                    OfflinePunch offlinePunch = new OfflinePunch();
                    offlinePunch.setId(id);
                    offlinePunch.setVerified(verified);
                    offlinePunch.setPunchTimeMS(punchTime);
                    offlinePunch.setPunchUptimeMS(punchUptime);
                    offlinePunch.setLocation(location);
                    offlinePunch.setTransfer(transfer);
                    offlinePunch.setMealOverride(mealOverride);
                    offlinePunch.setRebootSincePunch(rebootSincePunch);
                    offlinePunch.setPunchBody(punchBody);

                    result.add(offlinePunch);

                    logD("Punch: time=" + punchTime + ", verified=" + verified);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            logE("Error getting punches for person: " + personNum, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbProvider.releaseDatabase(db);
        }
        return result;
    }

    public synchronized void deletePunches(String personNum) {
        // Deletes every punch stored under this person's user id, including punches added after
        // the caller last read the queue. For an unknown person number the id becomes "-1", so
        // punches stored under -1 are removed instead.
        String userId = Integer.toString(getUserID(personNum));
        SQLiteDatabase db = null;
        try {
            db = dbProvider.getDatabase();
            int numRowsDeleted = db.delete(TABLE_OFFLINE_PUNCH, COL_USER_ID + "=?", new String[] { userId });
            WFDLog.d("offline punch rows deleted: " + numRowsDeleted);
        } catch (Exception e) {
            e.printStackTrace();
            logE("Error deleting offline punches for user: " + userId, e);
        } finally {
            dbProvider.releaseDatabase(db);
        }

    }

    /**
     * Deletes the given punches only, so punches stored since they were read stay.
     */
    public synchronized void deletePunches(List<OfflinePunch> punches) {
        // Issues one delete per punch, matched by _id. An exception ends the loop, so punches
        // after the failing one stay queued; an empty list deletes nothing.
        SQLiteDatabase db = null;
        try {
            db = dbProvider.getDatabase();
            for (OfflinePunch punch : punches) {
                db.delete(TABLE_OFFLINE_PUNCH, ID + "=?", new String[] { String.valueOf(punch.getId()) });
            }
        } catch (Exception e) {
            logE("Error deleting offline punches", e);
        } finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Sets REBOOT_SINCE_PUNCH to 1 on every queued punch of every user; punches inserted
     * afterwards start again at the schema default of 0.
     */
    public synchronized void setRebootSincePunchFlagForAllPunches() {
        SQLiteDatabase db = null;
        try {
            ContentValues values = createContentValues();
            db = dbProvider.getDatabase();
            put(values, COL_REBOOT_SINCE_PUNCH, 1);

            logI("Setting the reboot since last punch flag for all punches in database.");

            db.update(TABLE_OFFLINE_PUNCH, values, null, null);
        } catch (Throwable e) {
            logE("Error setting the reboot since last punch flag for all punches in database.", e);
        } finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /*
     * *******************************************************
     * * PUSH_NOTIFICATION PRIMER COUNT METHODS
     * *******************************************************
     */
    public synchronized void addOrUpdatePushPrimerCount(String personnum, int pushPrimerCount) {
        // Finds the user id, then the _id of that user's count row; here USER_NOT_FOUND also means
        // that no count row exists yet. An existing row is updated and a missing one inserted. An
        // unknown person number is not rejected: it maps to -1, and the count is kept under user
        // id -1.
        int userId = getUserID(personnum);

        try {
            int pushPrimerCountId = getPushPrimerCountID(userId);

            if (pushPrimerCountId == USER_NOT_FOUND) {
                insertPushPrimerCount(userId, pushPrimerCount);
            } else {
                updatePushPrimerCount(userId, pushPrimerCount);
            }
        } catch (Exception e) {
            logE("Failure in addOrUpdatePushPrimerCount.", e);
        }
    }

    /**
     * addOrUpdatePushPrimerCount calls this only when no row exists for the user id, which keeps
     * one count row per user.
     */
    protected synchronized void insertPushPrimerCount(int userId, int pushPrimerCount) {
        SQLiteDatabase db = dbProvider.getDatabase();

        try {
            ContentValues values = createContentValues();

            put(values, COL_PRIMER_COUNT, pushPrimerCount);
            put(values, COL_USER_ID, userId);

            logI("Inserting push notification primer count data for user: " + userId);

            db.insert(TABLE_PUSH_NOTIFICATION_PRIMER_COUNT, null, values);
        } catch (Exception e) {
            logE("Error inserting push notification primer count.", e);
        } finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Sets the count on every row stored under the user id; when there is no such row, nothing
     * changes.
     */
    protected synchronized void updatePushPrimerCount(int userId, int pushPrimerCount) {
        SQLiteDatabase db = dbProvider.getDatabase();

        try {
            ContentValues values = createContentValues();

            put(values, COL_PRIMER_COUNT, pushPrimerCount);

            db.update(TABLE_PUSH_NOTIFICATION_PRIMER_COUNT, values, COL_USER_ID + " = ?", new String[] { Integer.toString(userId) });

            logI("Updating push notification primer count data for user: " + userId);
        } catch (Exception e) {
            logE("Error updating push notification primer count data for user: " + userId, e);
        } finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Returns -1 when no count is stored for the user or the read fails, so a stored count of -1
     * cannot be told apart from a missing one. When several rows match, the first one is read.
     */
    public synchronized int getPushPrimerCount(String personNum) {
        int userId = getUserID(personNum);
        int pushPrimerCount = -1;

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = dbProvider.getDatabase();

            cursor = db.query(TABLE_PUSH_NOTIFICATION_PRIMER_COUNT, new String[] { COL_PRIMER_COUNT }, COL_USER_ID + " = '" + userId + "'", null, null, null, null);

            if (cursor.getCount() == 0) {
                logI("Did not find the push notification primer count for user: " + userId);
            } else {
                cursor.moveToFirst();

                pushPrimerCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            logE("Failure reading push notification primer count table.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbProvider.releaseDatabase(db);
        }

        return pushPrimerCount;
    }

    /*
     * returns the _id for push notification prime count for a user
     */
    protected int getPushPrimerCountID(int userId) {
        // Reuses the generic column lookup, keyed on USER_ID, to find the count row's _id, or
        // USER_NOT_FOUND when the user has no count row.
        return getColumnIntValue(TABLE_PUSH_NOTIFICATION_PRIMER_COUNT, COL_USER_ID, Integer.toString(userId), ID, USER_NOT_FOUND);
    }

    /*
     * *******************************************************
     * * OAUTH_TOKEN methods
     * *******************************************************
     */
    public synchronized void addOrUpdateOAuthTokens(String personnum, OAuthTokenBean oauthToken) {
        // Unlike the primer count, tokens for an unknown person number are dropped with a log
        // line. Otherwise the user's existing row is updated, or one is inserted, which keeps one
        // token row per user id.
        int userId = getUserID(personnum);
        if (userId != USER_NOT_FOUND) {
            try {
                int oauthTokenId = getOAuthTokensID(userId);

                if (oauthTokenId == USER_NOT_FOUND) {
                    insertOAuthTokens(userId, oauthToken);
                } else {
                    updateOAuthTokens(userId, oauthToken);
                }
            } catch (Exception e) {
                logE("Failure in addOrUpdateOAuthTokens.", e);
            }
        } else {
            logI("No user found for personNum = " + personnum);
        }
    }

    /**
     * Writes the user id and all five token columns, with the OIDC flag as 1 or 0. In the log
     * line, both tokens pass through WFDLog.mask, and the expiry date is multiplied by 1000L to
     * milliseconds before formatting; the long literal keeps the product in long arithmetic, so
     * 3600 becomes 3,600,000.
     */
    protected synchronized void insertOAuthTokens(int userId, OAuthTokenBean oauthToken) {
        SQLiteDatabase db = dbProvider.getDatabase();

        try {
            ContentValues values = createContentValues();

            put(values, COL_USER_ID, userId);
            put(values, COL_ACCESS_TOKEN, oauthToken.getAccessToken());
            put(values, COL_EXPIRES_IN_SECONDS, oauthToken.getExpiresInSeconds());
            put(values, COL_REFRESH_TOKEN, oauthToken.getRefreshToken());
            put(values, COL_OIDC_TOKEN_FLAG, oauthToken.getOidcFlag() ? 1 : 0);
            put(values, COL_ACCESS_TOKEN_EXPIRE_DATE, oauthToken.getExpirationDateInSeconds());

            logI("Inserting OAuth tokens for user: " + userId + ", access token: " + WFDLog.mask(oauthToken.getAccessToken()) + ", refresh token: " + WFDLog.mask(oauthToken.getRefreshToken())
                    + ", expires in: " + oauthToken.getExpiresInSeconds() + ", oidc flag: " + oauthToken.getOidcFlag()
                    + ", access token expiration date: " + new DateAndTimeFormatter().toISO8601DeviceTimezone(oauthToken.getExpirationDateInSeconds() * 1000L, false) + ", access token expiration date in seconds: " + oauthToken.getExpirationDateInSeconds());
            db.insert(TABLE_OAUTH_TOKENS, null, values);
        } catch (Exception e) {
            logE("Error inserting OAuth tokens.", e);
        } finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Replaces every token column on the rows stored under the user id; USER_ID is only the match
     * key and keeps its value.
     */
    protected synchronized void updateOAuthTokens(int userId, OAuthTokenBean oauthToken) {
        SQLiteDatabase db = dbProvider.getDatabase();

        try {
            ContentValues values = createContentValues();

            put(values, COL_ACCESS_TOKEN, oauthToken.getAccessToken());
            put(values, COL_EXPIRES_IN_SECONDS, oauthToken.getExpiresInSeconds());
            put(values, COL_REFRESH_TOKEN, oauthToken.getRefreshToken());
            put(values, COL_OIDC_TOKEN_FLAG, oauthToken.getOidcFlag() ? 1 : 0);
            put(values, COL_ACCESS_TOKEN_EXPIRE_DATE, oauthToken.getExpirationDateInSeconds());

            db.update(TABLE_OAUTH_TOKENS, values, COL_USER_ID + " = ?", new String[] { Integer.toString(userId) });

            logI("Updating OAuth tokens for user: " + userId + ", access token: " + WFDLog.mask(oauthToken.getAccessToken()) + ", refresh token: " + WFDLog.mask(oauthToken.getRefreshToken())
                    + ", expires in: " + oauthToken.getExpiresInSeconds() + ", oidc flag: " + oauthToken.getOidcFlag()
                    + ", access token expiration date: " + new DateAndTimeFormatter().toISO8601DeviceTimezone(oauthToken.getExpirationDateInSeconds() * 1000L, false) + ", access token expiration date in seconds: " + oauthToken.getExpirationDateInSeconds());
        } catch (Exception e) {
            logE("Error updating OAuth tokens for user: " + userId, e);
        } finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Removes the token rows stored under the person's user id. An unknown person number becomes
     * "-1", which only matches rows stored under -1, and addOrUpdateOAuthTokens never writes such
     * rows.
     */
    public synchronized void deleteOAuthTokens(String personnum) {
        String userId = Integer.toString(getUserID(personnum));
        SQLiteDatabase db = null;

        try {
            db = dbProvider.getDatabase();
            int numRowsDeleted = db.delete(TABLE_OAUTH_TOKENS, COL_USER_ID + "=?", new String[] { userId });
            WFDLog.d("OAuth tokens rows deleted: " + numRowsDeleted);
        } catch (Exception e) {
            e.printStackTrace();
            logE("Error deleting OAuth tokens for user: " + userId, e);
        } finally {
            dbProvider.releaseDatabase(db);
        }
    }
    
    /**
     * Empties OAUTH_TOKENS for all users at once; the null where clause means no filter.
     */
    public synchronized void deleteAllOAuthTokens() {
        SQLiteDatabase db = null;
        
        try {
            db = dbProvider.getDatabase();
            int numRowsDeleted = db.delete(TABLE_OAUTH_TOKENS, null, null);
            WFDLog.d("OAuth tokens rows deleted: " + numRowsDeleted);
        } catch (Exception e) {
            logE("Error deleting all OAuth tokens", e);
        } finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Never returns null. When the user has no row, is unknown, or the read fails, the bean from
     * the no-argument constructor is returned. Otherwise the first row's columns go to the bean
     * constructor in projection order, with OIDC_FLAG read as true only when it is 1 and the
     * expiry date read as a long.
     */
    public synchronized OAuthTokenBean getOAuthTokens(String personnum) {
        OAuthTokenBean oauthToken = new OAuthTokenBean();
        int userId = getUserID(personnum);

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = dbProvider.getDatabase();

            cursor = db.query(TABLE_OAUTH_TOKENS, new String[] { COL_ACCESS_TOKEN, COL_EXPIRES_IN_SECONDS, COL_REFRESH_TOKEN, COL_OIDC_TOKEN_FLAG, COL_ACCESS_TOKEN_EXPIRE_DATE }, COL_USER_ID
                    + "=?", new String[] { Integer.toString(userId) }, null, null, null);

            if (cursor.getCount() == 0) {
                logI("Did not find the OAuth tokens for user: " + userId);
            } else {
                cursor.moveToFirst();
                oauthToken = new OAuthTokenBean(cursor.getString(0), cursor.getInt(1), cursor.getString(2), (cursor.getInt(3) == 1), cursor.getLong(4));
            }
        } catch (Exception e) {
            logE("Failure reading OAuth tokens table.", e);
            oauthToken = new OAuthTokenBean();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbProvider.releaseDatabase(db);
        }

        return oauthToken;
    }

    /*
     * returns the _id for OAuth tokens for a user
     */
    protected int getOAuthTokensID(int userId) {
        // Same lookup pattern as getPushPrimerCountID, applied to OAUTH_TOKENS; it returns
        // USER_NOT_FOUND when the user has no token row.
        return getColumnIntValue(TABLE_OAUTH_TOKENS, COL_USER_ID, Integer.toString(userId), ID, USER_NOT_FOUND);
    }

    /*
     * *******************************************************
     * * CACHE TABLE METHODS
     * *******************************************************
     */
    public synchronized void insertOrUpdateCacheEntry(String personNum, String key, String value) {
        // Cache strings live under CATEGORY_CACHE. Each public method turns the person number into
        // a user id (-1 when unknown) and passes it on to the private int overloads.
        int userId = getUserID(personNum);
        insertOrUpdateCacheEntry(userId, key, value);
    }

    private synchronized void insertOrUpdateCacheEntry(int userId, String key, String value) {
        insertOrUpdateStringEntry(userId, key, CATEGORY_CACHE, value);
    }

    /**
     * Removes the key row and all its parts; when nothing is stored under the key, it only logs.
     */
    public synchronized void deleteCacheEntry(String personNum, String key) {
        int userId = getUserID(personNum);
        deleteStringEntry(userId, key, CATEGORY_CACHE);
    }

    /**
     * Returns the reassembled string, or null when nothing is stored under the key.
     */
    public synchronized String getCacheEntry(String personNum, String key) {
        int userId = getUserID(personNum);
        return getCacheEntry(userId, key);
    }

    private synchronized String getCacheEntry(int userId, String key) {
        StringPartDetails details = getCacheEntryDetails(userId, key);
        return details.val;
    }

    /**
     * Number of STRING_PARTS rows the value is split into, 0 when absent; with the default part
     * size, a 1,200,000-character value counts 3.
     */
    public synchronized int getCacheRecordCount(String personNum, String key) {
        int userId = getUserID(personNum);
        return getCacheRecordCount(userId, key);
    }

    private synchronized int getCacheRecordCount(int userId, String key) {
        StringPartDetails details = getCacheEntryDetails(userId, key);
        return details.count;
    }

    private StringPartDetails getCacheEntryDetails(int userId, String key) {
        return getStringPartDetails(userId, key, CATEGORY_CACHE);
    }

    /*
     * *******************************************************
     * * TEMP TABLE METHODS
     * *******************************************************
     */
    public synchronized void insertOrUpdateTempEntry(String personNum, String key, String value) {
        // Same storage as the cache methods, but under CATEGORY_TEMP, so a temp key never collides
        // with a cache key of the same name.
        int userId = getUserID(personNum);
        insertOrUpdateTempEntry(userId, key, value);
    }

    private synchronized void insertOrUpdateTempEntry(int userId, String key, String value) {
        insertOrUpdateStringEntry(userId, key, CATEGORY_TEMP, value);
    }

    public synchronized void deleteTempEntry(String personNum, String key) {
        int userId = getUserID(personNum);
        deleteStringEntry(userId, key, CATEGORY_TEMP);
    }

    /**
     * Returns null when nothing is stored; unlike the user data getters, there is no default
     * argument.
     */
    public synchronized String getTempEntry(String personNum, String key) {
        int userId = getUserID(personNum);
        return getTempEntry(userId, key);
    }

    private synchronized String getTempEntry(int userId, String key) {
        StringPartDetails details = getTempEntryDetails(userId, key);
        return details.val;
    }

    private StringPartDetails getTempEntryDetails(int userId, String key) {
        return getStringPartDetails(userId, key, CATEGORY_TEMP);
    }

    /*
     * *******************************************************
     * * FACP METHODS
     * *******************************************************
     */
    public synchronized void insertOrUpdateUserFACP(String personNum, String value) {
        // Replaces the whole FACP string for the user, deleting all old parts before writing the
        // new ones.
        int userId = getUserID(personNum);
        insertOrUpdateStringEntry(userId, FACP_KEY, CATEGORY_USER_DATA, value);
    }

    /**
     * Falls back to the given default only when nothing is stored. A stored empty string comes
     * back as "", because chopString keeps it as one empty part and val is then non-null.
     */
    public synchronized String getUserFACP(String personNum, String defaultFACPForUser) {
        int userId = getUserID(personNum);
        StringPartDetails details = getStringPartDetails(userId, FACP_KEY, CATEGORY_USER_DATA);
        if (details.val == null) {
            details.val = defaultFACPForUser;
        }
        return details.val;
    }

    /**
     * Part count of the stored FACP string, 0 when none is stored.
     */
    public synchronized int getUserFACPRecordCount(String personNum) {
        int userId = getUserID(personNum);
        StringPartDetails details = getStringPartDetails(userId, FACP_KEY, CATEGORY_USER_DATA);
        return details.count;
    }

    /*
     * *******************************************************
     * * TRANSFER MRU List
     * *******************************************************
     */
    public synchronized void insertOrUpdateUserTransferMRU(String personNum, String value) {
        // Replaces the user's transfer MRU string as one value; the list inside it is not split by
        // this code.
        int userId = getUserID(personNum);
        insertOrUpdateStringEntry(userId, TRANSFER_MRU_KEY, CATEGORY_USER_DATA, value);
    }

    /**
     * Returns the stored string, or the given default when no parts exist for the key.
     */
    public synchronized String getUserTransferMRU(String personNum, String defaultTransferMRUForUser) {
        int userId = getUserID(personNum);
        StringPartDetails details = getStringPartDetails(userId, TRANSFER_MRU_KEY, CATEGORY_USER_DATA);
        if (details.val == null) {
            details.val = defaultTransferMRUForUser;
        }
        return details.val;
    }

    /**
     * Number of parts in the stored transfer MRU string, 0 when absent.
     */
    public synchronized int getUserTransferMRURecordCount(String personNum) {
        int userId = getUserID(personNum);
        StringPartDetails details = getStringPartDetails(userId, TRANSFER_MRU_KEY, CATEGORY_USER_DATA);
        return details.count;
    }

    /*
     * *******************************************************
     * * LAST PUNCH TS 
     * *******************************************************
     */
    public synchronized void insertOrUpdateUserLastPunchTS(String personNum, String value) {
        // Stores the value as given, as text; this code does not parse or check it as a time.
        int userId = getUserID(personNum);
        insertOrUpdateStringEntry(userId, LAST_PUNCH_TS_KEY, CATEGORY_USER_DATA, value);
    }

    /**
     * Returns the stored text, or the given default when nothing is stored for the user.
     */
    public synchronized String getUserLastPunchTS(String personNum, String defaultLastPunchTSForUser) {
        int userId = getUserID(personNum);
        StringPartDetails details = getStringPartDetails(userId, LAST_PUNCH_TS_KEY, CATEGORY_USER_DATA);
        if (details.val == null) {
            details.val = defaultLastPunchTSForUser;
        }
        return details.val;
    }

    /**
     * Part count of the stored last punch text, 0 when absent.
     */
    public synchronized int getUserLastPunchTSRecordCount(String personNum) {
        int userId = getUserID(personNum);
        StringPartDetails details = getStringPartDetails(userId, LAST_PUNCH_TS_KEY, CATEGORY_USER_DATA);
        return details.count;
    }

    /*
     * *******************************************************
     * * STRING KEYS AND PARTS METHODS
     * *******************************************************
     */

    public synchronized int insertOrUpdateStringEntry(int userId, String key, String category, String value) {

        // first delete the string if it exists
        deleteStringEntry(userId, key, category);

        // insert the entry for the key
        SQLiteDatabase db = dbProvider.getDatabase();
        // Replaces the string stored under user, key and category. The old key row and its parts
        // are deleted first, a new STRING_KEYS row is inserted, its _id is read back by a query,
        // and chopString splits the value into parts written with indices 0, 1, 2 and so on. Each
        // step borrows and releases the database on its own, and other synchronized methods of
        // this helper wait until all steps end. The value must be non-null, because chopString
        // calls length() on it.
        try {
            ContentValues values = createContentValues();

            put(values, COL_KEY, key);
            put(values, COL_CATEGORY, category);
            put(values, COL_USER_ID, userId);

            logI("Inserting into string key table: key=" + key + ", user=" + userId);
            db.insert(TABLE_STRING_KEYS, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            logE("Error inserting cache entry: key=" + key, e);
        } finally {
            dbProvider.releaseDatabase(db);
        }

        // insert the string parts
        int stringKeyId = getIdOfStringKey(userId, key, category);
        // Every part is tied to the key row's _id; the loop index becomes STRING_INDEX, which the
        // reader sorts on.
        List<String> chunks = chopString(value);
        for (int i = 0; i < chunks.size(); i++) {
            doInsertStringPartEntry(stringKeyId, i, chunks.get(i));
        }
        
        // Returns the _id of the new STRING_KEYS row.
        return stringKeyId;
    }
    
    /*
     * *******************************************************
     * * STRING KEYS AND PARTS HELPER METHODS
     * *******************************************************
     */

    private void doInsertStringPartEntry(int stringKeyId, int stringIndex, String partialValue) {
        // Writes one part row that links its index and text to the owning STRING_KEYS _id.
        SQLiteDatabase db = dbProvider.getDatabase();
        try {
            ContentValues values = createContentValues();
            put(values, COL_STRING_INDEX, stringIndex);
            put(values, COL_STRING_PART, partialValue);
            put(values, COL_STRING_KEY, stringKeyId);

            logI("Inserting string part.  Index=" + stringIndex + ", part=" + partialValue);

            db.insert(TABLE_STRING_PARTS, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            logE("Error inserting cache entry: index=" + stringIndex + ",part=-" + partialValue, e);
        } finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Result of reading a stored string: count is the number of parts found, and val is their
     * concatenation, or null when no parts were read.
     */
    class StringPartDetails {
        int count;
        String val;
    }

    /**
     * Finds the key row, then reads its parts sorted by STRING_INDEX and appends them in that
     * order. For parts "ab", "cd" and "e", the result is val "abcde" with count 3. With no key row
     * or no parts, val stays null and count 0; an error while reading leaves the count reached so
     * far with val still null.
     */
    private StringPartDetails getStringPartDetails(int userId, String key, String category) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        StringPartDetails details = new StringPartDetails();
        details.val = null;
        details.count = 0;

        Integer id = getIdOfStringKey(userId, key, category);
        // A null id means there is no key row, so there are no parts to read and the empty details
        // go back at once.
        if (id == null) {
            logI("No cache entry found for key = " + key);
            return details;
        }
        String keyId = Integer.toString(id);
        
        try {
            db = dbProvider.getDatabase();

            cursor = db.rawQuery("select * from " + TABLE_STRING_PARTS + " where " + COL_STRING_KEY + "=? ORDER BY " + COL_STRING_INDEX, new String[] { keyId });

            if (cursor.getCount() == 0) {
                logI("Did not find key in DB. key=" + key + ".  This not an error condition.");
            } else {
                StringBuffer str = new StringBuffer();
                // Looking the column up by name keeps the read correct even though select * fixes
                // no column order in the code.
                int columnIndex = cursor.getColumnIndex(COL_STRING_PART);
                if (cursor.moveToFirst()) {
                    do {
                        String part = cursor.getString(columnIndex);
                        str.append(part);
                        details.count++;
                    } while (cursor.moveToNext());
                    // val is only set after the loop completes, so a partial read never yields a
                    // truncated value.
                    details.val = str.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logE("Error finding cache entry for key:" + key, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbProvider.releaseDatabase(db);
        }
        return details;
    }

    /**
     * Deletes the parts first, matched by the key row's _id, then the key row itself, matched by
     * key, category and user id. Nothing happens when no key row exists. A failure while deleting
     * parts is logged, and the key row is still deleted.
     */
    public synchronized void deleteStringEntry(int userId, String key, String category) {
        Integer id = getIdOfStringKey(userId, key, category);

        if (id == null) {
            logI("No string parts to delete for key = " + key);
            return;
        }
        String keyId = Integer.toString(id);

        // delete the string parts
        SQLiteDatabase db = null;
        try {
            db = dbProvider.getDatabase();
            int numRowsDeleted = db.delete(TABLE_STRING_PARTS, COL_STRING_KEY + "=?", new String[] { keyId });
            WFDLog.d("string part rows deleted: " + numRowsDeleted);
        } catch (Exception e) {
            e.printStackTrace();
            logE("Error deleting string parts: " + key, e);
        } finally {
            dbProvider.releaseDatabase(db);
        }

        // delete the key for the string
        try {
            // Reuses the same local for a second borrow, since the first was already released in
            // the finally above.
            db = dbProvider.getDatabase();
            int numRowsDeleted = db.delete(TABLE_STRING_KEYS, COL_KEY + "=? AND " + COL_CATEGORY + "=? AND " + COL_USER_ID + "=?", new String[] { key, category, Integer.toString(userId) });
            WFDLog.d("string key rows deleted: " + numRowsDeleted);
        } catch (Exception e) {
            e.printStackTrace();
            logE("Error deleting string key: " + key, e);
        } finally {
            dbProvider.releaseDatabase(db);
        }
    }

    /**
     * Splits the input into pieces of exactly maxStringSize characters, with the remainder last.
     * The loop uses >, so a value of exactly maxStringSize stays one part. With the default
     * 500000, a 1,200,000-character value yields 500000, 500000 and 200000 characters, and an
     * empty string yields one empty part, so every stored string has at least one part row.
     */
    private List<String> chopString(String input) {
        List<String> result = new ArrayList<String>();

        while (input.length() > maxStringSize) {
            result.add(input.substring(0, maxStringSize));
            input = input.substring(maxStringSize);
        }

        // add the last part
        result.add(input);

        return result;
    }

    /**
     * Returns the _id of the first STRING_KEYS row that matches key, category and user id, or null
     * when none exists or the query fails. The Integer type lets null mean absent here, while the
     * user lookups use -1 for that.
     */
    private Integer getIdOfStringKey(int userId, String key, String category) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Integer result = null;
        try {
            db = dbProvider.getDatabase();

            cursor = db.rawQuery("select * from " + TABLE_STRING_KEYS + " where " + COL_KEY + "=? and " + COL_CATEGORY + "=? AND " + COL_USER_ID + "=?",
                            new String[] { key, category, Integer.toString(userId) });

            if (cursor.getCount() == 0) {
                logI("Did not find key in DB. key=" + key + ".  This not an error condition.");
            } else {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(ID);
                result = cursor.getInt(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logE("Error finding cache entry for key:" + key, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbProvider.releaseDatabase(db);
        }
        return result;
    }
    
    /*
     * *******************************************************
     * * UTILITY METHODS
     * *******************************************************
     */
    private int getRowCount(String tableName) {
        // Counts the rows of the named table and returns -1 on failure. The name is concatenated
        // into the SQL because SQLite cannot bind table names as ? parameters.
        SQLiteDatabase db = dbProvider.getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT count(*) FROM " + tableName, null);
            cursor.moveToFirst();
            return cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
            logE("Failed to read dbitem (" + tableName + ") from database.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbProvider.releaseDatabase(db);
        }
        return -1;
    }

    /**
     * Typed wrapper over the inherited getColumnValue: it asks for String.class, passes
     * defaultValue on as the fallback, and casts the result to String.
     */
    private String getColumnStringValue(String tableName, String labelColumnName, String labelToMatch, String valueColumnName, String defaultValue) {
        return (String) getColumnValue(tableName, labelColumnName, labelToMatch, valueColumnName, String.class, defaultValue);
    }
    /**
     * Part size that chopString currently uses, 500000 unless a unit test changed it.
     */
    public int getMaxStringSize() {
        return maxStringSize;
    }

    /**
     * Test hook for smaller parts: with 3, "abcdefg" is stored as "abc", "def" and "g". Outside
     * unit tests it throws and keeps the current size. The size must be positive, because with 0
     * chopString never finishes on a non-empty input.
     */
    public void setMaxStringSize(int maxStringSize) {
        if (WFDUtils.isUnitTest()) {
            this.maxStringSize = maxStringSize;
        } else {
            throw new RuntimeException("Dude!  This method is for unit tests only.");
        }
    }

    /**
     * Reports SCHEMA_VERSION to the inherited helper, so both places use the same number 8.
     */
    @Override
    protected int getSchemaVersion() {
        return SCHEMA_VERSION;
    }
}
