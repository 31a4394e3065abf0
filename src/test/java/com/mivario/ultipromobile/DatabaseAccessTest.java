/*
 * Calls the DatabaseAccess plugin through AppHarness as the web page would. setStringValues and
 * getStringValues take a command name and a value or criteria string, and answer with a JSON
 * object of status and msg, plus value on a successful get. Each test starts the app anew in
 * startApp, so one test's stored session does not reach the next. The tests cover the current
 * session, listings across servers and users, values kept per user, offline punches, global
 * properties and the failing cases.
 */
package com.mivario.ultipromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The DatabaseAccess plugin, called as the web page calls it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseAccessTest {
    /**
     * The second test server in the listings test differs only in host, so the two entries can be
     * told apart.
     */
    static final String SERVER = "https://one.example.test";

    private AppHarness app;

    @Before
    public void startApp() throws Exception {
        app = AppHarness.start();
    }

    /**
     * Builds a session as the page sends it. personName is derived from userName, so the fallback
     * can be checked: "ann" gives "Name of ann", and "" gives "Name of ".
     */
    static String session(String server, String userName, String personId) throws Exception {
        return new JSONObject().put("userName", userName).put("personName", "Name of " + userName)
                .put("serverUrl", server).put("personId", personId).put("offlineUser", false)
                .put("mobileExtras", new JSONObject().put("tz", "UTC")).put("serverTime", 1700000000L).toString();
    }

    /**
     * exec waits for the plugin's answer, so each call returns only once the value is stored or
     * the save failed.
     */
    private JSONObject set(String command, String value) throws Exception {
        return app.exec("DatabaseAccess", "setStringValues", command, value).json();
    }

    private JSONObject get(String command, String criteria) throws Exception {
        return app.exec("DatabaseAccess", "getStringValues", command, criteria).json();
    }

    @Test
    public void sessionIsSetReadAndCleared() throws Exception {
        assertTrue(set("CURRENT_SESSION", session(SERVER, "ann", "P1")).getBoolean("status"));

        JSONObject read = get("CURRENT_SESSION", "");
        assertEquals("get successful", read.getString("msg"));
        JSONObject session = new JSONObject(read.getString("value"));
        assertEquals(SERVER, session.getString("serverUrl"));
        assertEquals("ann", session.getString("userName"));
        assertEquals("P1", session.getString("personId"));
        assertEquals("UTC", session.getJSONObject("mobileExtras").getString("tz"));

        // Setting an empty object succeeds, yet it leaves no session behind: the next get has
        // status false.
        assertTrue(set("CURRENT_SESSION", "{}").getBoolean("status"));
        JSONObject cleared = get("CURRENT_SESSION", "");
        assertFalse(cleared.getBoolean("status"));
        assertEquals("get failed", cleared.getString("msg"));
    }

    @Test
    public void sessionWithoutAUserNameStoresThePersonNameAndOneWithoutAServerFails() throws Exception {
        JSONObject noUserName = new JSONObject(session(SERVER, "", "P1"));
        set("CURRENT_SESSION", noUserName.toString());
        // With an empty user name the stored session takes the person name, here "Name of ".
        assertEquals("Name of ", new JSONObject(get("CURRENT_SESSION", "").getString("value")).getString("userName"));

        // The same session without serverUrl is refused outright with "save failed".
        noUserName.remove("serverUrl");
        JSONObject failed = set("CURRENT_SESSION", noUserName.toString());
        assertFalse(failed.getBoolean("status"));
        assertEquals("save failed", failed.getString("msg"));
    }

    /**
     * The punch is saved while ann on the first server is the session user, before the session
     * moves to bob on the second server.
     */
    @Test
    public void listingsCoverEveryServerAndUser() throws Exception {
        set("CURRENT_SESSION", session(SERVER, "ann", "P1"));
        set("SAVE_OFFLINE_PUNCH", new JSONObject().put("punchXferJson", "{}").toString());
        set("CURRENT_SESSION", session("https://two.example.test", "bob", "P2"));

        JSONArray servers = new JSONArray(get("GET_ALL_SERVER_URLS", "").getString("value"));
        assertEquals(2, servers.length());
        // The servers come back in the order they were first set.
        assertEquals(SERVER, servers.getJSONObject(0).getString("serverUrl"));

        // Criteria with a serverUrl narrow the users to that server, one here; "{}" lists the
        // users of every server, two here.
        JSONArray users = new JSONArray(get("GET_ALL_USERNAMES",
                new JSONObject().put("serverUrl", SERVER).put("dataType", "ALL_USERNAMES").toString()).getString("value"));
        assertEquals(1, users.length());
        assertEquals("ann", users.getJSONObject(0).getString("userName"));
        JSONArray everyone = new JSONArray(get("GET_ALL_USERNAMES", "{}").getString("value"));
        assertEquals(2, everyone.length());

        JSONArray punches = new JSONArray(get("GET_ALL_PUNCHES", "").getString("value"));
        assertEquals(1, punches.length());
        // The punch keeps the server and person of the session it was saved in, even though bob is
        // now the session user.
        assertEquals(SERVER, punches.getJSONObject(0).getString("serverUrl"));
        assertEquals("P1", punches.getJSONObject(0).getJSONArray("people").getJSONObject(0).getString("personId"));
    }

    @Test
    public void perUserValuesFollowTheSessionUser() throws Exception {
        set("CURRENT_SESSION", session(SERVER, "ann", "P1"));
        set("FACP", "facp-ann");
        set("MRU", "mru-ann");
        set("LAST_PUNCH_TS", "2024-01-01T08:00:00Z");
        set("OFFLINE_PATH", "/offline/ann");
        // setStringPropertyValue takes three arguments: the property kind, its name and its value.
        app.exec("DatabaseAccess", "setStringPropertyValue", "STRING_PROPERTY", "color", "blue");

        set("CURRENT_SESSION", session(SERVER, "bob", "P2"));
        // bob has set no FACP, so his value is empty, not ann's.
        assertEquals("", get("FACP", "").getString("value"));

        set("CURRENT_SESSION", session(SERVER, "ann", "P1"));
        assertEquals("facp-ann", get("FACP", "").getString("value"));
        assertEquals("mru-ann", get("MRU", "").getString("value"));
        assertEquals("2024-01-01T08:00:00Z", get("LAST_PUNCH_TS", "").getString("value"));
        // OFFLINE_PATH is read with the server URL as its criteria.
        assertEquals("/offline/ann", get("OFFLINE_PATH", SERVER).getString("value"));
        assertEquals("blue", app.exec("DatabaseAccess", "getStringPropertyValue", "STRING_PROPERTY", "color").json().getString("value"));
    }

    @Test
    public void offlinePunchesAreSavedListedAndDeleted() throws Exception {
        set("CURRENT_SESSION", session(SERVER, "ann", "P1"));
        JSONObject punch = new JSONObject().put("punchXferJson",
                new JSONObject().put("punchGeoLocation", "45.5,-73.6").put("transfer", "").put("isCancelDeduct", false).toString());
        assertTrue(set("SAVE_OFFLINE_PUNCH", punch.toString()).getBoolean("status"));

        // The criteria carry a serverTime of 0; the punch saved above is the only one listed.
        JSONArray punches = new JSONArray(get("GET_OFFLINE_PUNCHES", "{\"serverTime\":0}").getString("value"));
        assertEquals(1, punches.length());

        // Before anything is set, auto upload of offline punches reads "true".
        assertEquals("true", get("OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD", "").getString("value"));
        set("OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD", "false");
        assertEquals("false", get("OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD", "").getString("value"));

        assertTrue(set("DELETE_OFFLINE_PUNCHES", "").getBoolean("status"));
        // After the delete, "{}" criteria list no punches.
        assertEquals(0, new JSONArray(get("GET_OFFLINE_PUNCHES", "{}").getString("value")).length());
    }

    @Test
    public void globalPropertiesAndTheEmmConfiguration() throws Exception {
        // Global properties are set with no session in place and still read back.
        app.exec("DatabaseAccess", "setStringPropertyValue", "GLOBAL_PROPERTY", "GLOBAL_SERVER_URL", SERVER);
        app.exec("DatabaseAccess", "setStringPropertyValue", "GLOBAL_PROPERTY", "EMM_CONFIG", "{\"appLogoutIntent\":\"x.LOGOUT\"}");

        assertEquals(SERVER, app.exec("DatabaseAccess", "getStringPropertyValue", "GLOBAL_PROPERTY", "GLOBAL_SERVER_URL").json().getString("value"));
        // The criteria's keys name the properties to return and their values are ignored. An
        // unknown key comes back as "", and GLOBAL_APP_VERSION is the build's VERSION_NAME without
        // being set.
        JSONObject props = new JSONObject(get("GLOBAL_PROPERTIES", "{\"GLOBAL_SERVER_URL\":0,\"GLOBAL_APP_VERSION\":0,\"UNKNOWN\":0}").getString("value"));
        assertEquals(SERVER, props.getString("GLOBAL_SERVER_URL"));
        assertEquals(BuildConfig.VERSION_NAME, props.getString("GLOBAL_APP_VERSION"));
        assertEquals("", props.getString("UNKNOWN"));
        // The EMM configuration is returned as the same string it was stored as.
        assertEquals("{\"appLogoutIntent\":\"x.LOGOUT\"}", get("EMM_GET_CONFIG_DICT", "").getString("value"));
    }

    @Test
    public void unknownCommandsWrongDirectionsAndMissingSessionsFail() throws Exception {
        JSONObject unknown = get("NO_SUCH_COMMAND", "");
        assertFalse(unknown.getBoolean("status"));
        assertFalse(unknown.has("value"));
        // An action the plugin does not know makes execute return false; the call goes straight to
        // the plugin, not through the bridge.
        assertFalse(app.pluginManager().getPlugin("DatabaseAccess").execute("noSuchAction", "[]",
                new org.apache.cordova.CallbackContext("x", app.webView())));

        // A command used in the other direction names the command in its msg, as "cannot set with"
        // or "cannot get with".
        assertEquals("cannot set with GET_ALL_SERVER_URLS", set("GET_ALL_SERVER_URLS", "").getString("msg"));
        assertEquals("cannot get with SAVE_OFFLINE_PUNCH", get("SAVE_OFFLINE_PUNCH", "").getString("msg"));

        // No session is set in this test, so values kept per user and offline punches can be
        // neither saved nor read.
        assertEquals("save failed", set("FACP", "facp").getString("msg"));
        assertEquals("get failed", get("MRU", "").getString("msg"));
        assertEquals("save failed", set("SAVE_OFFLINE_PUNCH", "{}").getString("msg"));
    }
}
