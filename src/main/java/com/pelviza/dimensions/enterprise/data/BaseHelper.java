package com.pelviza.dimensions.enterprise.data;

import android.content.ContentValues;
import android.content.Context;

import com.pelviza.dimensions.enterprise.app.Installation;
import com.pelviza.dimensions.enterprise.logging.WFDLog;
import com.pelviza.dimensions.enterprise.util.WFDUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.apache.commons.codec.binary.Base64;

public abstract class BaseHelper extends SQLiteOpenHelper {
	/**
	 * Subclasses may replace this per instance; the static logErr always uses the fixed prefix
	 * instead.
	 */
	protected String logPrefix = "BaseHelper::";

	private static final String KEYSTORE_FILENAME = "kronosmobile.ks";
	private static final String DB_KEY_ALIAS = "KMDBKey";
	/**
	 * Filled by the static initializer and cached by getDbKey; it stays null when loading fails,
	 * so a later getDbKey call tries again.
	 */
	static String dbKey;

	/**
	 * Combined with the database name to give one preferences file per database, in which each
	 * database path is a boolean key.
	 */
	private static final String SQLCIPHER_MIGRATE_PREFIX = "sqlcipher_migrate_executed_v3_to_v4_";

	/**
	 * Starts as a RealDatabaseProvider wrapping this helper; setDbProvider replaces it for later
	 * reads.
	 */
	protected IDatabaseProvider dbProvider;

	static {
		// Runs when the class is first loaded. getDbKey catches every Throwable, so a failure here
		// leaves dbKey null rather than failing class loading.
		dbKey = getDbKey();
	}

