package com.pelviza.dimensions.enterprise.deviceauthentication

import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt.PromptInfo
import androidx.fragment.app.FragmentActivity
import com.pelviza.dimensions.enterprise.deviceauthentication.IDeviceAuthentication.IAuthActionListener

/**
 * An implementation of [IDeviceAuthentication.IAuthenticator] that is responsible for handling
 * biometric applications using the modern fingerprint APIs. This implementation will automatically
 * fall back to supporting PIN/Password sign in.
 */
open class BiometricAuthenticatorWithFallback(
    activity: FragmentActivity,
    authListener: IAuthActionListener
) : BiometricAuthenticator(activity, authListener) {

    /**
     * Adds the device PIN, pattern or password to biometrics, for both the prompt and
     * canAuthenticate.
     */
    override val allowedAuthenticators: Int = BIOMETRIC_STRONG or BIOMETRIC_WEAK or DEVICE_CREDENTIAL

    /**
     * No negative button text here, because the library rejects one when DEVICE_CREDENTIAL is
     * allowed.
     */
    override fun configureCancel(builder: PromptInfo.Builder): PromptInfo.Builder {
       return with(builder) {
            setAllowedAuthenticators(allowedAuthenticators)
            setConfirmationRequired(false)
        }
    }

    override fun canAuthenticate() = biometricManager.canAuthenticate(allowedAuthenticators)
}
