/*
 * No-op post-action, for callers that need nothing after authentication.
 */
package com.pelviza.dimensions.enterprise.auth;

public class NullPostOAuthActionHandler implements IPostOAuthActionHandler {

    @Override
    public void handlePostAction() {

    }
}
