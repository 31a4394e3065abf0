package com.pelviza.dimensions.enterprise.data.secureheader

import com.pelviza.dimensions.enterprise.data.DBMgr

/**
 * Implementation of [AbstractSecureHeaderDataStore] that stores the secure app header value
 * in the device properties under the private secure app header key.
 *
 * @constructor Creates a new [PrivateSecureHeaderDataStore].
 */
class PrivateSecureHeaderDataStore(dbMgr: DBMgr) : AbstractSecureHeaderDataStore(dbMgr) {

    /**
     * @return key prop that defines the row's keys where secure app header value will be stored.
     */
    override fun getSecureAppHeaderPropKey(): String {
        return PRIVATE_SECURE_APP_HEADER_PROP_KEY
    }

    companion object {
        /**
         * Must stay distinct from SECURE_APP_HEADER_PROP_KEY so the two stores never share a row.
         * Renaming it strands values already saved.
         */
        const val PRIVATE_SECURE_APP_HEADER_PROP_KEY = "PRIVATE_SECURE_APP_HEADER"
    }
}
