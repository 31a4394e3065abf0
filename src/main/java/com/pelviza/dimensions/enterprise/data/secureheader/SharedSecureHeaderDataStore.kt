package com.pelviza.dimensions.enterprise.data.secureheader

import com.pelviza.dimensions.enterprise.data.DBMgr

/**
 * Implementation of [AbstractSecureHeaderDataStore] that stores the secure app header value
 * in the device properties under the shared secure app header key.
 *
 * @constructor Creates a new [SharedSecureHeaderDataStore].
 */
class SharedSecureHeaderDataStore(dbMgr: DBMgr) : AbstractSecureHeaderDataStore(dbMgr) {

    /**
     * @return key prop that defines the row's keys where secure app header value will be stored
     */
    override fun getSecureAppHeaderPropKey(): String {
        return SECURE_APP_HEADER_PROP_KEY
    }

    companion object {
        /**
         * Must stay distinct from PRIVATE_SECURE_APP_HEADER_PROP_KEY. Changing it leaves values
         * written under the old key unread.
         */
        const val SECURE_APP_HEADER_PROP_KEY = "SECURE_APP_HEADER"
    }
}
