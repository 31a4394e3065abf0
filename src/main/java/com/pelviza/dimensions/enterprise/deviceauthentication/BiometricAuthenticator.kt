/*
 * Shows the androidx biometric prompt and turns its callbacks into calls on an
 * IAuthActionListener. displayChallenge builds a PromptInfo through getBuilder and then
 * configureCancel, wraps the listener in an AuthenticationCallback, stores that callback and
 * passes it with a new single-thread executor to createBioPrompt before calling authenticate. One
 * authenticator mask, allowedAuthenticators, is used both to configure the prompt and to query
 * BiometricManager, so the device checks match what the prompt will accept. Protected open factory
 * methods, together with the open log and resourceUtils members, let subclasses replace the
 * prompt, builder, strings and logging.
 */
package com.pelviza.dimensions.enterprise.deviceauthentication

import android.content.Context
import android.os.CancellationSignal

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
import androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricPrompt.AuthenticationCallback
import androidx.biometric.BiometricPrompt.AuthenticationResult
import androidx.biometric.BiometricPrompt.PromptInfo
import androidx.fragment.app.FragmentActivity

import com.pelviza.dimensions.enterprise.deviceauthentication.IDeviceAuthentication.IAuthActionListener
import com.pelviza.dimensions.enterprise.deviceauthentication.IDeviceAuthentication.IAuthenticator
import com.pelviza.dimensions.enterprise.logging.WFDLog
import com.pelviza.dimensions.enterprise.util.ResourceUtils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * An implementation of [IAuthenticator] that is responsible for handling biometric applications
 * using the modern fingerprint APIs.
 *
 * @constructor Create a Biometric authenticator
 *
 * @property activity The activity that owns the prompt.
 * @property authListener The way for this authenticator to supply results back to the
 * authentication controller.
 */
