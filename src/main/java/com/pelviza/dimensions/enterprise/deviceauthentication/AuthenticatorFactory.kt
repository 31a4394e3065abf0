package com.pelviza.dimensions.enterprise.deviceauthentication

import androidx.fragment.app.FragmentActivity
import com.pelviza.dimensions.enterprise.deviceauthentication.IDeviceAuthentication.AuthenticationType
import com.pelviza.dimensions.enterprise.deviceauthentication.IDeviceAuthentication.IAuthActionListener
import com.pelviza.dimensions.enterprise.deviceauthentication.IDeviceAuthentication.IAuthenticator

/**
 * The authenticator factory is responsible for instantiating the appropriate implementation of
 * authenticators to handle the specific requested type of authentication.
 */
open class AuthenticatorFactory {
    /**
     * This call is responsible for instantiating a new authenticator.
     *
     * @param parentActivity The parent activity that will trigger and own the fragment.
     * @param authListener The listener that will receive updates regarding any succeeded/failed
     * authentication attempts.
     * @param type The authentication type for which this authenticator will attempt to authenticate
     * with.
     * @return An [IAuthenticator] implementation that will support the specific authentication type.
     */
    fun getAuthenticator(
        parentActivity: FragmentActivity,
        authListener: IAuthActionListener,
        type: AuthenticationType
    ): IAuthenticator? {
        // Stays null for NONE, so callers must check for null before calling displayChallenge.
        var authenticator: IAuthenticator? = null
        when (type) {
            // ANY also lets the user pass with the device PIN, pattern or password. BIO accepts
            // biometrics only.
            AuthenticationType.ANY -> authenticator =
                BiometricAuthenticatorWithFallback(parentActivity, authListener)
            AuthenticationType.BIO -> authenticator =
                BiometricAuthenticator(parentActivity, authListener)
            // NONE needs no challenge, so no authenticator is created.
            AuthenticationType.NONE -> {
            }
        }
        return authenticator
    }
}
