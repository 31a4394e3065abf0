/*
 * Robolectric tests of the LocalAuth Cordova plugin. A call goes out through the app harness, the
 * plugin opens DeviceAuthenticationActivity, and that activity shows a biometric prompt the test
 * drives through ShadowBiometricPrompt. The answer returns on the call's callback. challenge waits
 * for the activity or for an early answer; answer waits for the activity to close and checks the
 * ok flag and the JSON body.
 */
package com.mivario.ultipromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelviza.dimensions.enterprise.deviceauthentication.DeviceAuthenticationActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** LocalAuth: the plugin starts the device authentication activity, whose result comes back to the page. */
@RunWith(RobolectricTestRunner.class)
public class LocalAuthTest {
    private AppHarness app;

    @Before
    public void startApp() throws Exception {
        app = AppHarness.start();
        // Reset so a prompt left by an earlier test is not taken as the current one.
        ShadowBiometricPrompt.reset();
    }

    /** Starts the challenge and returns the callback id of the call. */
    private String challenge(String action, Object... args) throws Exception {
        // Sends the arguments as a JSON array and returns at once with the callback id.
        String callbackId = app.send("LocalAuth", action, new org.json.JSONArray(args).toString());
        // The plugin starts the challenge from Cordova's thread pool, which a busy machine may run late.
        long end = System.currentTimeMillis() + 20000;
        // The loop ends when the activity is on top, when an answer has already arrived (the
        // not-set-up cases answer without the activity), or after 20 s; it returns in every case
        // and leaves the asserts to catch a failure.
        do {
            app.settle();
        } while (!(app.top() instanceof DeviceAuthenticationActivity) && app.result(callbackId) == null && System.currentTimeMillis() < end);
        return callbackId;
    }

    private JSONObject answer(String callbackId, boolean ok) throws Exception {
        // Done once the authentication activity is finishing or the main activity is back on top.
        AppHarness.await(() -> app.top().isFinishing() || app.top() instanceof MainActivity);
        app.settle();
        AppHarness.Result result = app.result(callbackId);
        // The ok flag separates the success callback from the error callback; the JSON carries
        // status and msg.
        assertEquals(ok, result.ok);
        return result.json();
    }

    @Test
    public void bioAuthOnADeviceWhoseBiometricsAuthenticateSucceeds() throws Exception {
        // Biometrics enrolled, so the prompt is shown.
        app.biometrics(true);
        String callbackId = challenge("bioAuth", "Confirm the punch");
        assertTrue(app.top() instanceof DeviceAuthenticationActivity);
        // The first argument becomes the prompt's title.
        assertEquals("Confirm the punch", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        JSONObject result = answer(callbackId, true);
        assertTrue(result.getBoolean("status"));
        assertEquals("Authentication succeeded", result.getString("msg"));
        assertTrue(app.top() instanceof MainActivity);
    }

    @Test
    public void theUserCancellingFails() throws Exception {
        app.biometrics(true);
        String callbackId = challenge("bioAuth", "Confirm the punch");

        ShadowBiometricPrompt.cancelCurrentSession();
        assertFalse(answer(callbackId, false).getBoolean("status"));
    }

    @Test
    public void anyAuthWithNothingEnrolledIsNotEnforced() throws Exception {
        // Nothing enrolled: the plugin answers with an error and shows no prompt.
        app.biometrics(false);
        String callbackId = challenge("anyAuth");

        JSONObject result = answer(callbackId, false);
        assertFalse(result.getBoolean("status"));
        assertEquals("Device authentication is not set up on this device", result.getString("msg"));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void bioAuthOnADeviceWhoseBiometricsNeedASecurityUpdateIsNotEnforced() throws Exception {
        // A required security update counts as not set up, the same as nothing enrolled.
        app.biometrics(false, android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED);
        String callbackId = challenge("bioAuth");

        assertEquals("Device authentication is not set up on this device", answer(callbackId, false).getString("msg"));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void aMissingTitleAsksForAuthenticationAndAnUnknownActionFails() throws Exception {
        app.biometrics(true);
        challenge("bioAuth");
        // Without a title argument, the default "Authentication required" is used.
        assertEquals("Authentication required", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());

        AppHarness.Result unknown = app.exec("LocalAuth", "faceAuth");
        assertFalse(unknown.ok);
        assertFalse(unknown.json().getBoolean("status"));
        // Called directly, execute returns false for an unknown action, which Cordova treats as an
        // invalid action.
        assertFalse(app.pluginManager().getPlugin("LocalAuth").execute("faceAuth", "[]",
                new org.apache.cordova.CallbackContext("x", app.webView())));
    }
}
