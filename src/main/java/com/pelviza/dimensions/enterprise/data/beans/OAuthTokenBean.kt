/*
 * Holds OAuth tokens with their expiry and works out at construction whether both tokens are
 * present and whether the access token has expired; the default expiration of 0 counts as expired.
 */
package com.pelviza.dimensions.enterprise.data.beans

data class OAuthTokenBean @JvmOverloads constructor(
    val accessToken: String? = null,
    val expiresInSeconds: Int = 0,
    val refreshToken: String? = "",
    val oidcFlag: Boolean = false,
    val expirationDateInSeconds: Long = 0L)
{
    /**
     * Empty strings count as missing.
     */
    val hasOAuthTokens: Boolean =
        accessToken != null && accessToken.length > 0 && refreshToken != null && refreshToken.length > 0

    // Evaluated once, when the bean is created
    val accessTokenExpired: Boolean =
        System.currentTimeMillis() > expirationDateInSeconds * 1000
}
