/*
 * Pairs a user's OAuth credentials and tokens, each defaulting to an empty bean.
 */
package com.pelviza.dimensions.enterprise.data.beans

data class OAuthBean @JvmOverloads constructor(
    val credentials: OAuthCredentialBean = OAuthCredentialBean(),
    val tokens: OAuthTokenBean = OAuthTokenBean()
)
