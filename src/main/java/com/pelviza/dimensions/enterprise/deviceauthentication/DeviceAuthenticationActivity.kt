/*
 * Runs a device authentication challenge and returns its outcome to the caller as an activity
 * result. onCreate reads the requested AuthenticationType and an optional title from the launching
 * intent. It then gets an IAuthenticator from AuthenticatorFactory, with this activity as its
 * listener, and shows the challenge only if the authenticator is both supported and enabled.
 * Listener callbacks funnel into setActivityResult, which turns an AuthErrorType into a result
 * code, a message and extras. Open hooks let subclasses replace super.onCreate, authenticator
 * lookup, resource access and result delivery.
 */
package com.pelviza.dimensions.enterprise.deviceauthentication

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.pelviza.dimensions.enterprise.deviceauthentication.IDeviceAuthentication.AuthErrorType
import com.pelviza.dimensions.enterprise.deviceauthentication.IDeviceAuthentication.AuthenticationType
import com.pelviza.dimensions.enterprise.deviceauthentication.IDeviceAuthentication.IAuthActionListener
import com.pelviza.dimensions.enterprise.deviceauthentication.IDeviceAuthentication.IAuthenticator
import com.pelviza.dimensions.enterprise.logging.WFDLog
import com.pelviza.dimensions.enterprise.util.ResourceUtils

open class DeviceAuthenticationActivity : FragmentActivity(), IAuthActionListener {

    /**
     * Set from the launching intent in onCreate, and echoed back as an extra by
     * onAuthNotConfigured.
     */
    private var authTypeRequested: AuthenticationType? = null
    /**
     * Holds the message given to onAuthGenericError, so that setActivityResult can return it for
     * AUTH_GENERIC_ERROR.
     */
    private var deviceProvidedMessage: String? = null

    companion object {
        /**
         * Key of the result intent extra that carries the message chosen in setActivityResult.
         */
        const val RESULT_MESSAGE_INTENT_KEY = "result.msg.key"
        /**
         * Key of the launch intent extra holding the optional challenge title passed to
         * displayChallenge.
         */
        const val AUTH_TITLE = "AUTH_TITLE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            // Portrait is requested before doSuper runs; if setting it throws
            // IllegalStateException, the orientation falls back to unspecified so that creation
            // continues.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (e: IllegalStateException) {
            WFDLog.e("Caught IllegalStateException in OnCreate for DeviceAuthenticationActivity $e")
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        doSuper(savedInstanceState)

        val resourceUtils = resourceUtils
        setContentView(
            resourceUtils.getResourceId(
                applicationContext, "device_authentication",
                ResourceUtils.ResourceType.LAYOUT
            )
        )

        // A missing type ends the activity at once through onAuthGenericError with an empty
        // message, so the caller gets RESULT_CANCELED and AUTH_GENERIC_ERROR.
        authTypeRequested = intent.getSerializableExtra(IDeviceAuthentication.localAuthenticationType) as AuthenticationType?
        if (authTypeRequested == null) {
            WFDLog.i("Activity intent is missing IDeviceAuthentication.AuthenticationType. Cannot proceed. onAuthGenericError() called")
            onAuthGenericError("")
            return
        }

        val daFactory = AuthenticatorFactory()
        val authListener: IAuthActionListener = this
        val auth: IAuthenticator? =
            getAuthenticator(daFactory, this, authListener, authTypeRequested!!)

        // Optional title for the challenge, supplied by the caller
        val customizedAuthTitle: String? = intent.getStringExtra(AUTH_TITLE)

        // A null authenticator and one that is not supported or not enabled both end in
        // onAuthNotConfigured, so the caller gets the same not-configured result.
        if (auth == null) {
            WFDLog.i("Authenticator is null. Cannot proceed. onAuthenticationFailure() called.")
            onAuthNotConfigured()
            return
        }

        if (ifAuthSupported(auth)) {
            displayChallenge(auth, customizedAuthTitle)
        } else {
            WFDLog.i("Authentication not configured by the user. Cannot proceed. onAuthNotConfigured() called")
            onAuthNotConfigured()
        }
    }

    /**
     * True only when the device both supports the authenticator and has it enabled.
     */
    private fun ifAuthSupported(auth: IAuthenticator): Boolean {
        return auth.isSupportedOnDevice && auth.isEnabledOnDevice
    }

    private fun displayChallenge(auth: IAuthenticator, customizedAuthTitle: String?) {
        WFDLog.i("Authentication challenge displayed")
        auth.displayChallenge(customizedAuthTitle)
    }

