package com.pelviza.dimensions.enterprise.plugins

import android.app.Activity
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import com.pelviza.dimensions.enterprise.deviceauthentication.DeviceAuthenticationActivity
import com.pelviza.dimensions.enterprise.deviceauthentication.IDeviceAuthentication
import com.pelviza.dimensions.enterprise.logging.WFDLog
import com.pelviza.dimensions.enterprise.util.ResourceUtils
import org.apache.cordova.CallbackContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Plugin used to call local authentication.
 */
open class LocalAuth : DimensionsBasePlugin() {
    /**
     * Holds only the context from the latest execute call, so a second call before a result
     * arrives replaces the first, and the first caller never hears back.
     */
    private var callbackContext: CallbackContext? = null

    /**
     * Execute function called by cordova plugin or js to perform actions
     * @param action The action called from cordova or js
     * @param args Arguments passed to the plugin
     * @param callbackContext Callback sent to the calling plugin or js
     * @return True or false
     */
    @Throws(JSONException::class)
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        // Stored before dispatch because onActivityResult reports through this field, not through
        // a parameter.
        this.callbackContext = callbackContext
        log("Plugin called with action: $action")

        var authTitle = getResourceUtils().getStringResource(cordova.activity, "auth_required")
        // Only the first argument is read, as the title; when it is absent the localized
        // "auth_required" string is used instead.
        if (args.length() > 0) { // if there is an argument
            authTitle = args.getString(0)
        }

        if (action == "anyAuth") {
            startAuthenticationChallengeActivity(authTitle, IDeviceAuthentication.AuthenticationType.ANY)
            return true
        }
        else if (action == "bioAuth") {
            startAuthenticationChallengeActivity(authTitle, IDeviceAuthentication.AuthenticationType.BIO)
            return true
        }

        // Unknown actions get status false with an empty message, and returning false lets Cordova
        // treat the action as invalid.
        callbackContext.error(formatResult(false, ""))
        return false
    }

    /**
     * Initiates the local authentication challenge activity.
     * @return void
     */
    open fun startAuthenticationChallengeActivity(title:String, authenticationType: IDeviceAuthentication.AuthenticationType) {
        // Local variable copy of activity object
        val cordovaActivity: AppCompatActivity = cordova.activity

        // Start the authentication activity from the cordova thread pool.
        cordova.getThreadPool().execute(Runnable {
            val authActivityIntent = Intent(cordovaActivity, DeviceAuthenticationActivity::class.java)
            authActivityIntent.putExtra(IDeviceAuthentication.localAuthenticationType, authenticationType)
            authActivityIntent.putExtra(BUILD_SDK_INT, Build.VERSION.SDK_INT)
            authActivityIntent.putExtra(DeviceAuthenticationActivity.AUTH_TITLE, title)
            authActivityIntent.addCategory(Intent.CATEGORY_DEFAULT)

            // Inside this Runnable lambda, "this" is the LocalAuth plugin, so the result is routed
            // back to its onActivityResult.
            cordova.startActivityForResult(this, authActivityIntent, DEVICE_ACTIVITY_CODE)
        })
    }

    /**
     * Responsible for result of device authentication activity.
     * @param requestCode - Request code associated with request.
     * @param resultCode - Result code of result.
     * @param data - Optional data.
     * @return void
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        log("onActivityResult called with reqestCode=$requestCode, resultCode=$resultCode")
        // Results with other request codes are ignored and leave the stored callback untouched.
        if (requestCode == DEVICE_ACTIVITY_CODE) {
            // A null intent or a missing extra both become an empty message.
            var resultMsg = data?.getStringExtra(DeviceAuthenticationActivity.RESULT_MESSAGE_INTENT_KEY)
            if(resultMsg == null) {
                resultMsg = ""
            }

            when(resultCode) {
                Activity.RESULT_OK -> {
                    // Throws if no execute call stored a context first.
                    callbackContext!!.success(formatResult(true,resultMsg))
                }
                Activity.RESULT_CANCELED -> {
                    callbackContext!!.error(formatResult(false,resultMsg))
                }
                else -> {
                    // Result codes other than OK and CANCELED report failure and drop any message.
                    callbackContext!!.error(formatResult(false, ""))
                }

            }
        }
    }

    /**
     * Builds the JSON result returned to the callback.
     * @param status Status of result to format.
     * @param msg Msg of result to format.
     * @return Json object to return.
     */
    private fun formatResult(status: Boolean, msg: String) : JSONObject {
        val results = JSONObject()
        // If a put throws, the object keeps whatever was added before it and is still returned.
        try {
            results.put(RESULT_STATUS_KEY, status)
            results.put(RESULT_MESSAGE_KEY, msg)
        } catch (e: JSONException) {
        }

        log("onActivityResult returning JSON Object $results")

        return results
    }

    /**
     * Standard way of logging for LocalAuth plugin.
     */
    private fun log(msg : String) {
        WFDLog.i("${logPrefix}$msg")
    }

    /**
     * Provides the resource utilities used to look up strings.
     */
    open fun getResourceUtils(): ResourceUtils {
        return ResourceUtils()
    }

    companion object {
        private const val logPrefix = "LocalAuthPlugin::"
        private const val BUILD_SDK_INT = "SDK_VERSION"
        const val DEVICE_ACTIVITY_CODE = 8675309
        /**
         * These keys are mutable, so changing them alters the JSON sent by every later result.
         */
        var RESULT_STATUS_KEY = "status"
        var RESULT_MESSAGE_KEY = "msg"
    }
}
