package com.pelviza.dimensions.enterprise.data;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Supplies the SQLCipher SQLiteDatabase that the data layer reads and writes through, and closes
 * it.
 */
public interface IDatabaseProvider
{
    /**
     * Provide the SQLiteDatabase object representing the SQLite database
     * @return The SQLiteDatabase object representing the SQLite database
     */
    SQLiteDatabase getDatabase();

    /**
     * Close the database and clean up resources.
     */
    void closeDatabase();

    void applySystemProvidedDatabase(SQLiteDatabase db);

    void clearSystemProvidedDatabase();
    
    boolean releaseDatabase(SQLiteDatabase db);
}