    /**
     * Only success produces RESULT_OK; the other callbacks that finish the activity produce
     * RESULT_CANCELED.
     */
    override fun onAuthenticationSuccess() {
        WFDLog.i("Authentication succeeded.")
        setActivityResult(IDeviceAuthentication.AuthErrorType.AUTH_SUCCEEDED)
        finish()
    }

    /**
     * Sets no result and does not finish, so the activity stays open after a failed attempt.
     */
    override fun onAuthenticationFailure() {
        WFDLog.i("Authentication failed.")
    }

    override fun onAuthGenericError(deviceMessage: String) {
        // Stored before setActivityResult runs, because that method reads this field for the
        // generic-error message.
        deviceProvidedMessage = deviceMessage
        WFDLog.i("Authentication resulted in generic error.")
        setActivityResult(IDeviceAuthentication.AuthErrorType.AUTH_GENERIC_ERROR)
        finish()
    }

    override fun onAuthNotConfigured() {
        WFDLog.i("Authentication option is not configured.")
        // The not-configured result carries the requested AuthenticationType alongside the failure
        // type; setActivityResult then adds the message and writes the failure type again with the
        // same value.
        val intent = Intent()
        intent.putExtra(
            IDeviceAuthentication.localAuthFailureType, IDeviceAuthentication.AuthErrorType.AUTH_NOT_CONFIGURED
        )
        intent.putExtra(
            IDeviceAuthentication.localAuthenticationType, authTypeRequested
        )
        setActivityResult(IDeviceAuthentication.AuthErrorType.AUTH_NOT_CONFIGURED, intent)
        finish()
    }

    override fun onAuthCancel() {
        WFDLog.i("Authentication UI cancelled.")
        setActivityResult(IDeviceAuthentication.AuthErrorType.AUTH_CANCELLED)
        finish()
    }

    protected fun setActivityResult(authFailureType: AuthErrorType) = setActivityResult(authFailureType, null)

    /**
     * Maps the failure type to a result code and a message; for example, AUTH_CANCELLED gives
     * RESULT_CANCELED with the local_auth_cancelled_msg string resource. Both extras go into the
     * supplied intent, or into a new one when it is null, before setActivityResultData is called.
     */
    protected fun setActivityResult(authFailureType: AuthErrorType, authDataIntent: Intent?) {
        val resultCode: Int
        var resultMsg: String?
        val resultIntent = authDataIntent ?: Intent()
        val resourceUtils = resourceUtils
        when (authFailureType) {
            AuthErrorType.AUTH_SUCCEEDED -> {
                resultMsg = resourceUtils.getStringResource(
                    applicationContext,
                    "local_auth_success_msg"
                )
                resultCode = Activity.RESULT_OK
            }
            AuthErrorType.AUTH_NOT_CONFIGURED -> {
                resultMsg = resourceUtils.getStringResource(
                    applicationContext,
                    "localAuth_not_enforced"
                )
                resultCode = Activity.RESULT_CANCELED
            }
            AuthErrorType.AUTH_GENERIC_ERROR -> {
                resultMsg = deviceProvidedMessage  //need to display message as received from Device
                resultCode = Activity.RESULT_CANCELED
            }
            AuthErrorType.AUTH_CANCELLED -> {
                resultMsg = resourceUtils.getStringResource(
                    applicationContext,
                    "local_auth_cancelled_msg"
                )
                resultCode = Activity.RESULT_CANCELED
            }
        }
        resultIntent.putExtra(RESULT_MESSAGE_INTENT_KEY, resultMsg)
        resultIntent.putExtra(
            IDeviceAuthentication.localAuthFailureType, authFailureType
        )
        setActivityResultData(resultCode, resultIntent)
    }

    /**
     * Open so that subclasses can intercept the final code and intent; by default it passes them
     * to setResult.
     */
    open fun setActivityResultData(result: Int, intent: Intent) {
        setResult(result, intent)
    }

    /**
     * Overridable wrapper around super.onCreate, called after the orientation request.
     */
    protected open fun doSuper(savedInstanceState: Bundle?) =
        super.onCreate(savedInstanceState)

    protected open fun getAuthenticator(
        daFactory: AuthenticatorFactory, act: FragmentActivity,
        authListener: IAuthActionListener, type: AuthenticationType
    ): IAuthenticator? {
        return daFactory.getAuthenticator(act, authListener, type)
    }

    /**
     * Each read builds a new ResourceUtils, so each method copies it into a local once before use.
     */
    open val resourceUtils: ResourceUtils
        get() = ResourceUtils()
}
