package com.pelviza.dimensions.enterprise.auth.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelviza.dimensions.enterprise.auth.LogoutCompletionHandler
import com.pelviza.dimensions.enterprise.auth.provider.AuthenticationProvider
import com.pelviza.dimensions.enterprise.data.DBMgr
import com.pelviza.dimensions.enterprise.data.beans.OAuthCredentialBean
import com.pelviza.dimensions.enterprise.data.beans.Session
import com.pelviza.dimensions.enterprise.logging.WFDLog
import com.pelviza.dimensions.enterprise.session.SessionFactory
import com.pelviza.dimensions.enterprise.util.WFDUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.suspendCoroutine

/**
 * Processing worker for asynchronously logging out.
 *
 * This class is used when enqueuing work to the [WorkManager] within the [LogoutReceiver].
 *
 * The work itself runs on Dispatchers.IO.
 *
 * @constructor
 * Creates a [CoroutineWorker] instance.
 *
 * @param appContext Application context
 * @param workerParameters Parameters to setup the internal state of this worker
 */
open class LogoutProcessorWorker(
    appContext: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(appContext, workerParameters) {

    companion object {
        private const val LOG_PREFIX = "LogoutProcessorWorker::"
    }

    /**
     * Override of [CoroutineWorker].doWork which is run when this background worker executes.
     *
     * For the given a [Session], tear down the active session data using [AuthenticationProvider]
     *
     * @return `Result.success()` if the logout succeeded, `Result.failure()` otherwise.
     */
    override suspend fun doWork(): Result {
        // Logout of LOB should happen on the background thread, Dispatchers.IO.
        return withContext(Dispatchers.IO) {
            // Make sure WFDUtils is initialized.
            WFDUtils.getInstance().initialize(applicationContext)

            // Get the current session, or null if it is missing or incomplete.
            var session = getSession()

            // Check if we have a user and realm for the server used, and if they are non-null
            // proceed to deregister those OAuth access and refresh token from WFD.
            if (null != session) {
                // Both the realm and the user are looked up by the session's server URL, so they
                // belong to the same server.
                val lastLoginRealm = dBMgr.getLastUpdatedRealmForServer(session.url)
                val lastLoggedInUser = dBMgr.getLastLoggedInUserForServer(session.url)
                // Deregistration needs a non-null user and a non-empty realm. If either is
                // missing, only the log below runs, and the logout after this block still happens.
                if ((null != lastLoggedInUser) && (lastLoginRealm?.isNotEmpty() == true)) {
                    //start by deregistering the access and refresh tokens
                    WFDLog.i("${LOG_PREFIX}Retrieving Oauth credentials and tokens to deregister them with WFD")
                    val oauthCred: OAuthCredentialBean =
                        dBMgr.getOAuthCredsByRealm(lastLoginRealm)
                    val oauthToken = dBMgr.getUserOAuthTokens(
                        lastLoginRealm, lastLoggedInUser.personNum
                    )
                    // Whatever this call returns is not checked. The logout below runs either way.
                    authProvider.deregisterAccessAndRefreshTokens(
                        lastLoginRealm, lastLoggedInUser.personNum, oauthCred, oauthToken
                    )
                } else {
                    WFDLog.i("${LOG_PREFIX}Could not find a realm or user for " +
                            "serverURL=" + session.url
                    )
                }
            }

            // Regardless of session and success in deregistering, do a logout.
            val result = logout()
            when (result) {
                // OAuth actions have run during the call to #logoutOfSession,
                // so execute any post OAuth actions.
                is LogoutCompletionHandler.Result.Success -> {
                    // The post-OAuth action runs only on success, after the completion handler has
                    // resumed this coroutine. A failure returns Result.failure() and skips it.
                    result.postOAuthActionHandler.handlePostAction()
                    Result.success()
                }
                is LogoutCompletionHandler.Result.Failure -> {
                    Result.failure()
                }
            }
        }
    }

    /**
     * Coroutine suspending method that handles non-blocking logging out of LOB using
     * Kotlin's [suspendCoroutine].
     *
     * The completion handler resumes the [doWork] method when it's complete.
     */
    @Suppress("MoveLambdaOutsideParentheses")
    protected suspend fun logout(): LogoutCompletionHandler.Result = suspendCoroutine { cont ->
        WFDLog.i("${LOG_PREFIX}Attempting to log out of the current session...")

        // This call will perform the necessary steps to logout of organization data
        // and logout of EMM SDK.
        authProvider.logoutOfSession(LogoutCompletionHandler(sessionFactory, dBMgr, cont))
    }

    /**
     * [SessionFactory] instance.
     *
     * @return sessionFactory [SessionFactory] singleton instance.
     */
    open val sessionFactory: SessionFactory
        get() {
            // Open so that a subclass can supply a different SessionFactory. The authProvider
            // getter and logout() both read it from here.
            return SessionFactory.shared
        }

    /**
     * [DBMgr] singleton instance
     *
     * @return [DBMgr] instance
     */
    open val dBMgr: DBMgr
        get() {
            // Open for the same reason as sessionFactory. Every session, realm, user and token
            // lookup in this worker goes through this getter.
            return DBMgr.getInstance()
        }

    /**
     * DRY method to get the [Session] instance from the singleton [DBMgr].
     *
     * @return [Session] if valid  or null if not
     */
    protected fun getSession(): Session? {
        var session: Session? = null
        try {
            session = dBMgr.session
            // A session missing any of userName, url or personNum counts as incomplete and is
            // treated as absent. If dBMgr.session throws, the exception is logged and null is
            // returned, so doWork skips deregistration and goes straight to logout.
            if (null == session.userName || null == session.url || null == session.personNum) {
                session = null
            }
        } catch (e: Exception) {
            WFDLog.e("${LOG_PREFIX}Error getting session", e)
        }
        return session
    }

    /**
     * Utility method to get the [AuthenticationProvider] instance.
     *
     * @return [AuthenticationProvider]
     */
    open val authProvider: AuthenticationProvider
        get() {
            // Each read calls createAuthenticationProvider again, so the deregistration and the
            // logout in doWork each use a provider from a separate call.
            return sessionFactory.createAuthenticationProvider()
        }
}
