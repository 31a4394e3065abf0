/*
 * Background job that asks the server for new access and refresh tokens when the user's
 * credentials allow OAuth. It issues a GET to the access-token endpoint for the credential's
 * client id. Parsing and storing are left to SessionAccessRefreshTokenHTTPResponseHandler.
 */
package com.pelviza.dimensions.enterprise.auth.requests;

import android.os.Process;

import com.pelviza.dimensions.enterprise.data.beans.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.http.HttpRetryPolicy;
import com.pelviza.dimensions.enterprise.http.NoServerException;
import com.pelviza.dimensions.enterprise.http.WebResource;
import com.pelviza.dimensions.enterprise.logging.WFDLog;
import com.pelviza.dimensions.enterprise.session.SessionFactory;
import com.pelviza.dimensions.enterprise.util.WFDUtils;

import java.util.HashMap;

public class SessionAccessRefreshTokenTask implements Runnable {
    private static final String LOG_PREFIX = "SessionAccessRefreshTokenTask::";

    private final OAuthCredentialBean credentials;
    private final boolean oidcFlag;
    private final SessionFactory sessionFactory;

    public SessionAccessRefreshTokenTask(final OAuthCredentialBean credentials, final boolean oidcFlag, final SessionFactory sessionFactory) {
        this.credentials = credentials;
        this.oidcFlag = oidcFlag;
        this.sessionFactory = sessionFactory;
    }

    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // When OAuth is not allowed, no request is made and nothing is stored or deleted.
        if (credentials.isOAuthAllowed()) {
            try {
                // get new the access and refresh tokens using the API
                WFDLog.d(LOG_PREFIX + "Requesting access and refresh tokens.");
                // The second argument is an empty map; results reach storage only through the
                // response handler.
                this.getAuthTokenURI().get(new SessionAccessRefreshTokenHTTPResponseHandler(oidcFlag), new HashMap<String, String>());
            } catch (final NoServerException e) {
                // Failures are only logged; the thread ends without touching the stored tokens.
                WFDLog.e(LOG_PREFIX + "Failed to request WFD server.", e);
            } catch (final Exception e) {
                WFDLog.e(LOG_PREFIX + "Unexpected exception: ", e);
            }
        } else {
            WFDLog.i(LOG_PREFIX + "OAuth not allowed for current user.");
        }
    }

    /**
     * Uses HttpRetryPolicy.NONE and appends the credential's client id to the path as the clientId
     * query parameter.
     */
    protected WebResource getAuthTokenURI() throws NoServerException {
        return this.sessionFactory.createWebResource(WFDUtils.getInstance().getAppContext(),
                "/accessToken?clientId=" + this.credentials.getClientId(), null, HttpRetryPolicy.NONE);
    }
}
