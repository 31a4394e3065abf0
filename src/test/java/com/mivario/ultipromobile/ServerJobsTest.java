/*
 * Robolectric tests that drive the app's server-facing jobs against a StandInServer built afresh
 * for each test, so sessions, tokens and imported punches never carry over between tests. Most
 * tests call login first, because it is what sets app, and then call retrieveTokens, which fetches
 * OAuth tokens over the web session and waits until DBMgr holds them. Later steps (authenticate,
 * saveOfflinePunch, app.runWork) act on that stored state. Results are then checked on both sides:
 * in the app's database, plugin replies and notifications, and in the server's session, token and
 * punch counts.
 */
package com.mivario.ultipromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;

import com.pelviza.dimensions.enterprise.auth.completionhandlers.OAuthHandlerForExtendedAuth;
import com.pelviza.dimensions.enterprise.auth.provider.AuthenticationProvider;
import com.pelviza.dimensions.enterprise.data.DBMgr;
import com.pelviza.dimensions.enterprise.data.beans.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.data.beans.OAuthTokenBean;
import com.pelviza.dimensions.enterprise.data.beans.OfflinePunch;
import com.pelviza.dimensions.enterprise.data.beans.Server;
import com.pelviza.dimensions.enterprise.offline.punch.upload.handlers.GetPunchInfoHTTPResponseHandler;
import com.pelviza.dimensions.enterprise.session.SessionFactory;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import server.StandInServer;

