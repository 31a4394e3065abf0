/*
 * Single step run after a successful OAuth authentication.
 */
package com.pelviza.dimensions.enterprise.auth;

public interface IPostOAuthActionHandler {
    public void handlePostAction();
}
