package com.pelviza.dimensions.enterprise.data.beans

/**
 A data class to hold OAuth credential information: clientId, clientSecret, and appKey.
 */
data class OAuthCredentialBean @JvmOverloads constructor(val clientId: String? = null, val clientSecret: String= "", val appKey: String = "") {
  /**
   * Determine if the app will use OAuth to obtain and store refresh and access tokens.
   *
   * @return true if OAuth is allowed and false otherwise.
   */
  val isOAuthAllowed: Boolean =
    clientId != null && clientId.length > 0 && clientSecret.length > 0 && appKey.length > 0
}
