/*
 * Robolectric tests for the offline punch and TalkProAuth plugins and for the two content
 * providers other apps read tokens from. Each test starts the app, makes plugin calls through the
 * harness, and for the providers reads the oauth_access_token column back through the
 * ContentResolver.
 */
package com.mivario.ultipromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.pelviza.dimensions.enterprise.data.DBMgr;
import com.pelviza.dimensions.enterprise.data.beans.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.data.beans.OAuthTokenBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The other plugins and the token providers that other apps read. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private AppHarness app;

    @Before
    public void startApp() throws Exception {
        app = AppHarness.start();
    }

    private String query(String uri) {
        // The cursor is closed by try-with-resources; a row must exist, and only the first row's
        // token is read.
        try (Cursor cursor = app.activity.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow("oauth_access_token"));
        }
    }

    @Test
    public void offlinePunchPluginAnswersEachActionInTurn() throws Exception {
        // Runs the three actions in turn, each getting its own answer.
        AppHarness.Result submit = app.exec("DimensionsOfflinePunchPlugin", "submitPunch", "T1", false);
        AppHarness.Result upload = app.exec("DimensionsOfflinePunchPlugin", "uploadPunches", "ann");
        AppHarness.Result punches = app.exec("DimensionsOfflinePunchPlugin", "getPunches");

        assertTrue(submit.ok);
        assertFalse(upload.ok);
        assertTrue(punches.ok);
        // The getPunches count must be one more than the count in the failed upload's answer; for
        // example, an upload count of 0 needs a getPunches count of 1.
        assertEquals(upload.json().getInt("count") + 1, punches.json().getInt("count"));
        // The result is compared as the string "true".
        assertEquals("true", submit.json().getString("result"));
    }

    @Test
    public void proTokenIsSavedAndClearedThroughTheProvider() throws Exception {
        String uri = "content://com.mivario.ultipromobile.provider.ProTokenProvider/tokens";
        AppHarness.Result saved = app.exec("TalkProAuth", "saveTokenToStore", "pro-token-1");
        assertTrue(saved.ok);
        assertEquals("pro-token-1", query(uri));

        assertTrue(app.exec("TalkProAuth", "clearTokenStore").ok);
        // After clearing, the row is still there but its token column is null.
        assertNull(query(uri));
        // An empty token is refused.
        assertFalse(app.exec("TalkProAuth", "saveTokenToStore", "").ok);

        // Another app may ask in a new process, before the plugin has started.
        assertTrue(app.exec("TalkProAuth", "saveTokenToStore", "pro-token-2").ok);
        // After the reset, the provider must still return the saved token without the plugin
        // starting again.
        AppHarness.resetProcess();
        assertEquals("pro-token-2", query(uri));
    }

    @Test
    public void tokenProviderReturnsTheAccessTokenOfTheTenantsUser() throws Exception {
        // Session for ann/P1, credentials for realm tenant-1, then P1's tokens under that tenant.
        app.exec("DatabaseAccess", "setStringValues", "CURRENT_SESSION", DatabaseAccessTest.session(DatabaseAccessTest.SERVER, "ann", "P1"));
        DBMgr.getInstance().setRealmAndOAuthCreds("tenant-1", new OAuthCredentialBean("client", "secret", "key"));
        DBMgr.getInstance().setUserOAuthTokens(new OAuthTokenBean("access-1", 3600, "refresh-1"), "tenant-1", "P1");

        assertEquals("access-1", query("content://com.mivario.ultipromobile.provider.TokenProvider/tokens?tenantId=tenant-1&personNum=P1"));
        // An unknown person still gets a row, holding an empty string.
        assertEquals("", query("content://com.mivario.ultipromobile.provider.TokenProvider/tokens?tenantId=tenant-1&personNum=P9"));
    }
}
