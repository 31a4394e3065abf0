/*
 * Starts the app as a fresh process through AppHarness and checks the result of start-up: the
 * DatabaseAccess and TalkProAuth plugins are registered with Cordova, and the database file exists
 * on disk.
 */
package com.mivario.ultipromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelviza.dimensions.enterprise.data.DBMgr;
import com.pelviza.dimensions.enterprise.plugins.DatabaseAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startCreatesThePluginsAndTheDatabase() throws Exception {
        AppHarness app = AppHarness.start();

        assertTrue(app.pluginManager().getPlugin("DatabaseAccess") instanceof DatabaseAccess);
        assertNotNull(app.pluginManager().getPlugin("TalkProAuth"));
        // The file on disk shows start-up opened the database, not only that the plugin objects
        // were created.
        assertTrue(app.activity.getDatabasePath(com.pelviza.dimensions.enterprise.data.ServerHelper.DATABASE_NAME).exists());
        // With the detectors' own defaults a release build counts as running on an emulator.
        assertEquals("true", DBMgr.getInstance().getGlobalProperty("IS_DEFUNCT_ORG_TRANSFER"));
    }
}
