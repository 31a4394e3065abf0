// Stand-in for SQLCipher's SQLiteDatabaseHook: called before and after the key is set on each open.
// See README, "Stand-ins".
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
