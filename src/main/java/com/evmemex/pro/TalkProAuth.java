/*
 * Exposes a Cordova plugin that lets the web layer store or erase an auth token. initialize sets
 * up the shared TalkProUtils singleton once per process, and execute routes the saveTokenToStore
 * and clearTokenStore actions to it, reporting each outcome through the CallbackContext.
 */
package com.evmemex.pro;

import com.evmemex.pro.utils.Logger;
import com.evmemex.pro.utils.TalkProUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * TalkProAuth plugin for Cordova
 *
 */
public class TalkProAuth extends CordovaPlugin {
    /**
     * Static, so it is shared by every plugin instance in the process; once set, later instances
     * return early and skip the rest of initialize, including super.initialize.
     */
    private static boolean appInitialized = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        synchronized (this) {
            if (appInitialized) {
                return;
            }
            appInitialized = true;
        }
        super.initialize(cordova, webView);
        TalkProUtils.getInstance().init(cordova.getActivity().getApplicationContext());
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Only the argument count is logged, the arguments may carry the token
        Logger.d("execute() called with: action = [" + action + "], args = [" + args.length() + "], callbackContext = [" + callbackContext + "]");
        if ("saveTokenToStore".equals(action)) {
            // optString gives an empty string when no argument is passed, so a missing token is
            // caught by the non-empty check in saveToken.
            saveToken(args.optString(0), callbackContext);
            return true;
        } else if ("clearTokenStore".equals(action)) {
            clearToken(callbackContext);
            return true;
        }
        Logger.w("this action [" + action + "] is not handled");
        // Returning false makes Cordova report the action as unknown to the caller.
        return false;
    }

    private void saveToken(final String message, final CallbackContext callbackContext) {
        System.out.println("Message received");
        if (message != null && message.length() > 0) {
            if (TalkProUtils.getInstance().saveToken(message)) {
                // On success the stored token is echoed back to the caller as the result.
                callbackContext.success(message);
            } else {
                callbackContext.error("Some error occurred while saving token");
            }
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void clearToken(final CallbackContext callbackContext) {
        if (TalkProUtils.getInstance().clearToken()) {
            callbackContext.success("Storage cleared");
        } else {
            callbackContext.error("Some error occurred while clearing token");
        }
    }
}
