/*
 * Contract for starting a request: the implementations here take the caller's context, an ID and a
 * handler, echo them back through its callbacks, and also receive the method, headers and body.
 */
package com.pelviza.dimensions.enterprise.http.requestprocessor.http;

import android.content.Context;

import com.pelviza.dimensions.enterprise.http.HTTPResource;
import com.pelviza.dimensions.enterprise.http.IHttpResponseHandler;

import java.util.Map;

import okhttp3.RequestBody;

public interface IHttpRequestProcessor<T> {

    void process(Context context, long requestId, IHttpResponseHandler<T> responseHandler,
                 String requestURI, HTTPResource.Method method, Map<String, String> headers, RequestBody body);

}
