/*
 * Turns the logout callback into a coroutine result. On success it clears the cached session, the
 * secure-header device property and the stored app header, then resumes the continuation with
 * Success, which carries the post-OAuth handler. On failure it resumes with Failure and clears
 * nothing.
 */
package com.pelviza.dimensions.enterprise.auth

import com.pelviza.dimensions.enterprise.data.DBMgr
import com.pelviza.dimensions.enterprise.logging.WFDLog
import com.pelviza.dimensions.enterprise.session.SessionFactory
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

open class LogoutCompletionHandler(
    private val sessionFactory: SessionFactory,
    private val dbMgr: DBMgr,
    private val continuation: Continuation<LogoutCompletionHandler.Result>
) : IAuthenticationCompletionHandler {

    /**
     * Outcome delivered to the suspended caller; Failure carries no data.
     */
    sealed class Result {
        class Success(val postOAuthActionHandler: IPostOAuthActionHandler) : Result()
        object Failure : Result()
    }

    override fun handleSuccessfulAuth(postOAuthActionHandler: IPostOAuthActionHandler) {

        logI("Logout succeeded, performing post logout actions...")

        // Clear the cached session in the DB
        dbMgr.clearSession()

        // Nuke the secure header info and cached header
        dbMgr.deleteDeviceProperty(DBMgr.SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER)
        sessionFactory.createSecureHeader().clearStoredAppHeader()

        // Resuming only after the cleanup means the caller never sees Success while session data
        // is still cached. A Continuation may be resumed once, so each instance serves a single
        // logout.
        continuation.resume(Result.Success(postOAuthActionHandler))
    }

    override fun handleFailedAuth() {
        logI("Logout failed...")
        continuation.resume(Result.Failure)
    }


    open fun logI(logMessage: String) {
        WFDLog.i(LOG_PREFIX + logMessage)
    }


    companion object {
        private const val LOG_PREFIX = "LogoutCompletionHandler::"
    }

}
