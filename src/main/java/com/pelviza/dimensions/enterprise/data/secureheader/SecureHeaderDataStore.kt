package com.pelviza.dimensions.enterprise.data.secureheader

/**
 * Abstracts reading, writing, and erasing secure header from the data store.
 * However, this interface does not handle whether the implementation should be
 * encrypted or not.
 */
interface SecureHeaderDataStore {
    /**
     * Retrieves secure header from the database.
     * The retrieved value may be an empty string or null.
     */
    fun readSecureHeader(): String?

    /**
     * Store secure header in DB as is.
     *
     * @param secureHeader secure header string that should be DB-secure as per its type of key.
     */
    fun writeSecureHeader(secureHeader: String)

    /**
     * Removes secure header from the secure storage.
     */
    fun deleteSecureHeader()
}
