package com.pelviza.dimensions.enterprise.data.secureheader

import com.pelviza.dimensions.enterprise.data.IDatabaseMgr

/**
 * Abstracts reading, writing, and erasing secure header value from the data store.
 * However, this abstract class does not handle whether the implementing subclass should be
 * encrypted or not.
 *
 *
 * The secure header value read from the data store may be an empty string or null.
 *
 * @constructor Creates a new [AbstractSecureHeaderDataStore].
 *
 * @param dbMgr Provides access to the storage of this app.
 */
abstract class AbstractSecureHeaderDataStore(
    val dbMgr: IDatabaseMgr
) : SecureHeaderDataStore {

    /**
     * @return key prop that defines the row's keys where secure app header value will be stored
     */
    abstract fun getSecureAppHeaderPropKey(): String

    /**
     * Retrieves secure header from the database.
     * The retrieved value may be an empty string or null.
     */
    final override fun readSecureHeader(): String? {
        // The key is fetched again on every call, so each subclass reads only its own row. The
        // value comes back exactly as stored, with no decoding at this layer.
        return dbMgr.getDeviceProperty(getSecureAppHeaderPropKey())
    }

    /**
     * Store secure header in DB as is.
     *
     * @param secureHeader secure header string that should be DB-secure as per its type of key.
     */
    final override fun writeSecureHeader(secureHeader: String) {
        // Written unchanged. Any encryption has to happen before this call, because nothing here
        // applies it.
        dbMgr.setDeviceProperty(getSecureAppHeaderPropKey(), secureHeader)
    }

    /**
     * Removes secure header from the secure storage.
     */
    final override fun deleteSecureHeader() {
        dbMgr.deleteDeviceProperty(getSecureAppHeaderPropKey())
    }
}
