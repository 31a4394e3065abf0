/*
 * Declares the shared terms for local device authentication: result and method enums, two string
 * keys, an authenticator contract for checking device support and showing a challenge, and an
 * outcome listener.
 */
package com.pelviza.dimensions.enterprise.deviceauthentication;

public interface IDeviceAuthentication {

    public enum AuthErrorType {
        AUTH_SUCCEEDED,
        AUTH_GENERIC_ERROR,
        AUTH_NOT_CONFIGURED,
        AUTH_CANCELLED
    };
    public enum AuthenticationType {
        NONE,
        BIO,
        ANY
    };

    public final static String localAuthenticationType = "LocalAuthenticationType";
    public final static String localAuthFailureType = "LocalAuthFailureType";

    interface IAuthenticator
    {
        boolean isEnabledOnDevice();
        boolean isSupportedOnDevice();
        void displayChallenge( String challenge );
    };

    /**
     * Each outcome has its own callback, and only the generic-error callback carries a message.
     */
    interface IAuthActionListener {
        void onAuthenticationSuccess();
        void onAuthenticationFailure();
        void onAuthCancel();
        void onAuthNotConfigured();
        void onAuthGenericError(String errString);
    };


}