/** The jobs that talk to the server, against the stand-in: tokens, authentication, EMM logout, offline upload, reboot. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * REALM and CLIENT are used both to register the client on the server and to store credentials
     * in DBMgr, so the client id, secret and app key agree on both sides.
     */
    static final String REALM = "tenant-1";
    static final OAuthCredentialBean CLIENT = new OAuthCredentialBean("mobile", "client-secret", "app-key");

    private StandInServer server;
    /**
     * Set only by login and replaced in the EMM test, so every helper that uses app needs login to
     * have run first.
     */
    private AppHarness app;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0);
        server.addClient(CLIENT.getClientId(), CLIENT.getClientSecret(), CLIENT.getAppKey());
        // P1 is the person number that every login, token lookup and punch in these tests refers
        // to.
        server.addUser("P1", "America/Toronto");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The web page's part of a login: the user signs in (the web view keeps the cookies) and the page
     * sets the session; the realm and OAuth client of the server are stored, as a plugin stores them.
     */
    private void login(boolean wfdApp) throws Exception {
        app = AppHarness.start(wfdApp);
        // The session JSON comes from DatabaseAccessTest.session, with fullURL pointing at this
        // server's root with a trailing slash.
        JSONObject session = new JSONObject(DatabaseAccessTest.session(server.url(), "ann", "P1")).put("fullURL", server.url() + "/");
        assertTrue(app.exec("DatabaseAccess", "setStringValues", "CURRENT_SESSION", session.toString()).json().getBoolean("status"));
        AppHarness.webLogin(server, "P1");
        // The realm credentials are stored after the web login, matching the order a plugin would
        // follow.
        DBMgr.getInstance().setRealmAndOAuthCreds(REALM, CLIENT);
    }

    private OAuthTokenBean tokens() {
        return DBMgr.getInstance().getUserOAuthTokens(REALM, "P1");
    }

    /** Asks the server for the user's OAuth tokens through the web session. */
    private OAuthTokenBean retrieveTokens() {
        // The retrieval runs asynchronously, so the await polls the stored flag and then returns
        // what DBMgr holds rather than what the call itself produced.
        SessionFactory.Companion.getShared().createAuthenticationProvider().retrieveAccessAndRefreshToken(CLIENT, false);
        AppHarness.await(() -> tokens().getHasOAuthTokens());
        return tokens();
    }

    private JSONObject authenticate(boolean logOutAfterwards) throws Exception {
        // System.nanoTime gives each call its own callback id, so a second authenticate in the
        // same test does not pick up the first one's result.
        CallbackContext callback = new CallbackContext("auth" + System.nanoTime(), app.webView());
        SessionFactory.Companion.getPrivate().createAuthenticationProvider()
                .authenticate(REALM, "P1", new OAuthHandlerForExtendedAuth(callback, new JSONObject()), logOutAfterwards, true, true);
        // The handler posts its reply to the web view, so this polls the harness until a result
        // for this callback id appears.
        AppHarness.await(() -> app.result(callback.getCallbackId()) != null);
        return app.result(callback.getCallbackId()).json();
    }

    private void saveOfflinePunch() throws Exception {
        // The punch payload is a JSON string nested under punchXferJson, and its employee P1 is
        // what the server's imported punches are later checked against.
        JSONObject punch = new JSONObject().put("punchXferJson", new JSONObject().put("employee", "P1").toString());
        assertTrue(app.exec("DatabaseAccess", "setStringValues", "SAVE_OFFLINE_PUNCH", punch.toString()).json().getBoolean("status"));
    }

    @Test
    public void retrievedTokensAreStoredAndTheTokenProviderReturnsThem() throws Exception {
        login(false);
        OAuthTokenBean tokens = retrieveTokens();

        assertTrue(server.isRefreshTokenValid(tokens.getRefreshToken()));
        AppHarness.await(() -> true);
        // The token provider is queried by tenantId and personNum, and the test expects the first
        // column of the first row to be the stored access token.
        try (android.database.Cursor cursor = app.activity.getContentResolver().query(android.net.Uri.parse(
                "content://com.mivario.ultipromobile.provider.TokenProvider/tokens?tenantId=" + REALM + "&personNum=P1"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(tokens.getAccessToken(), cursor.getString(0));
        }
    }

    @Test
    public void authenticationRepliesTrueAndFalseOnceTheRefreshTokenIsRevoked() throws Exception {
        login(false);
        OAuthTokenBean tokens = retrieveTokens();

        assertEquals("true", authenticate(true).getString("value"));
        // logged out afterwards, on the server's app and sign-on sessions alike (the web one stays)
        AppHarness.await(() -> server.sessionCount() == 1 && server.signOnSessionCount() == 1);

        // Revokes the refresh token straight on the server's revoke endpoint, sending the client
        // credentials and the appKey header; the response is closed unread.
        new OkHttpClient().newCall(new Request.Builder().url(server.url() + "/api/authentication/token/revoke")
                .header("appKey", CLIENT.getAppKey())
                .post(new FormBody.Builder().add("client_id", CLIENT.getClientId()).add("client_secret", CLIENT.getClientSecret())
                        .add("token", tokens.getRefreshToken()).build()).build()).execute().close();
        // With the refresh token revoked, the same authentication now replies "false".
        assertEquals("false", authenticate(false).getString("value"));
    }

    @Test
    public void whereTheServerAllowsItRequestsCarryTheSecureHeaderOfTheSession() throws Exception {
        login(false);
        retrieveTokens();
        // The server record is looked up by URL to get its id, and secure headers are turned on
        // for that id before authenticating.
        DBMgr.getInstance().setSecureHeaderAllowed(DBMgr.getInstance().getServerByUrl(server.url()).getId(), true);
        assertEquals("true", authenticate(false).getString("value"));

        // The capabilities request runs with HttpRetryPolicy.NONE, and awaitBoth waits for the
        // call to finish before the body is read.
        HttpAndTraceTest.Calls<String> capabilities = new HttpAndTraceTest.Calls<>();
        SessionFactory.Companion.getPrivate().createWebResource(app.activity, "/mobileapp/capabilities", null,
                com.pelviza.dimensions.enterprise.http.HttpRetryPolicy.NONE).get(capabilities, null);
        capabilities.awaitBoth();
        // The test expects the reply's appInstance to equal this installation's id, showing that
        // the header carried it.
        assertEquals(com.pelviza.dimensions.enterprise.app.Installation.getId(app.activity), new JSONObject(capabilities.body).getString("appInstance"));
    }

    @Test
    public void authenticationWithoutAServerForTheRealmFails() throws Exception {
        login(false);
        retrieveTokens();
        // Clears the stored tokens, re-stores the realm credentials without a server, points the
        // session server at "none" and empties the session, so authentication has nowhere to
        // reach.
        DBMgr.getInstance().setUserOAuthTokens(tokens(), null, null);
        DBMgr.getInstance().deleteRealmAndOAuthCreds(REALM);
        DBMgr.getInstance().setRealmAndOAuthCreds(REALM, CLIENT);
        DBMgr.getInstance().setFullSessionServerURL("none");
        app.exec("DatabaseAccess", "setStringValues", "CURRENT_SESSION", "{}");

        assertEquals("false", authenticate(false).getString("value"));
    }

    @Test
    public void oidcAuthenticationConnectsWithTheCode() throws Exception {
        login(false);
        // The count taken before the OIDC call lets the test check that exactly one new server
        // session is opened.
        int sessions = server.sessionCount();
        CallbackContext callback = new CallbackContext("oidc", app.webView());
        // The OIDC input holds the server's OIDC path, an authorization code the server issued for
        // P1, and the client's app key.
        JSONObject oidc = new JSONObject().put("oidcServerUrl", server.url() + "/oidc/")
                .put("oidcToken", server.issueAuthCode("P1")).put("oidcAppKey", CLIENT.getAppKey());

        new AuthenticationProvider(SessionFactory.Companion.getPrivate())
                .authenticateViaOIDC(oidc.toString(), new OAuthHandlerForExtendedAuth(callback, new JSONObject()));
        AppHarness.await(() -> app.result("oidc") != null);
        assertEquals("true", app.result("oidc").json().getString("value"));
        assertEquals(sessions + 1, server.sessionCount());
    }

    @Test
    public void emmLogoutRevokesTheTokensLogsOutAndClearsTheSession() throws Exception {
        login(false);
        // The EMM configuration names the broadcast action that triggers logout; the broadcast
        // sent below must use the same action.
        app.exec("DatabaseAccess", "setStringPropertyValue", "GLOBAL_PROPERTY", "EMM_CONFIG", "{\"appLogoutIntent\":\"com.example.emm.LOGOUT\"}");
        OAuthTokenBean tokens = retrieveTokens();
        // The receiver is registered when the app starts with the EMM configuration stored.
        app = AppHarness.start();

        app.activity.sendBroadcast(new Intent("com.example.emm.LOGOUT"));
        List<WorkInfo> work = app.runWork();
        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());
        // The stored tokens are cleared asynchronously after the work succeeds, so the test waits
        // for the flag to drop before checking the server.
        AppHarness.await(() -> !tokens().getHasOAuthTokens());

        assertFalse(server.isRefreshTokenValid(tokens.getRefreshToken()));
        assertEquals(0, server.sessionCount());
        assertEquals(0, server.signOnSessionCount());
        // After logout the stored session is gone, so reading CURRENT_SESSION reports status
        // false.
        assertFalse(app.exec("DatabaseAccess", "getStringValues", "CURRENT_SESSION", "").json().getBoolean("status"));
    }

    @Test
    public void aSavedOfflinePunchIsUploadedDeletedAndNotified() throws Exception {
        // Passing true starts the app as the WFD app, the setup all the upload tests use.
        login(true);
        retrieveTokens();
        saveOfflinePunch();

        List<WorkInfo> work = app.runWork();
        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());
        assertEquals(1, server.importedPunches("P1").size());
        assertEquals("P1", server.importedPunches("P1").get(0).getString("employee"));
        // Once uploaded, the punch is removed from local storage, so the offline punch list is
        // empty.
        assertEquals(0, new JSONArray(app.exec("DatabaseAccess", "getStringValues", "GET_OFFLINE_PUNCHES", "{}").json().getString("value")).length());
        assertEquals("Your offline punches were uploaded.", app.notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // the upload's own session was logged out
        assertEquals(1, server.sessionCount());
    }

    @Test
    public void punchesTheServerRefusesGiveThePartialSuccessNotification() throws Exception {
        login(true);
        retrieveTokens();
        // Once time has passed since the login, both punches get the same verified time, and the
        // server takes only one punch at a time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        saveOfflinePunch();
        // Two punches are saved, but the server accepts only one, which gives the partial-success
        // message below.
        saveOfflinePunch();

        app.runWork();
        assertEquals(1, server.importedPunches("P1").size());
        assertEquals("Some of your offline punches could not be uploaded.", app.notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void punchInformationWithoutItsUserDetailsFailsTheStep() {
        // A one-element array lets the anonymous continuation record the value it is resumed with.
        Object[] resumed = new Object[1];
        // A hand-built continuation with an empty context lets the handler be called directly,
        // with no coroutine running.
        kotlin.coroutines.Continuation<GetPunchInfoHTTPResponseHandler.Result> continuation = new kotlin.coroutines.Continuation<GetPunchInfoHTTPResponseHandler.Result>() {
            @Override
            public kotlin.coroutines.CoroutineContext getContext() {
                return kotlin.coroutines.EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                resumed[0] = result;
            }
        };
        // The response body holds only serverTime, with no user details, and the test expects the
        // handler to resume with Failure.
        new GetPunchInfoHTTPResponseHandler(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"), continuation)
                .handleSuccessfulResponseInBackground(1, "{\"serverTime\":1700000000}", 200, null, null);
        assertEquals(GetPunchInfoHTTPResponseHandler.Result.Failure.INSTANCE, resumed[0]);
    }

    @Test
    public void theServerDownMakesTheUploadRetry() throws Exception {
        login(true);
        retrieveTokens();
        saveOfflinePunch();
        // The server is stopped after the punch is saved, so the upload work cannot reach it.
        server.stop();

        List<WorkInfo> work = app.runWork();
        // The work goes back to ENQUEUED after one attempt instead of failing, and no notification
        // is posted.
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertEquals(1, work.get(0).getRunAttemptCount());
        assertTrue(app.notifications().isEmpty());
    }

    @Test
    public void bootSetsTheRebootFlagOnTheServersAndThePunches() throws Exception {
        // No tokens are fetched here; the boot handling needs only the known servers and a saved
        // punch.
        login(false);
        saveOfflinePunch();

        app.activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHarness.idle();
        for (Server known : DBMgr.getInstance().getAllServers()) {
            assertTrue(known.getRebootSinceLastLoginFlag());
        }
        List<OfflinePunch> punches = DBMgr.getInstance().getOfflinePunches().getPunches();
        // Checking that the list is non-empty keeps the loop below from passing with nothing to
        // check.
        assertNotEquals(0, punches.size());
        for (OfflinePunch punch : punches) {
            assertTrue(punch.getRebootSincePunch());
        }
    }
}
