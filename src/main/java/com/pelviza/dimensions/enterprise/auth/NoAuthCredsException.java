/*
 * Checked exception for missing OAuth credentials or OIDC information; the two constants hold its
 * standard messages.
 */
package com.pelviza.dimensions.enterprise.auth;

public class NoAuthCredsException extends Exception {

    public static final String MISSING_AUTH_CREDS = "Some or all OAuth credentials are missing.";
    public static final String MISSING_OIDC_INFO  = "Some or all information for OIDC authentication are missing.";

    public NoAuthCredsException(String str) {
        super(str);
    }

    public NoAuthCredsException(String str, Throwable cause) {
        super(str, cause);
    }
}
