// Stand-in for SQLCipher's DatabaseErrorHandler: told when a database is found corrupt. See README, "Stand-ins".
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

public interface DatabaseErrorHandler {
    void onCorruption(SQLiteDatabase dbObj);
}
