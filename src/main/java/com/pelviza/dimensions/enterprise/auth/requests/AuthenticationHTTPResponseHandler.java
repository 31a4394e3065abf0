/*
 * Turns the result of an authentication HTTP request into a signal on the authentication manager.
 * The background success and failure callbacks each log the request and call signalLock with
 * SUCCESS or FAILURE, the response body and the action code. The UI-thread callbacks do nothing,
 * so all signalling happens in the background callbacks.
 */
package com.pelviza.dimensions.enterprise.auth.requests;

import android.content.Context;

import com.pelviza.dimensions.enterprise.auth.AuthenticationMgr;
import com.pelviza.dimensions.enterprise.http.IHttpResponseHandler;
import com.pelviza.dimensions.enterprise.logging.WFDLog;

public class AuthenticationHTTPResponseHandler implements IHttpResponseHandler<String> {
    private static final String LOG_PREFIX = "AuthenticationHTTPResponseHandler::";
    private final AuthenticationMgr authenticationMgr;
    /**
     * When true, successful responses are logged through WFDLog.mask. The two-argument constructor
     * sets it; the one-argument constructor leaves it false.
     */
    private boolean maskResponse;
    public AuthenticationHTTPResponseHandler(final AuthenticationMgr authenticationMgr) {
        this.authenticationMgr = authenticationMgr;
        this.maskResponse = false;
    }
    public AuthenticationHTTPResponseHandler(final AuthenticationMgr authenticationMgr, boolean maskResponse) {
        this.authenticationMgr = authenticationMgr;
        this.maskResponse = maskResponse;
    }
    @Override
    public void handleSuccessfulResponseInBackground(long requestId, final String response, int responseCode,
            Context context, String actionCode) {
        WFDLog.d(LOG_PREFIX + "Request was successful: {id:" + requestId + ", code:" + responseCode + ", response:" +
                 (maskResponse ? WFDLog.mask(response) : response) + "}");
        // signal the log-in or callback thread to that the authentication request was successful
        getAuthenticationMgr().signalLock(AuthenticationMgr.State.SUCCESS, response, actionCode);
    }
    /**
     * Left empty; the manager is already signalled from the background callback.
     */
    @Override
    public void handleSuccessfulResponseInUI(long requestId, final String response, int responseCode,
            Context context, String actionCode) {
    }
    @Override
    public void handleFailedResponseInBackground(long requestId, final String response, int responseCode,
            Context context, String actionCode) {
        // Failed responses are logged unmasked, whatever maskResponse holds.
        WFDLog.e(LOG_PREFIX + "Request failed: {id:" + requestId + ", code:" + responseCode + ", response:" + response + "}");
        // signal the log-in or callback thread to that the authentication request failed. Also pass along the action code we got
        getAuthenticationMgr().signalLock(AuthenticationMgr.State.FAILURE, response, actionCode);
    }
    @Override
    public void handleFailedResponseInUI(long requestId, final String response, int responseCode,
            Context context, String actionCode) {
    }
    /**
     * Overridable accessor; both signalling paths reach the manager only through it.
     */
    protected AuthenticationMgr getAuthenticationMgr() {
        return authenticationMgr;
    }
}
