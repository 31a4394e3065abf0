/*
 * Handles the reply to a token revoke request. Whether the server accepts or rejects it, the
 * background callback logs the outcome and then deletes the user's OAuth tokens for the realm and
 * the realm's OAuth credentials from the database. The UI-thread callbacks do nothing. getDbMgr is
 * open, so a subclass can supply another DBMgr.
 */
package com.pelviza.dimensions.enterprise.auth.requests

import android.content.Context
import com.pelviza.dimensions.enterprise.data.DBMgr
import com.pelviza.dimensions.enterprise.http.IHttpResponseHandler
import com.pelviza.dimensions.enterprise.logging.WFDLog

open class DeregisterTokensHTTPResponseHandler(
    private var realm: String,
    private var personNum: String
) : IHttpResponseHandler<String?> {


    open fun getDbMgr(): DBMgr {
        return DBMgr.getInstance()
    }


    /**
     * All work happens in the background callbacks, so the UI-thread hooks stay empty.
     */
    override fun handleSuccessfulResponseInUI(
        requestID: Long,
        response: String?,
        httpResponseCode: Int,
        context: Context?,
        requestURI: String?
    ) {
    }

    override fun handleSuccessfulResponseInBackground(
        requestID: Long,
        response: String?,
        httpResponseCode: Int,
        context: Context?,
        requestURI: String?
    ) {
        WFDLog.i(LOG_PREFIX + "Request was successful: {id:" + requestID + ", code:" + httpResponseCode + ", response:" + response + "}")

        deleteOAuthCredsAndTokens()
    }

    override fun handleFailedResponseInUI(
        requestID: Long,
        response: String?,
        httpResponseCode: Int,
        context: Context?,
        requestURI: String?
    ) {
    }

    override fun handleFailedResponseInBackground(
        requestID: Long,
        response: String?,
        httpResponseCode: Int,
        context: Context?,
        requestURI: String?
    ) {
        WFDLog.e(LOG_PREFIX + "Request failed: {id:" + requestID + ", code:" + httpResponseCode + ", response:" + response + "}")

        // Deleting on failure too means a rejected revoke still leaves no cached tokens or
        // credentials on the device.
        deleteOAuthCredsAndTokens()
    }


    private fun deleteOAuthCredsAndTokens() {
        WFDLog.i(LOG_PREFIX + "Deleting Oauth credentials and tokens")

        WFDLog.d(LOG_PREFIX + "Deleting Oauth tokens for realm=" + realm + ", and personNum=" + personNum)
        // Tokens are keyed by realm and person number, while the credential delete below takes the
        // realm alone.
        getDbMgr().deleteUserOAuthTokens(realm, personNum)

        WFDLog.d(LOG_PREFIX + "Deleting Oauth credentials for realm=" + realm)
        getDbMgr().deleteRealmAndOAuthCreds(realm)
    }


    companion object {
        private const val LOG_PREFIX = "DeregisterTokensHTTPResponseHandler::"
    }

}
