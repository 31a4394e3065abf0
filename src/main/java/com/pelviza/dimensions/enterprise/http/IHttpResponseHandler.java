/*
 * Callback contract for HTTP results, with four callbacks named for success or failure, each in a
 * background and a UI variant; every call carries the request id, typed data, status code, context
 * and method name.
 */
package com.pelviza.dimensions.enterprise.http;

import android.content.Context;

public interface IHttpResponseHandler<T> {

    void handleSuccessfulResponseInBackground(long requestID, T data, int statusCode, Context c, String requestMethod);

    void handleSuccessfulResponseInUI(long requestID, T data, int statusCode, Context c, String requestMethod);

    void handleFailedResponseInBackground(long requestID, T data, int statusCode, Context c, String requestMethod);

    void handleFailedResponseInUI(long requestID, T data, int statusCode, Context c, String requestMethod);
}
