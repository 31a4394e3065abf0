/*
 * Reports an authentication outcome to a Cordova plugin call. It writes "true" or "false" as the
 * string "value" of the given JSON object. It then sends that object back with status OK, on both
 * success and failure.
 */
package com.pelviza.dimensions.enterprise.auth.completionhandlers;

import com.pelviza.dimensions.enterprise.auth.IAuthenticationCompletionHandler;
import com.pelviza.dimensions.enterprise.auth.IPostOAuthActionHandler;
import com.pelviza.dimensions.enterprise.logging.WFDLog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthHandlerForExtendedAuth implements IAuthenticationCompletionHandler {
    private static final String LOG_PREFIX = "OAuthHandlerForExtendedAuth::";

    // plugin, for plugin callbacks
    private       CallbackContext     callbackContext;

    private JSONObject resultSet;

    public OAuthHandlerForExtendedAuth(CallbackContext callbackContext, JSONObject resultSet) {
        this.callbackContext = callbackContext;
        this.resultSet = resultSet;
    }

    @Override
    public void handleSuccessfulAuth(final IPostOAuthActionHandler postOAuthActionHandler) {
        // The post action runs first, so on success the plugin callback is sent only after it
        // returns.
        postOAuthActionHandler.handlePostAction();

        try {
            resultSet.put("value", Boolean.toString(true));
        } catch (JSONException ex) {
            // A JSON failure is only logged; the callback is still sent with whatever resultSet
            // holds.
            WFDLog.e(LOG_PREFIX + "Error setting the plugin result value to " + true);
        }
        sendCallback();
    }

    @Override
    public void handleFailedAuth() {
        try {
            resultSet.put("value", Boolean.toString(false));
        } catch (JSONException ex) {
            WFDLog.e(LOG_PREFIX + "Error setting the plugin result value to " + false);
        }
        sendCallback();
    }

    protected void sendCallback() {
        // Status is OK even for failed authentication; callers tell the cases apart by the value
        // field.
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, resultSet);
        this.callbackContext.sendPluginResult(pluginResult);
    }
}
