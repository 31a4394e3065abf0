/*
 * Runs login, logout and OIDC login against a server as a chain of network steps, each started
 * asynchronously and then waited on by the calling thread. Each do* method sends one request with
 * a response handler bound to this object. The caller then blocks in awaitStepDone until
 * signalLock, or the do* method itself on a local error, moves currentState off UNKNOWN, and the
 * next step is chosen from that state and from stepResponse. The public entry points hold the
 * ReentrantLock for their whole run and report the outcome through the completion handler. Stored
 * tokens, credentials, cookies and the secure header are read or cleared through DBMgr, the
 * session factory and SecureHeader.
 */
package com.pelviza.dimensions.enterprise.auth;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.pelviza.dimensions.enterprise.app.Installation;
import com.pelviza.dimensions.enterprise.app.InstallationFileException;
import com.pelviza.dimensions.enterprise.auth.requests.AuthenticationHTTPResponseHandler;
import com.pelviza.dimensions.enterprise.data.AutomationHelper;
import com.pelviza.dimensions.enterprise.data.DBMgr;
import com.pelviza.dimensions.enterprise.data.beans.OAuthBean;
import com.pelviza.dimensions.enterprise.data.beans.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.data.beans.OAuthTokenBean;
import com.pelviza.dimensions.enterprise.data.beans.Server;
import com.pelviza.dimensions.enterprise.emm.EMMConstants;
import com.pelviza.dimensions.enterprise.http.HttpRetryPolicy;
import com.pelviza.dimensions.enterprise.http.HttpUtils;
import com.pelviza.dimensions.enterprise.http.NoServerException;
import com.pelviza.dimensions.enterprise.http.WebResource;
import com.pelviza.dimensions.enterprise.logging.LogFactory;
import com.pelviza.dimensions.enterprise.logging.WFDLog;
import com.pelviza.dimensions.enterprise.session.SessionFactory;
import com.pelviza.dimensions.enterprise.util.DateAndTimeFormatter;
import com.pelviza.dimensions.enterprise.util.SecureHeader;
import com.pelviza.dimensions.enterprise.util.WFDUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The entry methods are synchronized so they cannot overlap on one instance, while the
 * ReentrantLock owns the stepDone condition. Waiting in await keeps the monitor, so signalLock is
 * deliberately not synchronized: if it were, a result arriving from another thread would block
 * forever behind the waiting caller.
 */
public class AuthenticationMgr
{
    /**
     * Header names and fixed values sent with the login and refresh requests.
     */
    public static final String OAUTH_PROVIDER_HEADER = "X-OAuth-Provider";
    public static final String OAUTH_PROVIDER_DIMENSIONS = "Dimensions";
    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String APP_KEY_HEADER = "appKey";
    public static final String AUTH_CODE_HEADER = "authcode";

    /**
     * The first four are form keys of the refresh request; REFRESH_TOKEN_FIELD, ACCESS_TOKEN_FIELD
     * and EXPIRES_IN_FIELD are also the keys read back from the refresh response in
     * saveNewAuthTokens.
     */
    public static final String CLIENT_ID_FIELD = "client_id";
    public static final String CLIENT_SECRET_FIELD = "client_secret";
    public static final String GRANT_TYPE_FIELD = "grant_type";
    public static final String REFRESH_TOKEN_FIELD = "refresh_token";
    public static final String ACCESS_TOKEN_FIELD = "access_token";
    public static final String EXPIRES_IN_FIELD = "expires_in";

    private static final String AUTH_FAILED = "Auth failed";
    private static final String UNEXPECTED_EXCEPTION = "Unexpected exception: ";
    private static final String LOG_PREFIX = "AuthenticationMgr::";
    private static final String ATTEMPT_SUBMIT_ACTION = "Attempting to submit action...";
    private static final String CURRENT_THREAD_IS = "Current thread is ";
    private static final String EXECUTING_ON_MAIN_THREAD = "Currently executing on main (UI) thread";

    /**
     * Entry methods hold this for their whole run and give it up only inside stepDone.await, which
     * is the only time another thread can get in through signalLock.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled by signalLock after a step result is stored; awaiting it requires holding lock.
     */
    private final Condition stepDone = lock.newCondition();
    private final SessionFactory sessionFactory;

    /**
     * Result of the step in flight: UNKNOWN means still pending, which is exactly what
     * awaitStepDone loops on.
     */
    private State currentState = State.UNKNOWN;
    /**
     * Body and request URL from the last signalLock call. validateExistingSession,
     * saveNewAuthTokens, saveNewCSRFTokens and getOpenAMURI read them, and a cookie clear
     * overwrites both with null, so they must be read before the next clear.
     */
    private String stepResponse = "";
    private String stepRequestURI = "";

    /**
     * Set true just before each wait, after handing off to the completion handler and at the end
     * of each entry method, and set false once a wait returns.
     */
    protected boolean stepCalledFlag = false;

    /**
     * NO_OAUTH is set locally by the do* methods when a precondition fails or a request cannot be
     * built or sent; authenticate treats it as failure without trying a token refresh.
     */
    public enum State
    {
        UNKNOWN,
        SUCCESS,
        FAILURE,
        NO_OAUTH
    } // end enum State