open class BiometricAuthenticator(
    val activity: FragmentActivity,
    val authListener: IAuthActionListener,
    protected val biometricManager: BiometricManager = BiometricManager.from(activity)
) : IAuthenticator {

    /**
     * Set on each displayChallenge call to the callback most recently handed to the prompt, and
     * readable from within the module.
     */
    internal var authenticationCallback: AuthenticationCallback? = null

    /**
     * Bit flags combined with or; a subclass that overrides this changes both the prompt
     * configuration and the canAuthenticate query.
     */
    open val allowedAuthenticators: Int = BIOMETRIC_STRONG or BIOMETRIC_WEAK

    /**
     * Return true if the fingerprint sensor is enabled on the device, and the user has at least one
     * biometric linked to the device.
     */
    override fun isEnabledOnDevice(): Boolean {
        // Any other status code, such as no enrolled biometric or no hardware, makes this false.
        return canAuthenticate() == BIOMETRIC_SUCCESS
    }

    /**
     * Called from displayChallenge after the title and subtitle are set, so the builder it returns
     * is the one that gets built.
     */
    open fun configureCancel(builder: PromptInfo.Builder): PromptInfo.Builder {
        // The getter creates a new ResourceUtils on each access, so a single instance is read once
        // and reused here.
        val resourceUtils = resourceUtils
        val context = activity.applicationContext
        val negativeButtonText = resourceUtils.getStringResource(context, "dialog_negative")
        return with(builder) {
            setAllowedAuthenticators(allowedAuthenticators)
            setConfirmationRequired(false)
            // A negative button is required here because device credentials are not in this mask;
            // the fallback subclass drops this call.
            setNegativeButtonText(negativeButtonText)
        }
    }

    /**
     * @param title the text that you want to appear in the dialog for the user to see.
     * Initiates the library's biometric scanning prompt.
     */
    override fun displayChallenge(title: String) {
        // BiometricPrompt invokes the callback methods on this executor, so listener calls arrive
        // off the main thread.
        val executor = Executors.newSingleThreadExecutor()
        val promptInfo: PromptInfo = getBuilder(activity)
            .setTitle(title)
            .setSubtitle("")
            .run { configureCancel(this) }
            .build()

        object : AuthenticationCallback() {
            override fun onAuthenticationError(
                errorCode: Int,
                errString: CharSequence
            ) {
                // Logged before any translation, so the raw library message and code are kept even
                // when a fallback string replaces them.
                log("Auth error occurred: msg=$errString, code=$errorCode")
                // When the user taps the negative button, the app's own canceled text is used; for
                // any other code the library's message is used.
                var errorMessage: String =
                    if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        resourceUtils.getStringResource(
                            activity.applicationContext,
                            "local_auth_error_canceled_msg"
                        )
                    } else {
                        errString.toString()
                    }
                // If the resolved text is empty, a string is chosen by error code; for example,
                // ERROR_TIMEOUT with an empty message falls back to local_auth_error_timeout_msg.
                if (errorMessage.isEmpty()) {
                    errorMessage = getFallbackErrorMsg(errorCode)
                    log("Empty error message, using fallback message: msg=$errorMessage")
                }

                // Every error code, cancellations included, is reported through this single
                // listener call.
                authListener.onAuthGenericError(errorMessage)
            }

            override fun onAuthenticationSucceeded(result: AuthenticationResult) {
                // The label is only used for logging; any value outside the three known result
                // types is logged as "Unknown type".
                val authTypeString =
                    when (result.authenticationType) {
                        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC -> {
                            "Biometrics"
                        }
                        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL -> {
                            "Device credentials"
                        }
                        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_UNKNOWN -> {
                            "Unknown"
                        }
                        else -> "Unknown type"
                    }
                log("Auth succeeded. Auth used: $authTypeString")
                // Success is reported whichever authentication type was used.
                authListener.onAuthenticationSuccess()
            }

            // The library calls this for a biometric that was read but not recognized, while the
            // prompt stays open, so it may fire several times before a success or an error.
            override fun onAuthenticationFailed() {
                log("Auth failed.")
                authListener.onAuthenticationFailure()
            }

            // Maps each error code to a string resource name; the three cancellation codes share
            // one message, and unlisted codes get the general message.
            private fun getFallbackErrorMsg(errorCode: Int): String {
                val resourceUtils = resourceUtils
                return when (errorCode) {
                    BiometricPrompt.ERROR_CANCELED,
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON ->
                        resourceUtils.getStringResource(
                            activity.applicationContext,
                            "local_auth_error_canceled_msg"
                        )
                    BiometricPrompt.ERROR_HW_UNAVAILABLE ->
                        resourceUtils.getStringResource(
                            activity.applicationContext,
                            "local_auth_error_hw_unavailable_msg"
                        )
                    BiometricPrompt.ERROR_HW_NOT_PRESENT ->
                        resourceUtils.getStringResource(
                            activity.applicationContext,
                            "local_auth_error_hw_not_present_msg"
                        )
                    BiometricPrompt.ERROR_LOCKOUT ->
                        resourceUtils.getStringResource(
                            activity.applicationContext,
                            "local_auth_error_lockout_msg"
                        )
                    BiometricPrompt.ERROR_LOCKOUT_PERMANENT ->
                        resourceUtils.getStringResource(
                            activity.applicationContext,
                            "local_auth_error_lockout_permanent_msg"
                        )
                    BiometricPrompt.ERROR_UNABLE_TO_PROCESS ->
                        resourceUtils.getStringResource(
                            activity.applicationContext,
                            "local_auth_error_unable_to_process_msg"
                        )
                    BiometricPrompt.ERROR_TIMEOUT ->
                        resourceUtils.getStringResource(
                            activity.applicationContext,
                            "local_auth_error_timeout_msg"
                        )
                    BiometricPrompt.ERROR_NO_BIOMETRICS ->
                        resourceUtils.getStringResource(
                            activity.applicationContext,
                            "local_auth_error_no_biometrics_msg"
                        )
                    BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL ->
                        resourceUtils.getStringResource(
                            activity.applicationContext,
                            "local_auth_error_no_device_credential_msg"
                        )
                    else ->
                        resourceUtils.getStringResource(
                            activity.applicationContext,
                            "local_auth_error_general_msg"
                        )
                }
            }
        }.let {
            // The reference is stored before authenticate is called, so it is already set when the
            // prompt starts.
            authenticationCallback = it
            createBioPrompt(activity, executor, it).authenticate(promptInfo)
        }
    }

    /** @return True if the fingerprint sensor is more than just present. */
    override fun isSupportedOnDevice(): Boolean {
        return isSupportedOnDevice(biometricManager)
    }

    /**
     * The mgr argument is not read; the check goes through canAuthenticate, so overrides of that
     * method apply here.
     */
    protected open fun isSupportedOnDevice(mgr: BiometricManager): Boolean {
        val canAuthResult = canAuthenticate()
        // True for every status except the two hardware errors; for example, a device with a
        // sensor but no enrolled biometric counts as supported while isEnabledOnDevice returns
        // false.
        return canAuthResult == BIOMETRIC_SUCCESS ||
                canAuthResult != BIOMETRIC_ERROR_HW_UNAVAILABLE && canAuthResult != BIOMETRIC_ERROR_NO_HARDWARE
    }

    protected open fun canAuthenticate(): Int {
        // Queries with the current mask, so the fallback subclass's added device-credential flag
        // is included automatically.
        return biometricManager.canAuthenticate(allowedAuthenticators)
    }

    /**
     * Creates the cancellation signal for cancelling the fingerprint scanning session
     *
     * @return A [CancellationSignal] object for cancelling the fingerprint scanning session
     */
    protected open fun getCancellationSignal(): CancellationSignal {
        // Returns a new signal on each call.
        return CancellationSignal()
    }

    /**
     * Returns a new instance of [PromptInfo.Builder] so a new prompt can be built.
     *
     * @param context The application context.
     * @return A new instance of [PromptInfo.Builder].
     */
    protected open fun getBuilder(context: Context): PromptInfo.Builder {
        // The context parameter is not used; each call returns a new builder, so prompts do not
        // share settings.
        return PromptInfo.Builder()
    }

    /**
     * @return A new instance of BiometricPrompt to configure and display a new prompt.
     */
    protected open fun createBioPrompt(
        activity: FragmentActivity,
        executor: ExecutorService,
        cb: AuthenticationCallback
    ) = BiometricPrompt(activity, executor, cb)

    /**
     * Open so a subclass can supply its own instance; the default creates a new one on each read.
     */
    open val resourceUtils: ResourceUtils
        get() = ResourceUtils()

    open fun log(msg: String) {
        // All messages from this class share one tag prefix, which makes them easy to filter in
        // the log.
        WFDLog.i("BioAuthenticator:: $msg")
    }
}
