package com.pelviza.dimensions.enterprise.auth

import com.pelviza.dimensions.enterprise.logging.WFDLog
import com.pelviza.dimensions.enterprise.session.SessionFactory

/**
 * This class handles the authentication side of OIDC.  It simply passes through the auth params to the
 * session's authentication manager.
 */
open class OIDCMgr {

    /**
     * Handle the OIDC authentication for the desired server
     *
     * @param oidcParams The OIDC auth params to use on the request to the server for auth
     */
    open fun handleOIDCAuth(
        oidcParams: String?,
        sessionFactory: SessionFactory,
        completionHandler: IAuthenticationCompletionHandler?
    ) {
        WFDLog.i(LOG_PREFIX + "Attempting to authenticate using OIDC for the desired server")
        // oidcParams and completionHandler pass through unchanged, nulls included; any null
        // handling is left to the session's authentication manager.
        sessionFactory.authenticationMgr.authenticateOIDC(oidcParams, completionHandler)
    }


    companion object {
        private const val LOG_PREFIX = "OIDCMgr::"
    }

}
