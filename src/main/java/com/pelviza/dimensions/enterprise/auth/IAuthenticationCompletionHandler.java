/*
 * Callback pair through which an authentication result is reported.
 */
package com.pelviza.dimensions.enterprise.auth;

public interface IAuthenticationCompletionHandler {

    void handleSuccessfulAuth(final IPostOAuthActionHandler postOAuthActionHandler);

    void handleFailedAuth();
}
