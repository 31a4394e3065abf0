// Stand-in for SQLCipher's SQLiteDatabase: SQLCipher's native library has no build for this JVM, so each
// call is handed on to android.database.sqlite (a real SQLite file); the passphrase is accepted and not
// used. Only the members the project calls. See README, "Stand-ins".
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {

    /** Creates the cursors of queries; accepted for the open helper and not used. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    android.database.sqlite.SQLiteDatabase getSQLiteDatabase() {
        return db;
    }

    /** SQLCipher loads its native library here; Android's SQLite needs none. */
    public static void loadLibs(Context context) {
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return new SQLCipherCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return new SQLCipherCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new SQLCipherCursor(db.rawQuery(sql, selectionArgs));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    /** Runs a statement that may return rows (such as a PRAGMA), reading them to the end. */
    public void rawExecSQL(String sql) {
        try (android.database.Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                // the rows of the statement are not used
            }
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    public String getPath() {
        return db.getPath();
    }

    private static class SQLCipherCursor extends CursorWrapper implements Cursor {
        SQLCipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