    /**
     * The session factory supplies the web resources, the cookie store and the secure headers used
     * by every step.
     */
    public AuthenticationMgr(final SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * The realm selects the stored tokens, credentials and server. logoutAfterAuth makes the call
     * wait for the caller's action and then log out. csrfTokenRequested and ssoLoggedInRequested
     * add the secure header, SSO portal and CSRF steps after a fresh login.
     */
    public synchronized void authenticate(final String realm,
                                          final String personNum,
                                          final IAuthenticationCompletionHandler completionHandler,
                                          final boolean logoutAfterAuth,
                                          final boolean csrfTokenRequested,
                                          final boolean ssoLoggedInRequested)
    {
        // Taken before the try, so the finally releases it on every path; each wait below gives it
        // up only temporarily.
        lock.lock();

        // reset these when a login operation is requested
        stepCalledFlag = false;
        currentState = State.UNKNOWN;
        stepResponse = "";
        stepRequestURI = "";

        String logPrefix = LOG_PREFIX + Thread.currentThread().getName() + "::";

        WFDLog.i(logPrefix + CURRENT_THREAD_IS + Thread.currentThread().getName());
        // Every wait below blocks the calling thread, so running on the main thread is logged as
        // an error, but the call still proceeds.
        if (getMainThread() == Thread.currentThread()) {
            WFDLog.e(logPrefix + EXECUTING_ON_MAIN_THREAD);
        }

        try {
            OAuthTokenBean oAuthTokens = getDBMgr().getUserOAuthTokens(realm, personNum);
            OAuthCredentialBean oAuthCreds = getDBMgr().getOAuthCredsByRealm(realm);
            OAuthBean oAuthBean = new OAuthBean(oAuthCreds, oAuthTokens);
            Server server = getDBMgr().getServerByRealm(realm);

            // The query string is dropped and the rest URL-encoded so it can be passed as the goto
            // parameter of the login request; for example 'x/y?a=1' becomes 'x/y' before encoding.
            String fullServerURL = getFullServerURL(server.getFullSessionURL());
            WFDLog.d(logPrefix + "Server url to encode for a goto query parameter: " + fullServerURL);

            fullServerURL = getHTTPUtils().urlEncode(fullServerURL);
            WFDLog.d(logPrefix + "Encoded server url for a goto query parameter: " + fullServerURL);

            // This instance is used only for the clears below; generateSecureHeader obtains its
            // own.
            SecureHeader secureHeader = getSecureHeader();

            // Throws NoAuthCredsException when there are no stored tokens or OAuth is not allowed,
            // which skips every network step and reports failure.
            validateOAuthCreds(oAuthBean);

            WFDLog.i(logPrefix + "Attempting to ping capabilities to check if there's already a session...");
            this.currentState = State.UNKNOWN;
            // The capabilities call also serves as a session probe: its body stays in
            // stepResponse, and a 'csrf' key there means a session already exists.
            doCSRFToken(realm);

            this.stepCalledFlag = true;
            awaitStepDone();

            this.stepCalledFlag = false;
            // Only a successful probe without a CSRF token builds a new session. With a token, the
            // block is skipped and SUCCESS goes straight to the completion handler, and a failed
            // probe falls through to the failure report.
            if ((this.currentState == State.SUCCESS) && !validateExistingSession()) {
                this.currentState = State.UNKNOWN;

                // A new session is being created, so clear the stored secure header and the old session cookies
                WFDLog.d(logPrefix + "Clearing saved secure app header");
                secureHeader.clearStoredAppHeader();
                // The clear signals from its own thread, so it must be awaited before the login
                // request. Its SUCCESS or FAILURE is overwritten just below in both branches.
                clearSessionCookies();
                this.stepCalledFlag = true;
                awaitStepDone();

                this.stepCalledFlag = false;

                // log access token expiration date and device date for reference
                final DateAndTimeFormatter dateTimeUtils = new DateAndTimeFormatter();
                // Converts seconds to milliseconds; 1000L keeps the product in long arithmetic.
                // The value is only used for the log line.
                final long tokenExpDateInMillis = (oAuthTokens.getExpirationDateInSeconds() * 1000L);
                WFDLog.d(logPrefix + "Access token expiration date: " + dateTimeUtils.toISO8601DeviceTimezone(tokenExpDateInMillis, false)
                        + ", Current date: " + dateTimeUtils.toISO8601DeviceTimezone(System.currentTimeMillis(), false));

                // An expired token is never sent; setting FAILURE sends control straight into the
                // refresh branch below.
                if (!oAuthTokens.getAccessTokenExpired()) {
                    WFDLog.i(logPrefix + "Access token still valid, attempting to authenticate...");
                    this.currentState = State.UNKNOWN;
                    doAuth(realm, oAuthBean, fullServerURL);

                    this.stepCalledFlag = true;
                    awaitStepDone();

                    this.stepCalledFlag = false;
                }
                else {
                    this.currentState = State.FAILURE;
                    WFDLog.i(logPrefix + "Access token expired, did not try to authenticate");
                }

                // Only FAILURE triggers a refresh. NO_OAUTH from doAuth, meaning a missing token
                // or permission or a request that could not be sent, skips it and ends as failure.
                if (this.currentState == State.FAILURE)
                {
                    WFDLog.i(logPrefix + AUTH_FAILED + ", attempting to refresh...");
                    this.currentState = State.UNKNOWN;
                    doRefreshAuthToken(realm, oAuthCreds, oAuthTokens);

                    this.stepCalledFlag = true;
                    awaitStepDone();

                    this.stepCalledFlag = false;
                    if (this.currentState == State.SUCCESS) {
                        WFDLog.i(logPrefix + "Saving new auth tokens");
                        // The new tokens come from the refresh response in stepResponse, so this
                        // must run before any other step replaces it. If the saved tokens are
                        // unusable, validateOAuthCreds rejects the rebuilt bean and the call
                        // aborts through the NoAuthCredsException catch.
                        oAuthTokens = saveNewAuthTokens(realm, personNum, oAuthTokens);
                        oAuthBean = new OAuthBean(oAuthCreds, oAuthTokens);
                        validateOAuthCreds(oAuthBean);
                        WFDLog.i(logPrefix + "Attempting to authenticate again...");
                        this.currentState = State.UNKNOWN;
                        doAuth(realm, oAuthBean, fullServerURL);

                        this.stepCalledFlag = true;
                        awaitStepDone();

                        this.stepCalledFlag = false;
                    }
                } // end if the state is FAILURE

                WFDLog.d(logPrefix + "Current state: " + this.currentState + ", is header allowed = " + server.isSecureAppHeaderAllowed());

                // Runs only on the fresh-login path; the generated header is not checked, so a
                // problem here does not change currentState.
                if (this.currentState == State.SUCCESS && server.isSecureAppHeaderAllowed() && (ssoLoggedInRequested || csrfTokenRequested)) {
                    // If secure header is allowed and either a csrf or sso login is requested, add our custom header
                    generateSecureHeader(server);
                }

                if (this.currentState == State.SUCCESS && ssoLoggedInRequested)
                {
                    WFDLog.i(logPrefix + "Attempting to login to sso/portal...");
                    this.currentState = State.UNKNOWN;
                    // The SSO portal step runs before the CSRF refresh; if it fails, the CSRF step
                    // is skipped because both test for SUCCESS.
                    doSSOPortal(realm);

                    this.stepCalledFlag = true;
                    awaitStepDone();

                    this.stepCalledFlag = false;
                } // end if sso portal should be hit

                if (this.currentState == State.SUCCESS && csrfTokenRequested)
                {
                    WFDLog.i(logPrefix + "Attempting to refresh CSRF token...");
                    this.currentState = State.UNKNOWN;
                    // A second capabilities call, now on the new session, whose csrf value is
                    // saved as the device CSRF token.
                    doCSRFToken(realm);

                    this.stepCalledFlag = true;
                    awaitStepDone();

                    this.stepCalledFlag = false;
                    if (this.currentState == State.SUCCESS) {
                        saveNewCSRFTokens();
                    }
                } // if the csrf token is requested
            } // if the capabilities call succeeded but no existing session exists

            // SUCCESS here comes either from a still-valid session found by the first probe or
            // from the last step of a fresh login.
            if (this.currentState == State.SUCCESS)
            {
                WFDLog.i(logPrefix + ATTEMPT_SUBMIT_ACTION);
                // Reset before the handler runs, so the wait below blocks until some signalLock
                // call sets a non-UNKNOWN state. PostOAuthActionHandler is handed this instance;
                // without logoutAfterAuth nothing waits.
                this.currentState = State.UNKNOWN;
                completionHandler.handleSuccessfulAuth(logoutAfterAuth ? new PostOAuthActionHandler(this) : new NullPostOAuthActionHandler());
                this.stepCalledFlag = true;
            }

            // When logout after the action is requested, clear the stored secure header and end the session
            if (logoutAfterAuth) {
                // If authentication already failed, the state is FAILURE or NO_OAUTH and this
                // returns at once, so the logout still runs.
                awaitStepDone();

                this.stepCalledFlag = false;
                // performLogout overwrites currentState, so the action's result is saved and
                // restored; the logout's own outcome is not reported.
                final State currentStateToPersist = this.currentState;
                WFDLog.d(logPrefix + "Clearing saved secure app header");
                secureHeader.clearStoredAppHeader();
                getDBMgr().deleteDeviceProperty(DBMgr.SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER);
                WFDLog.d(logPrefix + "Current thread lock hold count from pre-logout: " + lock.getHoldCount());
                // performLogout locks again, so the hold count goes from one to two and back
                // around it.
                performLogout(realm);
                WFDLog.d(logPrefix + "Current thread lock hold count from post-logout: " + lock.getHoldCount());
                this.currentState = currentStateToPersist;
            } // always log out if the flag is specified

            // NO_OAUTH (no server or no OAuth for the realm) fails too, so the caller always hears back.
            if (this.currentState == State.FAILURE || this.currentState == State.NO_OAUTH)
            {
                // With logoutAfterAuth, a failed action after a successful login also reaches
                // here, so handleFailedAuth can follow handleSuccessfulAuth in the same call.
                WFDLog.i(logPrefix + AUTH_FAILED);
                completionHandler.handleFailedAuth();
            }
        }
        catch (final NoAuthCredsException e)
        {
            // Raised by validateOAuthCreds, either before any request or after a refresh whose
            // saved tokens are unusable.
            WFDLog.e(logPrefix + "Auth aborted: ", e);
            completionHandler.handleFailedAuth();
        }
        catch (final Exception e)
        {
            // Any other exception, including an InterruptedException from a wait, ends as a
            // reported failure.
            WFDLog.e(logPrefix + UNEXPECTED_EXCEPTION, e);
            WFDLog.i(logPrefix + AUTH_FAILED);
            completionHandler.handleFailedAuth();
        }
        finally {
            // Runs even after an exception; the next call starts again from the resets at the top.
            this.stepCalledFlag = true;
            lock.unlock();
            WFDLog.d(logPrefix + "Current thread lock hold count from post-authentication: " + lock.getHoldCount());
        }
    } // end method authenticate

    /**
     * Called from authenticate and logout while they hold the lock and monitor. Both are
     * reentrant, and Condition.await on a ReentrantLock releases every hold while waiting, so the
     * nested lock does not block the signalling thread. Each logout request runs only if the
     * previous one succeeded; cookies are always cleared afterwards.
     */
    private synchronized void performLogout(final String realm) throws InterruptedException {
        lock.lock();
        // The hold is released on every path, so an interrupted wait does not keep the lock.
        try {
            final String logPrefix = LOG_PREFIX + Thread.currentThread().getName() + "::";
            WFDLog.d(logPrefix + "Current thread lock hold count during logout: " + lock.getHoldCount());
            WFDLog.i(logPrefix + "Attempting to logout...");
            this.currentState = State.UNKNOWN;
            doLogout(realm);

            this.stepCalledFlag = true;
            awaitStepDone();

            this.stepCalledFlag = false;
            if (this.currentState == State.SUCCESS)
            {
                WFDLog.i(logPrefix + "Attempting to call sso/loggedout...");
                this.currentState = State.UNKNOWN;
                // A failure stops the chain here, so the direct session clear is attempted only
                // after both earlier requests succeeded.
                doSSOLoggedOut(realm);

                this.stepCalledFlag = true;
                awaitStepDone();

                this.stepCalledFlag = false;
            } // end if success

            if (this.currentState == State.SUCCESS)
            {
                WFDLog.i(logPrefix + "Attempting to call openAM directly...");
                this.currentState = State.UNKNOWN;
                // Builds its URL from stepRequestURI, the request URL passed to signalLock with
                // the sso/loggedout result, so it must follow that step directly.
                doOpenAMSessionClear(realm);

                this.stepCalledFlag = true;
                awaitStepDone();
            } // end if success
            // Cookies are cleared whatever happened above; the clear's own signal is discarded by
            // restoring the saved state, so currentState ends as the last request's result.
            final State currentStateToPersist = this.currentState;
            this.currentState = State.UNKNOWN;
            clearSessionCookies();

            this.stepCalledFlag = true;
            awaitStepDone();
            this.currentState = currentStateToPersist;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Logs out the stored session, if any. A missing session URL, a failed probe or a probe
     * without a CSRF token all count as nothing to log out and report success.
     */
    public synchronized void logout(final IAuthenticationCompletionHandler completionHandler) {
        lock.lock();

        // reset these when a logout operation is requested
        stepCalledFlag = false;
        currentState = State.UNKNOWN;
        stepResponse = "";
        stepRequestURI = "";

        String logPrefix = LOG_PREFIX + Thread.currentThread().getName() + "::";

        WFDLog.i(logPrefix + CURRENT_THREAD_IS + Thread.currentThread().getName());
        if (getMainThread() == Thread.currentThread()) {
            WFDLog.e(logPrefix + EXECUTING_ON_MAIN_THREAD);
        }

        WFDLog.d(logPrefix + "Current thread lock hold count from pre-logout: " + lock.getHoldCount());

        try {
            String fullUrl = getDBMgr().getSession().getFullUrl();

            if (fullUrl != null) {
                WFDLog.i(logPrefix + "Attempting to ping capabilities to check if there's already a session...");
                this.currentState = State.UNKNOWN;
                // The probe, and the logout steps after it, pass a null realm.
                doCSRFToken(null);

                this.stepCalledFlag = true;
                awaitStepDone();

                this.stepCalledFlag = false;
                // A CSRF token in the probe means a live session to end, the opposite of the test
                // in authenticate.
                if ((this.currentState == State.SUCCESS) && validateExistingSession()) {
                    performLogout(null);

                    // performLogout leaves the first failing request's state, or SUCCESS if all
                    // three succeeded, so any failed logout request is reported as failure.
                    if (this.currentState == State.SUCCESS) {
                        WFDLog.i(logPrefix + ATTEMPT_SUBMIT_ACTION);
                        completionHandler.handleSuccessfulAuth(new NullPostOAuthActionHandler());
                    }
                    else {
                        WFDLog.i(logPrefix + "Logout failed");
                        completionHandler.handleFailedAuth();
                    }
                }
                else {
                    WFDLog.i(logPrefix + "No valid session, no logout needed.");
                    completionHandler.handleSuccessfulAuth(new NullPostOAuthActionHandler());
                }
            }
            else {
                WFDLog.i(logPrefix + "No valid session, no logout needed.");
                completionHandler.handleSuccessfulAuth(new NullPostOAuthActionHandler());
            }
        }
        catch (final Exception e) {
            WFDLog.e(logPrefix + UNEXPECTED_EXCEPTION, e);
            WFDLog.i(logPrefix + "Logout failed");
            completionHandler.handleFailedAuth();
        }
        finally {
            this.stepCalledFlag = true;
            lock.unlock();
            WFDLog.d(logPrefix + "Current thread lock hold count from post-logout: " + lock.getHoldCount());
        }
    }

    /**
     * oidcParams is a JSON string that must contain oidcServerUrl, oidcToken and oidcAppKey. A
     * missing key throws JSONException and an empty value throws NoAuthCredsException; both are
     * reported as failure before any network step.
     */
    public synchronized void authenticateOIDC(final String oidcParams,
                                              final IAuthenticationCompletionHandler completionHandler) {
        lock.lock();

        // reset these when a login operation is requested
        stepCalledFlag = false;
        currentState = State.UNKNOWN;
        stepResponse = "";
        stepRequestURI = "";

        String logPrefix = LOG_PREFIX + Thread.currentThread().getName() + "::";

        WFDLog.i(logPrefix + CURRENT_THREAD_IS + Thread.currentThread().getName());
        if (getMainThread() == Thread.currentThread()) {
            WFDLog.e(logPrefix + EXECUTING_ON_MAIN_THREAD);
        }

        try {
            final JSONObject oidcJson = new JSONObject(oidcParams);
            final String oidcServerUrl = oidcJson.getString("oidcServerUrl");
            final String oidcToken = oidcJson.getString("oidcToken");
            final String oidcAppKey = oidcJson.getString("oidcAppKey");
            validateOIDCAuthInfo(oidcServerUrl, oidcToken, oidcAppKey);

            this.currentState = State.UNKNOWN;
            // Old cookies are cleared first; the clear's result is not checked before the OIDC
            // call.
            clearSessionCookies();

            this.stepCalledFlag = true;
            awaitStepDone();

            this.stepCalledFlag = false;

            WFDLog.i(logPrefix + "Attempting to ping deeplink OIDC API...");
            this.currentState = State.UNKNOWN;
            doOIDCCall(oidcServerUrl, oidcToken, oidcAppKey);

            this.stepCalledFlag = true;
            awaitStepDone();

            this.stepCalledFlag = false;

            // Only SUCCESS from the OIDC request counts; FAILURE and NO_OAUTH both report failure.
            if (this.currentState == State.SUCCESS) {
                WFDLog.i(logPrefix + ATTEMPT_SUBMIT_ACTION);
                completionHandler.handleSuccessfulAuth(new NullPostOAuthActionHandler());
            }
            else {
                WFDLog.i(logPrefix + "OIDC authentication failed");
                completionHandler.handleFailedAuth();
            }
        }
        catch (final JSONException e) {
            WFDLog.e(logPrefix + "Issue reading OIDC parameters, cannot attempt OIDC auth", e);
            completionHandler.handleFailedAuth();
        }
        catch (final NoAuthCredsException e)
        {
            WFDLog.e(logPrefix + "Missing needed information for OIDC auth, auth aborted: ", e);
            completionHandler.handleFailedAuth();
        }
        catch (final Exception e)
        {
            WFDLog.e(logPrefix + UNEXPECTED_EXCEPTION, e);
            WFDLog.i(logPrefix + AUTH_FAILED);
            completionHandler.handleFailedAuth();
        }
        finally {
            this.stepCalledFlag = true;
            lock.unlock();
            WFDLog.d(logPrefix + "Current thread lock hold count from post-OIDC: " + lock.getHoldCount());
        }
    }

    /**
     * Rejects a null or empty value for any of the three, so doOIDCCall and getOIDCURI always
     * receive a non-empty server URL.
     */
    private void validateOIDCAuthInfo(final String oidcServerUrl,
                                      final String oidcToken,
                                      final String oidcAppKey) throws NoAuthCredsException
    {
        final boolean isOidcServerUrlValid = (oidcServerUrl != null) && !oidcServerUrl.isEmpty();
        final boolean isOidcTokenValid = (oidcToken != null) && !oidcToken.isEmpty();
        final boolean isOidcAppKeyValid = (oidcAppKey != null) && !oidcAppKey.isEmpty();
        if (!isOidcServerUrlValid || !isOidcTokenValid || !isOidcAppKeyValid)
        {
            throw new NoAuthCredsException(NoAuthCredsException.MISSING_OIDC_INFO);
        }
    }

    /**
     * Entry point for step results from other threads: it stores the state, body and request URL
     * under the lock and wakes the waiter. It cannot run while the waiter holds the lock outside
     * await, so a result that arrives right after a request starts is seen by the state check in
     * awaitStepDone rather than lost. Passing UNKNOWN would leave the waiter blocked.
     */
    public void signalLock(final State state, final String response, final String requestURL)
    {
        lock.lock();
        this.currentState = state;
        this.stepResponse = response;
        this.stepRequestURI = requestURL;
        this.stepDone.signalAll();
        lock.unlock();
    }

    /**
     * The caller must hold lock, or await throws IllegalMonitorStateException. The loop returns at
     * once when the state has already left UNKNOWN, for example NO_OAUTH set by a do* method, and
     * rechecks after spurious wakeups. There is no timeout: the caller stays blocked until a
     * non-UNKNOWN state is signalled.
     */
    protected void awaitStepDone() throws InterruptedException
    {
        while (this.currentState == State.UNKNOWN)
        {
            this.stepDone.await();
        }
    }

    /**
     * Returns true only if stepResponse parses as a JSON object with a csrf key. A null, empty or
     * non-JSON body is logged and gives false.
     */
    protected boolean validateExistingSession()
    {
        try {
            final JSONObject json = new JSONObject(this.stepResponse);
            return json.has("csrf");
        }
        catch (Exception e)
        {
            WFDLog.e(LOG_PREFIX + "Issue parsing capabilities response", e);
            return false;
        }
    }

    /**
     * Either a missing-token flag or a disallowed-OAuth flag throws; callers treat this as an
     * abort rather than a step failure.
     */
    protected void validateOAuthCreds(final OAuthBean oAuthBean) throws NoAuthCredsException
    {
        final OAuthTokenBean oAuthTokens = oAuthBean.getTokens();
        final OAuthCredentialBean oAuthCreds = oAuthBean.getCredentials();

        if (!oAuthTokens.getHasOAuthTokens() || !oAuthCreds.isOAuthAllowed())
        {
            throw new NoAuthCredsException(NoAuthCredsException.MISSING_AUTH_CREDS);
        }
    }

    /**
     * Reads the refresh response left in stepResponse. access_token and expires_in are required;
     * refresh_token is optional and the old one is kept if it is absent. The OIDC flag is always
     * copied from the old bean. Any parse or save error calls deleteUserOAuthTokens for the user
     * and returns a default bean instead of throwing.
     */
    protected OAuthTokenBean saveNewAuthTokens(final String realm,
                                               final String personNum,
                                               final OAuthTokenBean oldOAuthTokens)
    {
        try {
            final JSONObject json = new JSONObject(this.stepResponse);
            final String newAccessToken = json.getString(ACCESS_TOKEN_FIELD);

            // if the refresh token was sent back from the response, take it, otherwise keep the old one
            final String newRefreshToken;
            if (json.has(REFRESH_TOKEN_FIELD))
            {
                newRefreshToken = json.getString(REFRESH_TOKEN_FIELD);
            }
            else
            {
                newRefreshToken = oldOAuthTokens.getRefreshToken();
            }

            // expires_in is read twice: as an int for the bean, and as a long so the sum with
            // epoch seconds stays long. For example, expires_in 3600 at second 1000 gives an
            // expiry of 4600.
            final int expiresIn = json.getInt(EXPIRES_IN_FIELD);
            // Expiration date in seconds = json response value + current epoch time
            final long expirationDateInSeconds = json.getLong(EXPIRES_IN_FIELD) + (System.currentTimeMillis() / 1000);
            final OAuthTokenBean newTokens = new OAuthTokenBean(newAccessToken, expiresIn, newRefreshToken, oldOAuthTokens.getOidcFlag(), expirationDateInSeconds);
            getDBMgr().setUserOAuthTokens(newTokens, realm, personNum);
            return newTokens;
        }
        catch (final JSONException e)
        {
            WFDLog.e(LOG_PREFIX + "Error parsing OAuth token response", e);
            getDBMgr().deleteUserOAuthTokens(realm, personNum);
        }
        catch (final Exception e)
        {
            WFDLog.e(LOG_PREFIX + "Error parsing and saving OAuth tokens", e);
            getDBMgr().deleteUserOAuthTokens(realm, personNum);
        }

        return new OAuthTokenBean();
    }

    /**
     * Stores the csrf value from the last capabilities response; an empty value or any error
     * leaves the stored CSRF token unchanged.
     */
    protected void saveNewCSRFTokens()
    {
        try {
            final JSONObject json = new JSONObject(this.stepResponse);
            final String newCSRFToken = json.getString("csrf");

            if (!newCSRFToken.isEmpty()) {
                WFDLog.i(LOG_PREFIX + "Saving CSRF token");
                getDBMgr().setDeviceProperty(DBMgr.CSRF_TOKEN, newCSRFToken);
            }
        }
        catch (final Exception e) {
            WFDLog.e(LOG_PREFIX + "Error parsing CSRF token response", e);
        }
    }

    /**
     * Clears cookies on a new HandlerThread and reports through signalLock instead of returning a
     * result, so callers set UNKNOWN first and then call awaitStepDone. Both signals pass a null
     * body and URL, replacing stepResponse and stepRequestURI. The thread quits itself after the
     * callback or after a failed post.
     */
    protected void clearSessionCookies() {
        WFDLog.i(LOG_PREFIX + "Clearing session cookies");

        final String threadName = "ClearSessionCookiesThread";
        WFDLog.d(LOG_PREFIX + "Creating handler thread: " + threadName);

        final HandlerThread handlerThread = getHandlerThread(threadName);
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        handlerThread.start();

        Runnable clearSessionCookiesRunnable = () -> {
            sessionFactory.getCookieStore().removeSessionCookies(removed -> {
                final String logPrefix = LOG_PREFIX + Thread.currentThread().getName() + "::";

                // Boolean.TRUE.equals treats a null callback value as nothing removed. The flush
                // runs only when cookies were removed, but the signal below is sent either way.
                if (Boolean.TRUE.equals(removed)) {
                    WFDLog.d(logPrefix + "Session cookies were cleared, flushing");
                    sessionFactory.getCookieStore().flush();
                }

                WFDLog.d(logPrefix + "Signaling end of clearing cookies");
                signalLock(State.SUCCESS, null, null);

                WFDLog.d(logPrefix + "Quitting handler thread");
                // quitSafely lets already queued messages run before the looper stops.
                handlerThread.quitSafely();

                return Unit.INSTANCE;
            });
        };

        boolean success = getHandler(handlerThread.getLooper()).post(clearSessionCookiesRunnable);
        // post returns false when the looper is quitting. The FAILURE signal is then sent on the
        // caller's own thread, which already holds the reentrant lock, and still releases the
        // wait.
        if (!success) {
            WFDLog.e(LOG_PREFIX + "Session cookie runnable was not able to be placed in the looper's message queue. No cookies were cleared");
            signalLock(State.FAILURE, null, null);
            WFDLog.d(LOG_PREFIX + "Quitting handler thread");
            handlerThread.quitSafely();
        }
    }

    /**
     * Needs a non-empty access token and OAuth permission. Otherwise, or if the request cannot be
     * built or sent, it sets NO_OAUTH directly, so the next wait returns at once and no refresh is
     * tried. The token is sent in the Authorization header exactly as stored, with an empty JSON
     * body.
     */
    protected void doAuth(final String realm,
                          final OAuthBean oAuthBean,
                          final String fullServerURL) {
        OAuthCredentialBean oAuthCreds = oAuthBean.getCredentials();
        OAuthTokenBean oAuthToken = oAuthBean.getTokens();

        if ((oAuthToken.getAccessToken() != null) && (oAuthToken.getAccessToken().length() > 0) && oAuthCreds.isOAuthAllowed())
        {
            try {
                WFDLog.d(LOG_PREFIX + "Authenticating...");

                final WebResource webResource = getAuthenticationURI(realm, fullServerURL);
                final Map<String, String> additionalHeaders = new HashMap<>();
                additionalHeaders.put(APP_KEY_HEADER, oAuthCreds.getAppKey());
                additionalHeaders.put(AUTHORIZATION_HEADER, oAuthToken.getAccessToken());
                additionalHeaders.put(OAUTH_PROVIDER_HEADER, OAUTH_PROVIDER_DIMENSIONS);
                webResource.postJSON(new AuthenticationHTTPResponseHandler(this), additionalHeaders, "");
            }
            catch (final NoServerException e)
            {
                WFDLog.e(LOG_PREFIX + "Failed to authenticate", e);
                this.currentState = State.NO_OAUTH;
            }
            catch (final Exception e)
            {
                WFDLog.e(LOG_PREFIX + UNEXPECTED_EXCEPTION, e);
                this.currentState = State.NO_OAUTH;
            }
        }
        else
        {
            WFDLog.i(LOG_PREFIX + "OAuth not allowed, either no OAuth tokens are saved, or no server credentials were retrieved.");
            this.currentState = State.NO_OAUTH;
        }
    } // end method doAuth

    /**
     * Needs a non-empty refresh token and OAuth permission. It sends a refresh_token grant as a
     * form with the client id and secret; unlike the other steps, its handler is built with an
     * extra true argument. Local errors set NO_OAUTH, which authenticate reports as failure.
     */
    protected void doRefreshAuthToken(final String realm,
                                      final OAuthCredentialBean credentialBean,
                                      final OAuthTokenBean oldOAuthTokens)
    {
        if ((oldOAuthTokens.getRefreshToken() != null) && (oldOAuthTokens.getRefreshToken().length() > 0) && credentialBean.isOAuthAllowed())
        {
            try {
                WFDLog.d(LOG_PREFIX + "Refreshing the OAuth tokens.");

                final WebResource webResource = getAuthTokenURI(realm);
                final Map<String, String> additionalHeaders = new HashMap<>();
                additionalHeaders.put(APP_KEY_HEADER, credentialBean.getAppKey());
                additionalHeaders.put(OAUTH_PROVIDER_HEADER, OAUTH_PROVIDER_DIMENSIONS);

                final Map<String, String> formData = new HashMap<>();
                formData.put(CLIENT_ID_FIELD, credentialBean.getClientId());
                formData.put(CLIENT_SECRET_FIELD, credentialBean.getClientSecret());

                formData.put(GRANT_TYPE_FIELD, "refresh_token");
                formData.put(REFRESH_TOKEN_FIELD, oldOAuthTokens.getRefreshToken());

                webResource.postForm(new AuthenticationHTTPResponseHandler(this, true), additionalHeaders, formData);
            }
            catch (final NoServerException e)
            {
                WFDLog.e(LOG_PREFIX + "Failed to refresh the OAuth tokens.", e);
                this.currentState = State.NO_OAUTH;
            }
            catch (final Exception e)
            {
                WFDLog.e(LOG_PREFIX + UNEXPECTED_EXCEPTION, e);
                this.currentState = State.NO_OAUTH;
            }
        }
        else
        {
            WFDLog.i(LOG_PREFIX + "OAuth not allowed for current user.");
            this.currentState = State.NO_OAUTH;
        }
    } // end method doRefreshAuthToken

    /**
     * A plain GET with no extra headers on a resource without retries. As in the other GET steps,
     * any exception while building or sending the request becomes NO_OAUTH.
     */
    protected void doSSOPortal(final String realm) {
        try {
            WFDLog.d(LOG_PREFIX + "Requesting SSO Portal.");

            final WebResource webResource = getSsoPortalURI(realm);
            final Map<String, String> additionalHeaders = new HashMap<>();
            webResource.get(new AuthenticationHTTPResponseHandler(this), additionalHeaders);
        }
        catch (final NoServerException e)
        {
            WFDLog.e(LOG_PREFIX + "Failed to request SSO Portal.", e);
            this.currentState = State.NO_OAUTH;
        }
        catch (final Exception e)
        {
            WFDLog.e(LOG_PREFIX + UNEXPECTED_EXCEPTION, e);
            this.currentState = State.NO_OAUTH;
        }
    } // end method doSSOPortal

    /**
     * Fetches capabilities. Depending on the caller, the body serves as the session probe or as
     * the source of the new CSRF token; logout passes a null realm.
     */
    protected void doCSRFToken(final String realm) {
        try {
            WFDLog.d(LOG_PREFIX + "Requesting new CSRF token");

            final WebResource webResource = getCapabilitiesURI(realm);
            final Map<String, String> additionalHeaders = new HashMap<>();
            webResource.get(new AuthenticationHTTPResponseHandler(this), additionalHeaders);
        }
        catch (final NoServerException e)
        {
            WFDLog.e(LOG_PREFIX + "Failed to retrieve new CSRF token", e);
            this.currentState = State.NO_OAUTH;
        }
        catch (final Exception e)
        {
            WFDLog.e(LOG_PREFIX + UNEXPECTED_EXCEPTION, e);
            this.currentState = State.NO_OAUTH;
        }
    } // end method doCSRFToken

    /**
     * First request of performLogout; its failure skips the two following logout requests but not
     * the cookie clear.
     */
    protected void doLogout(final String realm) {
        try {
            WFDLog.d(LOG_PREFIX + "Requesting logout.");

            final WebResource webResource = getLogoutURI(realm);
            final Map<String, String> additionalHeaders = new HashMap<>();
            webResource.get(new AuthenticationHTTPResponseHandler(this), additionalHeaders);
        }
        catch (final NoServerException e)
        {
            WFDLog.e(LOG_PREFIX + "Failed to request logout.", e);
            this.currentState = State.NO_OAUTH;
        }
        catch (final Exception e)
        {
            WFDLog.e(LOG_PREFIX + UNEXPECTED_EXCEPTION, e);
            this.currentState = State.NO_OAUTH;
        }
    } // end method doLogout

    /**
     * The request URL delivered with this step's result becomes the base of the direct session
     * clear in getOpenAMURI.
     */
    protected void doSSOLoggedOut(final String realm) {
        try {
            WFDLog.d(LOG_PREFIX + "Requesting sso logout.");

            final WebResource webResource = getSSOLogoutURI(realm);
            final Map<String, String> additionalHeaders = new HashMap<>();
            webResource.get(new AuthenticationHTTPResponseHandler(this), additionalHeaders);
        }
        catch (final NoServerException e)
        {
            WFDLog.e(LOG_PREFIX + "Failed to request sso logout.", e);
            this.currentState = State.NO_OAUTH;
        }
        catch (final Exception e)
        {
            WFDLog.e(LOG_PREFIX + UNEXPECTED_EXCEPTION, e);
            this.currentState = State.NO_OAUTH;
        }
    } // end method doSSOLoggedOut

    /**
     * POSTs an empty JSON body to the path built by getOpenAMURI; this is the last network request
     * of performLogout.
     */
    protected void doOpenAMSessionClear(final String realm) {
        try {
            WFDLog.d(LOG_PREFIX + "Requesting openAM logout.");

            final WebResource webResource = getOpenAMURI(realm);
            final Map<String, String> additionalHeaders = new HashMap<>();
            webResource.postJSON(new AuthenticationHTTPResponseHandler(this), additionalHeaders, "");
        }
        catch (final NoServerException e)
        {
            WFDLog.e(LOG_PREFIX + "Failed to request openAM logout.", e);
            this.currentState = State.NO_OAUTH;
        }
        catch (final Exception e)
        {
            WFDLog.e(LOG_PREFIX + UNEXPECTED_EXCEPTION, e);
            this.currentState = State.NO_OAUTH;
        }
    } // end method doOpenAMSessionClear

    /**
     * A GET that sends the OIDC token in the authcode header and the OIDC app key as appKey, with
     * no realm.
     */
    protected void doOIDCCall(final String oidcServerUrl,
                              final String oidcToken,
                              final String oidcAppKey) {
        try {
            WFDLog.d(LOG_PREFIX + "Authenticating...");
            final WebResource webResource = getOIDCURI(oidcServerUrl);

            final Map<String, String> additionalHeaders = new HashMap<>();
            additionalHeaders.put(AUTH_CODE_HEADER, oidcToken);
            additionalHeaders.put(APP_KEY_HEADER, oidcAppKey);
            webResource.get(new AuthenticationHTTPResponseHandler(this), additionalHeaders);
        }
        catch (final NoServerException e)
        {
            WFDLog.e(LOG_PREFIX + "Failed to authenticate", e);
            this.currentState = State.NO_OAUTH;
        }
        catch (final Exception e)
        {
            WFDLog.e(LOG_PREFIX + UNEXPECTED_EXCEPTION, e);
            this.currentState = State.NO_OAUTH;
        }
    }

    /**
     * The login request retries with backoff. The goto parameter is appended only for a non-null
     * URL and is concatenated as is, so it must already be URL-encoded, as authenticate does.
     */
    protected WebResource getAuthenticationURI(final String realm,
                                               final String fullServerURL) throws NoServerException {
        String requestURL = "/api/authentication/oauth/login?authIndexType=service&authIndexValue=oAuthService";

        if (fullServerURL != null)
        {
            requestURL += "&goto=" + fullServerURL;
        }

        return this.sessionFactory.createWebResource(WFDUtils.getInstance().getAppContext(), requestURL, realm, HttpRetryPolicy.BACKOFF);
    }

    /**
     * Token refresh uses the backoff retry policy like login; the resources below use none.
     */
    protected WebResource getAuthTokenURI(final String realm) throws NoServerException {
        return this.sessionFactory.createWebResource(WFDUtils.getInstance().getAppContext(), "/api/authentication/access_token", realm, HttpRetryPolicy.BACKOFF);
    }

    protected WebResource getSsoPortalURI(final String realm) throws NoServerException {
        return this.sessionFactory.createWebResource(WFDUtils.getInstance().getAppContext(), "/sso/portal", realm, HttpRetryPolicy.NONE);
    }

    /**
     * Capabilities has no retry, so one failed probe decides which path authenticate and logout
     * take.
     */
    protected WebResource getCapabilitiesURI(final String realm) throws NoServerException {
        return this.sessionFactory.createWebResource(WFDUtils.getInstance().getAppContext(), "/mobileapp/capabilities", realm, HttpRetryPolicy.NONE);
    }

    protected WebResource getLogoutURI(final String realm) throws NoServerException {
        return this.sessionFactory.createWebResource(WFDUtils.getInstance().getAppContext(), "/user/logout", realm, HttpRetryPolicy.NONE);
    }

    protected WebResource getSSOLogoutURI(final String realm) throws NoServerException {
        return this.sessionFactory.createWebResource(WFDUtils.getInstance().getAppContext(), "/sso/loggedout", realm, HttpRetryPolicy.NONE);
    }

    /**
     * Removes one trailing slash from stepRequestURI, rewriting the field itself, so 'base/' plus
     * the path gives 'base/authn/json/sessions?_action=logout' with a single slash.
     */
    protected WebResource getOpenAMURI(final String realm) throws NoServerException {
        if ((this.stepRequestURI != null) && this.stepRequestURI.endsWith("/")) {
            this.stepRequestURI = this.stepRequestURI.substring(0, this.stepRequestURI.length() - 1);
        }

        return this.sessionFactory.createWebResource(WFDUtils.getInstance().getAppContext(),
                                                     this.stepRequestURI + "/authn/json/sessions?_action=logout",
                                                     realm,
                                                     HttpRetryPolicy.NONE);
    }

    /**
     * oidcServerUrl must be non-null, which validateOIDCAuthInfo ensures. One trailing slash is
     * dropped before the connect path is added, and no realm is passed.
     */
    protected WebResource getOIDCURI(final String oidcServerUrl) throws NoServerException
    {
        String modifiedOIDCServerUrl = oidcServerUrl;
        if (modifiedOIDCServerUrl.endsWith("/")) {
            modifiedOIDCServerUrl = modifiedOIDCServerUrl.substring(0, modifiedOIDCServerUrl.length() - 1);
        }
        final String oidcURI = modifiedOIDCServerUrl + "/api/v1/auth/connect";
        return this.sessionFactory.createWebResource(WFDUtils.getInstance().getAppContext(), oidcURI, null, HttpRetryPolicy.NONE);
    }

    /**
     * Builds the secure app header from the session URL without its query, the installation id and
     * an isOrganizationalDevice flag. The flag comes from the stored EMM config, or from
     * automation data on non-release builds. Missing config, a missing key or a parse error all
     * leave the flag false. The returned header is only tested for emptiness in the log and is not
     * kept here.
     */
    protected void generateSecureHeader(final Server server)
    {
        final String fullServerURL = getFullServerURL(server.getFullSessionURL());

        final DBMgr dbMgr = getDBMgr();
        final String emmConfigJSONData = getAutomationEMMConfig(dbMgr.getGlobalProperty(EMMConstants.Companion.getEMM_CONFIG()));
        boolean isOrganizationalDevice = false;

        // If EMM data is available, try to extract isOrganizationDevice flag to include in our header
        if (!emmConfigJSONData.isEmpty()) {
            WFDLog.d(LOG_PREFIX + "Saved EMM configuration data found, checking for isOrganizationDevice flag");

            try {
                final JSONObject emmJSON = new JSONObject(emmConfigJSONData);
                if (emmJSON.has(EMMConstants.Companion.getEMM_IS_ORGANIZATIONAL_DEVICE())) {
                    isOrganizationalDevice = emmJSON.getBoolean(EMMConstants.Companion.getEMM_IS_ORGANIZATIONAL_DEVICE());
                    WFDLog.d(LOG_PREFIX + "isOrganizationalDevice flag found, value: " + isOrganizationalDevice);
                }
            }
            catch (final Exception e) {
                WFDLog.e(LOG_PREFIX + "Error getting isOrganizationalDevice value from EMMConfig, setting false", e);
                // If there's an exception, just ensure the org device flag is false
                isOrganizationalDevice = false;
            }
        }
        else {
            WFDLog.i(LOG_PREFIX + "No saved EMM configuration data, setting isOrganizationalDevice to false");
        }
        final String applicationId = getApplicationId();
        final SecureHeader secureHeader = getSecureHeader();
        String secureAppHeader = secureHeader.getSecureHeader(fullServerURL, applicationId, isOrganizationalDevice);
        // The header value itself is not logged, only whether one was produced
        WFDLog.i(LOG_PREFIX + "Header value generated: " + (secureAppHeader != null && !secureAppHeader.isEmpty()));
    }

    /**
     * Returns an empty id when the installation file cannot be read, and the header is then built
     * with that empty id.
     */
    protected String getApplicationId() {
        String applicationId = "";

        try {
            applicationId = Installation.getId(WFDUtils.getInstance().getAppContext());
        }
        catch (InstallationFileException e) {
            WFDLog.e(LOG_PREFIX + "There was an error reading the UUID", e);
        }

        return applicationId;
    }

    /**
     * Creates a new SecureHeader from the session factory on every call.
     */
    protected SecureHeader getSecureHeader() {
        return sessionFactory.createSecureHeader(LogFactory.getLogger(), WFDUtils.LOGTAG);
    }

    /**
     * Null becomes an empty string. Text from the first '?' onward is cut only when '?' is not the
     * first character: 'a/b?c=1' gives 'a/b', while '?c=1' is returned whole.
     */
    private String getFullServerURL(final String fullSessionURL)
    {
        String fullServerURL = (fullSessionURL == null) ? "" : fullSessionURL;

        final int paramSeparator = fullServerURL.indexOf('?');
        if (paramSeparator > 0)
        {
            fullServerURL = fullServerURL.substring(0, paramSeparator);
        }
        return fullServerURL;
    }

    /**
     * Any exception from the automation helper falls back to the value passed in.
     */
    protected String getAutomationEMMConfig(final String defaultReturnString) {
        String retVal = defaultReturnString;

        // Supports automation testing: on non-release builds, if the SET_EMM_DICT automation value is set,
        // the automation EMM data is returned instead of the given data
        try {
            if (!getAutomationHelper().isReleaseBuild() && getAutomationHelper().hasAutomationValueSet(AutomationHelper.SET_EMM_DICT)) {
                retVal = getAutomationHelper().getAutomationEMMConfig();
                WFDLog.i(LOG_PREFIX + "Automation value for EMM config data set to: " + retVal);
            }
        }
        catch (final Exception ex) {
            WFDLog.e(LOG_PREFIX + "There was an exception trying to use automation EMM config data", ex);
        }

        return retVal;
    }

    /**
     * Database, handler thread, handler, main-thread and automation lookups go through these
     * protected methods, so a subclass can replace them.
     */
    protected DBMgr getDBMgr() {
        return DBMgr.getInstance();
    }

    protected HandlerThread getHandlerThread(final String name) {
        return new HandlerThread(name);
    }

    protected Handler getHandler(final Looper looper) {
        return new Handler(looper);
    }

    private HttpUtils getHTTPUtils()
    {
        return HttpUtils.getInstance();
    }

    /**
     * Compared with the current thread only to log an error; it never stops the call.
     */
    protected Thread getMainThread() {
        return Looper.getMainLooper().getThread();
    }

    protected AutomationHelper getAutomationHelper() {
        return AutomationHelper.getInstance();
    }
}
