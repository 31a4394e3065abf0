/*
 * Runnable that lowers its thread to background priority, then asks the session factory's
 * authentication manager to log out, reporting through the given completion handler.
 */
package com.pelviza.dimensions.enterprise.auth

import android.os.Process
import com.pelviza.dimensions.enterprise.session.SessionFactory

open class BackgroundSessionLogoutTask(
    private val sessionFactory: SessionFactory,
    private val completionHandler: IAuthenticationCompletionHandler
) : Runnable {

    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)

        sessionFactory.authenticationMgr.logout(completionHandler)
    }

}
