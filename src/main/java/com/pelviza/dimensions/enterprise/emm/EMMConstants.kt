/*
 * Holds shared string constants in a companion object, mostly bundle keys for the server URL,
 * device ownership, logout and config, plus a percent symbol.
 */
package com.pelviza.dimensions.enterprise.emm

interface EMMConstants {

    companion object{
        val EMM_SERVER_URL_BUNDLE_KEY = "tenantUrl"
        val EMM_MASKED_SERVER_URL_BUNDLE_KEY = "tenantUrlMask"
        val EMM_IS_SERVER_URL_READ_ONLY = "readOnlyTenantUrl"
        val EMM_IS_ORGANIZATIONAL_DEVICE = "isOrganizationalDevice"
        val EMM_APP_INTENT_LOGOUT = "appLogoutIntent"
        val SYMBOL_PERCENT = "%"
        val EMM_CONFIG = "EMM_CONFIG"
    }
}
