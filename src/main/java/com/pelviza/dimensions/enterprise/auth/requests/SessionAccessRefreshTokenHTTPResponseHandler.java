/*
 * Parses a token response and stores it. On success the JSON body gives an access token, a
 * lifetime in seconds and a refresh token, which are saved through DBMgr with the OIDC flag and an
 * absolute expiry. If parsing or saving throws, the stored tokens are deleted instead. Failed
 * responses are only logged, and the UI callbacks do nothing.
 */
package com.pelviza.dimensions.enterprise.auth.requests;

import android.content.Context;

import com.pelviza.dimensions.enterprise.data.DBMgr;
import com.pelviza.dimensions.enterprise.data.beans.OAuthTokenBean;
import com.pelviza.dimensions.enterprise.http.IHttpResponseHandler;
import com.pelviza.dimensions.enterprise.logging.WFDLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionAccessRefreshTokenHTTPResponseHandler implements IHttpResponseHandler<String> {
    private static final String LOG_PREFIX = "SessionAccessRefreshTokenHTTPResponseHandler::";

    private static final String ACCESS_TOKEN_FIELD  = "accessToken";
    private static final String EXPIRES_IN_FIELD    = "expiresInSeconds";
    private static final String REFRESH_TOKEN_FIELD = "refreshToken";

    /**
     * Copied into every token bean this handler saves.
     */
    private final boolean oidcFlag;

    public SessionAccessRefreshTokenHTTPResponseHandler(final boolean oidcFlag) {
        this.oidcFlag = oidcFlag;
    }

    @Override
    public void handleSuccessfulResponseInBackground(long requestId, final String response, int responseCode, Context context, String path) {
        WFDLog.d(LOG_PREFIX + "Request was successful: {id:" + requestId + ", code:" + responseCode + ", response:" + WFDLog.mask(response) + "}");

        try {
            final JSONObject jsonObject = new JSONObject(response);

            // expiresInSeconds is read twice: as an int for the relative lifetime, and as a long
            // added to the current time for the absolute expiry. With expiresInSeconds 3600 at
            // current time 1,000,000 s, the bean gets 3600 and 1,003,600.
            final OAuthTokenBean tokenBean = new OAuthTokenBean(jsonObject.getString(ACCESS_TOKEN_FIELD),
                                                                jsonObject.getInt(EXPIRES_IN_FIELD),
                                                                jsonObject.getString(REFRESH_TOKEN_FIELD),
                                                                this.oidcFlag,
                                                                jsonObject.getLong(EXPIRES_IN_FIELD)
                                                                + getCurrentTimeSeconds());
            getDBMgr().setUserOAuthTokens(tokenBean, null, null);

        } catch (final JSONException ex) {
            WFDLog.e(LOG_PREFIX + "Error parsing OAuth token response", ex);
            // delete the tokens if we failed to parse them
            getDBMgr().deleteUserOAuthTokens(null, null);
        } catch (final Exception e) {
            // Any other exception, including one thrown while saving, also clears the stored
            // tokens.
            WFDLog.e(LOG_PREFIX + "Error parsing and saving OAuth tokens", e);
            getDBMgr().deleteUserOAuthTokens(null, null);
        }
    }

    @Override
    public void handleSuccessfulResponseInUI(long requestId, final String response, int responseCode, final Context context, String path) {
    }

    @Override
    public void handleFailedResponseInBackground(long requestId, final String response, int responseCode, Context context, String path) {
        // A failed request leaves the stored tokens untouched.
        WFDLog.e(LOG_PREFIX + "Request failed: {id:" + requestId + ", code:" + responseCode + ", response:" + response + "}");
    }

    @Override
    public void handleFailedResponseInUI(long requestId, final String response, int responseCode, final Context context, String path) {
    }

    /**
     * Overridable so the database singleton can be replaced; every store and delete goes through
     * it.
     */
    protected DBMgr getDBMgr() {
        return DBMgr.getInstance();
    }

    /**
     * Whole seconds since the epoch, truncated by integer division; for example 1,000,999 ms gives
     * 1,000.
     */
    protected long getCurrentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