    public BaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory,
			final int version) {
		// The migration hook takes the application context from WFDUtils, not the context passed
		// in.
		super(context, databaseName, factory, version, new SQLCipherV4MigrationHook(WFDUtils.getInstance().getAppContext(), databaseName));

		dbProvider = new RealDatabaseProvider(this);

		logI("Constructing database helper object: " + databaseName);
	}

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Lends db to the provider for the schema methods; the finally block withdraws it even
            // if a schema method throws.
            dbProvider.applySystemProvidedDatabase(db);

            logI("Will create " + getDbNameForLogging() + " database of schema level " + getSchemaVersion() + ".");
            createAllSchemas(db);
        } finally {
            dbProvider.clearSystemProvidedDatabase();
        }
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		logI("Will upgrade " + getDbNameForLogging()
				+ " database from V" + oldVersion + " to V" + newVersion + ".");

        try {
            dbProvider.applySystemProvidedDatabase(db);

            // Applies each version after the old one up to the new one. For example, old 2 and new
            // 4 call createV3Schema and then createV4Schema.
            int currentVersion = oldVersion + 1;
            while (currentVersion <= newVersion)
            {
                createSchema(db, currentVersion);
                currentVersion++;
            }
        } finally {
            dbProvider.clearSystemProvidedDatabase();
        }
	}

    protected abstract String getDbNameForLogging();
    protected abstract int getSchemaVersion();

    protected void createAllSchemas(SQLiteDatabase db) {
        // With a schema version of 3, this calls createV1Schema, createV2Schema and createV3Schema
        // in that order.
        for (int version = 1; version <= getSchemaVersion(); ++version)
            createSchema(db, version);
    }

    // subclasses provide public createV<n>Schema(SQLiteDatabase) methods, invoked by reflection
    private void createSchema(SQLiteDatabase db, int version) {
        final String SCHEMA_CREATION_METHOD = "createV" + version +"Schema";
        Method schemaCreationMethod = null;
        try {
            // getMethod finds only public methods, inherited ones included, so each
            // createV<n>Schema must be public and take exactly one net.sqlcipher SQLiteDatabase.
            schemaCreationMethod = this.getClass().getMethod(SCHEMA_CREATION_METHOD, SQLiteDatabase.class);
            schemaCreationMethod.invoke(this, db);
        } catch (Exception e) {
            WFDLog.e("Database upgraded failed.  Could not invoke method: " + SCHEMA_CREATION_METHOD, e);
            throw new IllegalArgumentException("Schema level not supported.");
        }


    }

	// read only access to receive from DB
	protected int getColumnIntValue(String tableName, String columnMatch,
			String idMatch, String columnName, Integer defaultValue) {

		// A failed query gives null, which reads as the default.
		Integer value = (Integer) getColumnValue(tableName, columnMatch, idMatch, columnName, Integer.class, defaultValue);
		return (value != null) ? value : defaultValue;
	}

	/**
	 * The table and column names are inserted into the SQL as text, and only idMatch is bound as a
	 * parameter. The first matching row is read as a String or an Integer, depending on type. Any
	 * other type gives null, any exception gives null, and no rows gives defaultValue.
	 */
	protected Object getColumnValue(String tableName, String columnMatch,
			String idMatch, String columnName, Class<?> type, Object defaultValue) {
		Cursor cursor = null;
		SQLiteDatabase database = dbProvider.getDatabase();
		try {

			StringBuilder query = new StringBuilder("select * from ").append(
					tableName).append(" where ").append(columnMatch).append(
					"=?");

			String[] idMatches = { idMatch };

			cursor = database.rawQuery(query.toString(), idMatches);

			if (cursor.getCount() > 0) {

				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(columnName);

				if (type.equals(String.class)) {
					return cursor.getString(columnIndex);
				}
				if (type.equals(Integer.class)) {
					return cursor.getInt(columnIndex);
				}

				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			logE("Failed to read dbitem (" + tableName + ") from database.", e);
			return null;
		} finally {
			// The finally block closes the cursor and releases the database on every path,
			// including the early returns above.
			if (cursor != null) {
				cursor.close();
			}
			dbProvider.releaseDatabase(database);
		}
		// Reached only when the query matched no rows.
		return defaultValue;
	}

	// allow access using various data types
	protected ContentValues createContentValues() {
		return new ContentValues();
	}

	/**
	 * These overloads choose the matching ContentValues.put overload for each boxed type.
	 */
	protected void put(ContentValues values, String key, String value) {
		values.put(key, value);
	}

	protected void put(ContentValues values, String key, Long value) {
		values.put(key, value);
	}

	protected void put(ContentValues values, String key, Integer value) {
		values.put(key, value);
	}

	// logging helpers
	protected void logI(String msg) {
		WFDLog.i(logPrefix + msg);
	}

	protected void logE(String msg, Throwable t) {
		WFDLog.e(logPrefix + msg, t);
	}

	protected void logD(String msg) {
		WFDLog.d(logPrefix + msg);
	}

	/**
	 * Static so that getDbKey can log; it always uses the fixed prefix.
	 */
	protected static void logErr(String msg, Throwable t) {
		WFDLog.e("BaseHelper::" + msg, t);
	}

	public void setDbProvider(IDatabaseProvider dbProvider) {
		this.dbProvider = dbProvider;
	}

	/**
	 * <p>
	 * Returns key for encrypting sql cipher database. But if called within a
	 * unit test, this method will return a user-specified key or <code>null</code>
	 * if not specified.
	 * </p>
	 * <p>
	 * If not called within unit test, tries to load the AES key from a keystore file.
	 * If the keystore file doesn't exist, a new AES key is generated and saved to it.
	 * The keystore file is {@link #KEYSTORE_FILENAME} in the context's own file
	 * storage directory, and the keystore password and the key entry password are
	 * identical and built from the installation id ({@link Installation#getId(Context)}).
	 * </p>
	 */
	protected static synchronized String getDbKey() {
		// In unit tests the property is read on every call and never cached; it is null when
		// unset.
		if (WFDUtils.isUnitTest()) {
			return System.getProperty("unit.test.db.key");
		}
		// After the first successful load, the cached key is returned without touching the file.
		if (BaseHelper.dbKey == null) {
			InputStream in = null;
			try {
				Context context = WFDUtils.getInstance().getAppContext();
				File ksFile = new File(context.getFilesDir(), KEYSTORE_FILENAME);
				// The installation id protects both the keystore file and the key entry.
				char[] ksPassword = Installation.getId(context).toCharArray();
				// On first use, a new AES key is generated and the keystore file is written before
				// it is read back below.
				if(!ksFile.exists()) {
					initKeystore(ksFile,ksPassword);
				}
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                in = new FileInputStream(ksFile);
				KeyStore.PasswordProtection ksEntryPassword = new KeyStore.PasswordProtection(ksPassword);
                ks.load(in, ksPassword);
                // KeyStore.getEntry returns null for an unknown alias, and the null then fails on
                // the next line. The catch below handles it, and dbKey stays null.
                KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) ks.getEntry(DB_KEY_ALIAS, ksEntryPassword);
                BaseHelper.dbKey = keyToString(entry.getSecretKey());
            } catch (Throwable t) {
                t.printStackTrace();
                logErr("Error loading keystore.", t);
            } finally {
				close(in);
            }
        }

		return BaseHelper.dbKey;
	}

    /**
     * Loading with a null stream creates an empty keystore. An AES key of the provider's default
     * size is stored under DB_KEY_ALIAS and the whole store is written to ksFile. Any failure
     * propagates to getDbKey.
     */
    private static void initKeystore(File ksFile, char[] ksPassword) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        KeyStore.PasswordProtection ksEntryPassword = new KeyStore.PasswordProtection(ksPassword);
        ks.load(null,ksPassword);
        SecretKey dbKey = KeyGenerator.getInstance("AES").generateKey();
        ks.setEntry(DB_KEY_ALIAS, new KeyStore.SecretKeyEntry(dbKey), ksEntryPassword);

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(ksFile);
			ks.store(out, ksPassword);
		} finally {
			if(out != null) {
				out.close();
			}
		}
    }

	private static String keyToString(SecretKey key) {
		byte[] bytes = key.getEncoded();
		// Base64 text of the raw AES key bytes is what gets cached in dbKey.
		return new String(Base64.encodeBase64(bytes));
	}

	private static void close(InputStream in) {
		if (in != null) {
			// An IOException on close is ignored, because the key has already been read or the
			// error already logged.
			try { in.close(); } catch (IOException ioe) {}
		}
	}

	public static class SQLCipherV4MigrationHook implements SQLiteDatabaseHook {
		private final String dbName;

		private final Context context;

		public SQLCipherV4MigrationHook(Context context, String databaseName) {
			this.context = context;
			this.dbName = databaseName;
		}
		public void preKey(SQLiteDatabase sqLiteDatabase) {
			// add any handlers to do any work before setting the key
		}

		public void postKey(SQLiteDatabase sqLiteDatabase) {
			if (!isMigratedV4(this.context, sqLiteDatabase)) {
				// run a migration from v3 to v4 so that we can open the database fine
				sqLiteDatabase.rawExecSQL("PRAGMA cipher_migrate;");
				setMigratedV4(this.context, sqLiteDatabase, true);
			}
		}

		public void setMigratedV4(Context c, SQLiteDatabase db, boolean value) {
			// commit writes synchronously, so the flag is stored before opening continues.
			c.getSharedPreferences(SQLCIPHER_MIGRATE_PREFIX +
					this.dbName, Context.MODE_PRIVATE).edit()
					.putBoolean(db.getPath(), value).commit();
		}

		public boolean isMigratedV4(Context c, SQLiteDatabase db) {
			// A path never recorded reads as false, which makes the first open of each path run
			// the migration.
			return c.getSharedPreferences(SQLCIPHER_MIGRATE_PREFIX +
					this.dbName, Context.MODE_PRIVATE)
					.getBoolean(db.getPath(), false);
		}
		
	}
}
