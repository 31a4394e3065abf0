/*
 * Hands out one shared SQLCipher database connection: a database installed through
 * applySystemProvidedDatabase takes priority until clearSystemProvidedDatabase is called, and
 * otherwise a connection is opened lazily from the helper and reopened whenever it has been
 * closed. closeDatabase drops the opened connection so the next getDatabase opens a fresh one,
 * while releaseDatabase leaves connections open.
 */
package com.pelviza.dimensions.enterprise.data;

import com.pelviza.dimensions.enterprise.logging.WFDLog;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

class RealDatabaseProvider implements IDatabaseProvider {

	private SQLiteOpenHelper helper = null;

	private SQLiteDatabase db = null;
	private SQLiteDatabase systemProvidedDB = null;
	
	public RealDatabaseProvider(SQLiteOpenHelper helper) {
		this.helper = helper;
	}
	
	@Override
	public synchronized SQLiteDatabase getDatabase() {
		try {
			if(systemProvidedDB != null) {
				return systemProvidedDB;
			}
			// isDatabaseClosed reports a null db as not closed, so the null check here is what
			// triggers the very first open.
			if (db == null|| isDatabaseClosed()) {
				log("Creating DB object.");
				db = helper.getWritableDatabase(BaseHelper.dbKey);
			}

		} catch (Throwable e) {
			// Failures are logged, not thrown, and the caller receives the previous db value,
			// which is null if no open has succeeded yet.
			WFDLog.e("Error getting database.", e);
		}

		return db;
	}
	
	@Override
	public synchronized boolean releaseDatabase(SQLiteDatabase dbConn) {
		//DO NOTHING
		return false;
	}

	@Override
	public synchronized void closeDatabase() {
		if(db == null) {
			return;
		}
		if (db.isOpen()) {
			db.close();
			db=null;
		}
	}

	private boolean isDatabaseClosed() {
		if(db == null) {
			return false;
		}
		if (!db.isOpen()) {
			return true;
		}
		return false;
	}

	private void log(String s) {
		WFDLog.i("DataHelper.RealDatabaseProvider:" + s);
	}

    @Override
    public void applySystemProvidedDatabase(SQLiteDatabase systemProvidedDB){
        this.systemProvidedDB = systemProvidedDB;
    }

	@Override
	public void clearSystemProvidedDatabase() {
			this.systemProvidedDB = null;
	}

}
