/*
 * Process-wide holder of the app context and the token database, shared by the Cordova plugin and
 * the content provider. init must run first; until the database has been opened, saveToken,
 * getToken and clearToken report failure or return null.
 */
package com.evmemex.pro.utils;

import android.content.Context;

import com.evmemex.pro.db.TalkProDb;

import net.sqlcipher.database.SQLiteDatabase;

public class TalkProUtils {

    private static final TalkProUtils instance = new TalkProUtils();
    private static Context appContext;
    private TalkProDb talkProDb = null;

    public static TalkProUtils getInstance() {
        return instance;
    }

    public synchronized void init(final Context context) {
        // Only the first context is kept, and later calls return at once. This holds even if
        // opening the database failed the first time, so talkProDb then stays null.
        if (appContext == null) {
            // The context must be stored before initializeDatabase runs, because reading
            // DbKeystore.dbKey loads that class and its key lookup calls getAppContext.
            setContext(context);
            initializeDatabase();
        }
    }

    public static void setContext(final Context context) {
        appContext = context;
    }

    /**
     * @return The application context
     */
    public static Context getAppContext() {
        if (appContext == null) {
            Logger.e("appContext is null.");
            throw new IllegalStateException("App context is null.");
        }
        return appContext;
    }

    private static void initializeDatabase() {
        try {
            // loadLibs loads SQLCipher's native libraries, which has to happen before any database
            // is opened.
            SQLiteDatabase.loadLibs(appContext);
            instance.talkProDb = new TalkProDb(getAppContext());
            instance.talkProDb.getDatabase(DbKeystore.dbKey);
        } catch (Exception e) {
            Logger.e("Failed to initialize database." + e.getMessage());
        }
    }

    public boolean saveToken(final String token) {
        if (talkProDb != null) {
            return talkProDb.insertToken(token) != -1;
        }
        Logger.e("Database is not initialised, token not inserted");
        return false;
    }

    public String getToken() {
        if (talkProDb != null) {
            return talkProDb.getToken();
        }
        return null;
    }

    public boolean clearToken() {
        if (talkProDb != null) {
            talkProDb.clear();
            return true;
        }
        Logger.e("Database is not initialised, token not cleared");
        return false;
    }
}
