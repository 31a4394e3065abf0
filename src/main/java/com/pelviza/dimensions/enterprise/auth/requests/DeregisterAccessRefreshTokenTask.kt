package com.pelviza.dimensions.enterprise.auth.requests

import android.os.Process
import com.pelviza.dimensions.enterprise.auth.AuthenticationMgr
import com.pelviza.dimensions.enterprise.data.DBMgr
import com.pelviza.dimensions.enterprise.data.beans.OAuthCredentialBean
import com.pelviza.dimensions.enterprise.data.beans.OAuthTokenBean
import com.pelviza.dimensions.enterprise.http.NoServerException
import com.pelviza.dimensions.enterprise.http.WebResource
import com.pelviza.dimensions.enterprise.logging.WFDLog
import com.pelviza.dimensions.enterprise.session.SessionFactory
import com.pelviza.dimensions.enterprise.util.WFDUtils
import java.util.HashMap

/**
 * Revokes the user's refresh token on the server for realm, then removes the cached OAuth tokens
 * for personNum and the realm's credentials, whichever way the request ends.
 */
open class DeregisterAccessRefreshTokenTask(
    private val realm: String,
    private val personNum: String,
    private val oAuthCredentialBean: OAuthCredentialBean,
    private val oAuthTokenBean: OAuthTokenBean,
    private val sessionFactory: SessionFactory
) : Runnable {

    /**
     * Open and protected so subclasses can supply another endpoint; may throw NoServerException or
     * return null.
     */
    @Throws(NoServerException::class)
    protected open fun getDeregistrationURI(): WebResource? {
        val appContext = WFDUtils.getInstance().appContext

        return sessionFactory.createWebResource(appContext, "/api/authentication/token/revoke", realm)
    }


    open fun getDbMgr(): DBMgr {
        return DBMgr.getInstance()
    }


    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)

        // Without OAuth for the current user there is nothing to revoke
        if (!(oAuthCredentialBean.isOAuthAllowed && oAuthTokenBean.hasOAuthTokens)) {
            WFDLog.i(LOG_PREFIX + "OAuth not allowed for current user.")

            // If there are any residual tokens & creds in the DB for this realm, then we want to delete them
            deleteOAuthCredsAndTokens()

            return
        }

        try {
            WFDLog.d(LOG_PREFIX + "Revoking the access and refresh tokens.")

            // A null result makes deregistrationResource!! throw NullPointerException, caught by
            // the generic handler below, which still deletes.
            val deregistrationResource = getDeregistrationURI()
            val queryParams: MutableMap<String, String?> = HashMap()
            queryParams["appKey"] =
                oAuthCredentialBean.appKey
            val postData: MutableMap<String?, String?> = HashMap()
            postData[AuthenticationMgr.CLIENT_ID_FIELD] = oAuthCredentialBean.clientId
            postData[AuthenticationMgr.CLIENT_SECRET_FIELD] = oAuthCredentialBean.clientSecret
            // Only the refresh token is sent for revocation.
            postData["token"] = oAuthTokenBean.refreshToken
            // No deletion on this path; DeregisterTokensHTTPResponseHandler deletes on both
            // success and failure.
            deregistrationResource!!.postForm(
                DeregisterTokensHTTPResponseHandler(realm, personNum),
                queryParams,
                postData
            )
        } catch (nse: NoServerException) {
            WFDLog.e(LOG_PREFIX + "Failed to request WFD server.", nse)

            // If the dereg request fails to go out, still delete the cached OAuth creds and tokens
            deleteOAuthCredsAndTokens()
        } catch (e: Exception) {
            WFDLog.e(LOG_PREFIX + "Unexpected exception: ", e)

            // If there is any issue, then still want to delete OAuth creds/tokens
            deleteOAuthCredsAndTokens()
        }
    }


    /**
     * Tokens for this person are removed before the realm's credentials.
     */
    private fun deleteOAuthCredsAndTokens() {
        WFDLog.i(LOG_PREFIX + "Deleting Oauth credentials and tokens")

        WFDLog.d(LOG_PREFIX + "Deleting Oauth tokens for realm=" + realm + ", and personNum=" + personNum)
        getDbMgr().deleteUserOAuthTokens(realm, personNum)

        WFDLog.d(LOG_PREFIX + "Deleting Oauth credentials for realm=" + realm)
        getDbMgr().deleteRealmAndOAuthCreds(realm)
    }


    companion object {
        private const val LOG_PREFIX = "DeregisterAccessRefreshTokenTask::"
    }

}
