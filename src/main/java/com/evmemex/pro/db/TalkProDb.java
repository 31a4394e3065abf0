/*
 * Stores a single token in an encrypted SQLCipher database. The constructor only prepares the open
 * helper, and getDatabase must be called with the key before the other methods. Each of those
 * methods returns a failure value (-1, null or nothing) while no open database is held.
 * insertToken clears the table first, so the table keeps at most one row, which getToken reads
 * back.
 */
package com.evmemex.pro.db;

import android.content.ContentValues;
import android.content.Context;

import com.evmemex.pro.utils.Logger;

import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseErrorHandler;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class TalkProDb {

    private static final String DB_PRO_AUTH_TOKEN = "talk.pro.auth.db";
    private static final String TABLE_PRO_TOKEN = "PRO_TOKEN";
    private static final String COL_TOKEN = "TOKEN";
    private static final String ID = "_id";
    private static final int DB_VERSION = 1;

    private SQLiteDatabase sqliteDatabase;

    private final TPSQLiteOpenHelper sqliteOpenHelper;

    public TalkProDb(final Context context) {
        sqliteOpenHelper = new TPSQLiteOpenHelper(context, DB_PRO_AUTH_TOKEN, null, DB_VERSION);
    }

    /**
     * Opens the database with the given key on first use, or after it has been closed, and
     * otherwise keeps the existing handle; it returns this so callers can chain.
     */
    public TalkProDb getDatabase(final String key) {
        if (sqliteDatabase == null || !sqliteDatabase.isOpen()) {
            sqliteDatabase = sqliteOpenHelper.getWritableDatabase(key);
        }
        return this;
    }


    /**
     * Returns the new row id, or -1 when no database is open, which is the same value SQLite's
     * insert uses for failure and the one TalkProUtils checks for.
     */
    public long insertToken(final String token) {
        if (sqliteDatabase == null || !sqliteDatabase.isOpen()) {
            return -1;
        }
        // Deleting first keeps the table at one row, so the row getToken reads is always the
        // latest token.
        clear();
        ContentValues values = new ContentValues();
        values.put(COL_TOKEN, token);
        return sqliteDatabase.insert(TABLE_PRO_TOKEN, null, values);
    }


    public String getToken() {
        String token = null;
        if (sqliteDatabase == null || !sqliteDatabase.isOpen()) {
            return null;
        }
        Cursor cursor = sqliteDatabase.query(TABLE_PRO_TOKEN, null, null, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        // An empty table leaves token null, and only the first row is ever read.
        if (cursor.moveToFirst()) {
            token = cursor.getString(cursor.getColumnIndex(COL_TOKEN));
        }
        cursor.close();
        return token;
    }


    public void clear() {
        if (sqliteDatabase == null || !sqliteDatabase.isOpen()) {
            return;
        }
        sqliteDatabase.delete(TABLE_PRO_TOKEN, null, null);
    }

    private class TPSQLiteOpenHelper extends SQLiteOpenHelper {

        public TPSQLiteOpenHelper(final Context context, final String name,
                                  final SQLiteDatabase.CursorFactory factory, final int version) {
            super(context, name, factory, version);
        }

        public TPSQLiteOpenHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version,
                                  final SQLiteDatabaseHook hook) {
            super(context, name, factory, version, hook);
        }

        public TPSQLiteOpenHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version,
                                  final SQLiteDatabaseHook hook, final DatabaseErrorHandler errorHandler) {
            super(context, name, factory, version, hook, errorHandler);
        }

        @Override
        public void onCreate(final SQLiteDatabase sqliteDatabase) {
            try {
                // IF NOT EXISTS lets the statement run against a file that already has the table;
                // any error is only logged, not rethrown.
                final String createProToken = "CREATE TABLE IF NOT EXISTS " + TABLE_PRO_TOKEN + " (" + ID + " INTEGER PRIMARY KEY," + COL_TOKEN + " TEXT" + ")";
                sqliteDatabase.execSQL(createProToken);
            } catch (Exception e) {
                Logger.e("Exception: " + e.getMessage());
            }
        }

        /**
         * Left empty; with DB_VERSION at 1 there are no migrations to run.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        }
    }
}
