/*
 * Runnable that carries one authentication request's arguments and, when run, hands them unchanged
 * to the session factory's authentication manager.
 */
package com.pelviza.dimensions.enterprise.auth;

import android.os.Process;

import com.pelviza.dimensions.enterprise.session.SessionFactory;

public class BackgroundAuthenticationTask implements Runnable {
    private final String                        tenant;
    private final String                        personNum;
    private final IAuthenticationCompletionHandler completionHandler;
    private final boolean                       logOutAfterwards;
    private final boolean                       actionRequiresCSRF;
    private final boolean                       requireSsoPortal;
    private final SessionFactory sessionFactory;

    public BackgroundAuthenticationTask(final String tenant,
                                     final String personNum,
                                     final IAuthenticationCompletionHandler completionHandler,
                                     boolean logOutAfterwards,
                                     boolean actionRequiresCSRF,
                                     boolean requireSsoPortal,
                                     final SessionFactory sessionFactory) {
        this.tenant             = tenant;
        this.personNum          = personNum;
        this.completionHandler  = completionHandler;
        this.logOutAfterwards   = logOutAfterwards;
        this.actionRequiresCSRF = actionRequiresCSRF;
        this.requireSsoPortal   = requireSsoPortal;
        this.sessionFactory = sessionFactory;
    }

    @Override
    public void run() {
        // Lowers the priority of whichever thread calls run. AuthenticationProvider starts each
        // task on its own new Thread, so only that thread is affected.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // The manager is looked up from the factory at run time, not at construction, and the
        // completion handler is passed through to it with the flags.
        sessionFactory.getAuthenticationMgr().authenticate(tenant, personNum, completionHandler, logOutAfterwards, actionRequiresCSRF, requireSsoPortal);
    }
}
