/*
 * Runnable that, once started on a worker thread, drops that thread to background priority and
 * hands the OIDC params, session factory and completion handler to an OIDCMgr.
 */
package com.pelviza.dimensions.enterprise.auth

import android.os.Process
import com.pelviza.dimensions.enterprise.session.SessionFactory

/**
 * This task runs OIDC authentication in the background.
 */
open class BackgroundOIDCAuthTask(
    private val oidcParams: String?,
    private val sessionFactory: SessionFactory,
    private val completionHandler: IAuthenticationCompletionHandler?
) : Runnable {

    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)

        authenticationMgr.handleOIDCAuth(oidcParams, sessionFactory, completionHandler)
    }

    /**
     * A fresh OIDCMgr is built on every read; because it is open, a subclass can supply another
     * manager.
     */
    open val authenticationMgr: OIDCMgr
        get() = OIDCMgr()

}
