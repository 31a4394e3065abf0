/*
 * Starts each authentication-related job on its own new thread and returns at once: token
 * retrieval, token deregistration, authentication, session logout and OIDC authentication. Each
 * public method gets an unstarted Thread from a protected getter, which wraps a Runnable task
 * built with the shared SessionFactory, and then starts it. The getters are the only place tasks
 * are built, so a subclass can override them to supply other threads. Results come back only
 * through the tasks themselves, such as completion handlers or stored tokens, never as return
 * values.
 */
package com.pelviza.dimensions.enterprise.auth.provider;

import com.pelviza.dimensions.enterprise.auth.BackgroundAuthenticationTask;
import com.pelviza.dimensions.enterprise.auth.BackgroundOIDCAuthTask;
import com.pelviza.dimensions.enterprise.auth.BackgroundSessionLogoutTask;
import com.pelviza.dimensions.enterprise.auth.IAuthenticationCompletionHandler;
import com.pelviza.dimensions.enterprise.auth.requests.DeregisterAccessRefreshTokenTask;
import com.pelviza.dimensions.enterprise.auth.requests.SessionAccessRefreshTokenTask;
import com.pelviza.dimensions.enterprise.data.beans.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.data.beans.OAuthTokenBean;
import com.pelviza.dimensions.enterprise.session.SessionFactory;

public class AuthenticationProvider {

    /**
     * Passed to every task this provider creates.
     */
    final SessionFactory   sessionFactory;

    public AuthenticationProvider(SessionFactory sessionFactory){
        this.sessionFactory = sessionFactory;
    }

    public void retrieveAccessAndRefreshToken(final OAuthCredentialBean credentialBean, final boolean oidcFlag) {
        // A new thread per call, so two calls in a row run two requests concurrently.
        final Thread thread = getAccessAndRefreshTokenThread(credentialBean, oidcFlag);
        thread.start();
    }

    /**
     * Runs in the background, so the tokens may still be registered when this returns.
     */
    public void deregisterAccessAndRefreshTokens(final String tenant,
                                                 final String personNum,
                                                 final OAuthCredentialBean credentialBean,
                                                 final OAuthTokenBean tokenBean) {
        final Thread thread = getDeregisterTokensThread(tenant, personNum, credentialBean, tokenBean);
        thread.start();
    }

    /**
     * The four flags and the handler are forwarded unchanged to BackgroundAuthenticationTask,
     * which passes them to the authentication manager's authenticate.
     */
    public void authenticate(final String tenant,
                               final String personNum,
                               final IAuthenticationCompletionHandler completionHandler,
                               final boolean logOutAfterwards,
                               final boolean actionRequiresCSRF,
                               final boolean requireSsoPortal) {

        final Thread thread = getAuthenticateThread(tenant, personNum, completionHandler, logOutAfterwards, actionRequiresCSRF, requireSsoPortal);
        thread.start();
    }

    /**
     * The handler is handed to BackgroundSessionLogoutTask along with the session factory.
     */
    public void logoutOfSession(final IAuthenticationCompletionHandler completionHandler) {
        final Thread thread = getLogoutThread(completionHandler);
        thread.start();
    }

    /**
     * Only the tenant is needed here, unlike authenticate, which also takes a person number and
     * flags.
     */
    public void authenticateViaOIDC(final String tenant, final IAuthenticationCompletionHandler completionHandler) {
        final Thread thread = getOIDCAuthThread(tenant, completionHandler);
        thread.start();
    }

    //------------------------------------------------------------------- Thread Getters

    protected Thread getAccessAndRefreshTokenThread(final OAuthCredentialBean credentialBean, final boolean oidcFlag) {
        // Returned unstarted; retrieveAccessAndRefreshToken calls start on it.
        return new Thread(new SessionAccessRefreshTokenTask(credentialBean, oidcFlag, sessionFactory));
    }

    protected Thread getDeregisterTokensThread(final String tenant,
                                               final String personNum,
                                               final OAuthCredentialBean credentialBean,
                                               final OAuthTokenBean tokenBean) {
        // All four arguments plus the session factory go to DeregisterAccessRefreshTokenTask.
        return new Thread(new DeregisterAccessRefreshTokenTask(tenant, personNum, credentialBean, tokenBean, sessionFactory));
    }

    protected Thread getAuthenticateThread(final String tenant,
                                                               final String personNum,
                                                               final IAuthenticationCompletionHandler completionHandler,
                                                               final boolean logOutAfterwards,
                                                               final boolean actionRequiresCSRF,
                                                               final boolean requireSsoPortal) {
        return new Thread(new BackgroundAuthenticationTask(tenant, personNum, completionHandler, logOutAfterwards, actionRequiresCSRF, requireSsoPortal, sessionFactory));
    }

    protected Thread getLogoutThread(final IAuthenticationCompletionHandler completionHandler) {
        return new Thread(new BackgroundSessionLogoutTask(sessionFactory, completionHandler));
    }

    protected Thread getOIDCAuthThread(final String tenant, final IAuthenticationCompletionHandler completionHandler) {
        return new Thread(new BackgroundOIDCAuthTask(tenant, sessionFactory, completionHandler));
    }
}
