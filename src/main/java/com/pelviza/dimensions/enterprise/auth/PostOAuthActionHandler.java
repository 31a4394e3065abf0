/*
 * Post-authentication step that only logs and wakes the authentication manager's waiting thread
 * with a success state.
 */
package com.pelviza.dimensions.enterprise.auth;

import com.pelviza.dimensions.enterprise.logging.WFDLog;

public class PostOAuthActionHandler implements IPostOAuthActionHandler {
    private static final String LOG_PREFIX = "PostOAuthActionHandler::";

    private final AuthenticationMgr authenticationMgr;

    /**
     * Package-private constructor, so only classes in this package can create it.
     */
    PostOAuthActionHandler(final AuthenticationMgr authenticationMgr) {
        this.authenticationMgr = authenticationMgr;
    }

    @Override
    public void handlePostAction() {
        final String prefix = LOG_PREFIX + Thread.currentThread().getName() + "::";
        WFDLog.i(prefix + "Pinging the auth mgr");
        // signal the waiting authentication thread that the post action completed successfully
        getAuthenticationMgr().signalLock(AuthenticationMgr.State.SUCCESS, null, null);
    }

    /**
     * Overridable accessor; handlePostAction reaches the manager only through it.
     */
    protected AuthenticationMgr getAuthenticationMgr() {
        return authenticationMgr;
    }
}
