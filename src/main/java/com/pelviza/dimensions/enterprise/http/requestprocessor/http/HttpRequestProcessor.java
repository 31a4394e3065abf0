/*
 * Sends one HTTP request per process call on a background single-thread executor, reads the whole
 * response body into a String, and reports the outcome to a response handler on the worker thread
 * and then on the main thread. process stores the inputs in fields. run builds the request and
 * calls sendRequest, which fills success, respCode, responseBody and requestURI and passes the
 * headers to checkHeaders. run then calls requestPostProcessing before choosing the handler
 * callbacks. The two empty hooks let subclasses inspect headers and resend; each resend reruns
 * checkHeaders and replaces the stored results.
 */
package com.pelviza.dimensions.enterprise.http.requestprocessor.http;

import android.content.Context;
import android.os.Looper;

import com.pelviza.dimensions.enterprise.http.HTTPResource;
import com.pelviza.dimensions.enterprise.http.IHttpResponseHandler;
import com.pelviza.dimensions.enterprise.http.cookie.CookieStore;
import com.pelviza.dimensions.enterprise.http.requestprocessor.AbstractRequestProcessor;
import com.pelviza.dimensions.enterprise.logging.WFDLog;
import com.pelviza.dimensions.enterprise.util.SecureHeader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

// Asynchronous HTTP request processor. In other words, doesn't block and allows code to continue executing (unlike regular/synchronous requests methods).
public class HttpRequestProcessor extends AbstractRequestProcessor implements IHttpRequestProcessor<String> {
    protected String logPrefix;

    protected Context context;
    protected long requestID;
    protected IHttpResponseHandler<String> responseHandler;
    protected RequestBody body;
    protected HTTPResource.Method method;
    protected boolean success;
    protected int respCode;
    protected String requestURI;
    protected String responseBody;

    public HttpRequestProcessor(OkHttpClient httpClient, CookieStore cookieStore, SecureHeader secureHeader) {
        super(httpClient, cookieStore, secureHeader);
        // Set in the constructor rather than as a constant so subclasses can replace it and their
        // log lines carry their own prefix.
        logPrefix = "HttpRequestProcessor::";
    }

    @Override
    public void process(Context context, long requestID, IHttpResponseHandler<String> responseHandler,
                        String requestURI, HTTPResource.Method method, @Nullable Map<String, String> headers, @Nullable RequestBody body) {
        this.context=context;
        this.requestID=requestID;
        this.responseHandler=responseHandler;
        this.uri=requestURI;
        this.method=method;
        // A null map becomes an empty one because addHeadersToRequest reads and writes it; a
        // caller's map is changed in place, gaining the XSRF header and losing User-Agent.
        this.headers= headers==null?new HashMap<>():headers;
        this.body=body;

        // Queue task for asynchronous execution
        String threadName=Thread.currentThread().getName();
        final String logCtx=logPrefix+threadName+"::"; // Log context
        WFDLog.d(logCtx+"About to execute request for: "+requestURI);

        executor.execute(this); //Queue the task, so that it can be executed asynchronously.
    }

    @Override
    public void run() {
        String threadName = Thread.currentThread().getName();
        final String logCtx = logPrefix+threadName+"::"; // Log context
        if (getMainThread() == Thread.currentThread()) {
            // Current thread is the UI thread; executing the request here would block the UI thread.
            WFDLog.e(logCtx+"Currently executing on main (UI) thread");
        }

        WFDLog.d(logCtx+"Executing request for: " + uri);

        responseBody = null;

        try {
            // If method matches none of the four branches the builder stays null, so
            // addHeadersToRequest throws and the catch path reports failure.
            Request.Builder requestBuilder = null;
            if (method.equals(HTTPResource.Method.GET)) {
                requestBuilder = new Request.Builder().url(uri);

            } else if (method.equals(HTTPResource.Method.POST)) {
                requestBuilder = new Request.Builder().url(uri).
                        post(body);
            } else if (method.equals(HTTPResource.Method.PUT)) {
                requestBuilder = new Request.Builder().url(uri).
                        put(body);
            } else if (method.equals(HTTPResource.Method.DELETE)) {
                requestBuilder = new Request.Builder().url(uri).
                        delete();
            }

            //Add all headers to request builder
            addHeadersToRequest(requestBuilder, true, null);

            //Send request to server and get a response
            Request request=requestBuilder.build();
            sendRequest(request);

            // Runs before the success test, so a resend made inside it decides which handler
            // callback is used.
            requestPostProcessing(request);

            if(success){
                responseHandler.handleSuccessfulResponseInBackground(requestID,responseBody,respCode,context,requestURI);
            }else {
                responseHandler.handleFailedResponseInBackground(requestID,responseBody,respCode,context,requestURI);
            }

        }catch (Exception e){
            // The handler is told of failure with a null body and the respCode from the last
            // completed send, or zero if none ran on this instance.
            responseBody=null;
            success=false;
            WFDLog.e(logCtx+"Error processing request for URI: "+uri,e);

            responseHandler.handleFailedResponseInBackground(requestID,responseBody,respCode,context,requestURI);
        }

        // Reached from both the try and catch paths, so a UI callback is posted after the
        // background one.
        handleResponseInUI();
    }

    protected void handleResponseInUI(){
        // Handler.post queues respondInUI on the main looper, so it runs after run returns and
        // reads the fields as they are at that moment.
        mainHandler.post(this::respondInUI);
    }

    protected void respondInUI(){
        if(success){
            responseHandler.handleSuccessfulResponseInUI(requestID,responseBody,respCode,context,requestURI);
        }else{
            responseHandler.handleFailedResponseInUI(requestID,responseBody,respCode,context,requestURI);
        }
    }

    protected void sendRequest(Request request) throws IOException {

        Call call = getHttpClient().newCall(request);
        Response response=call.execute();

        // string() reads the whole body into memory and closes it, so handlers get text rather
        // than an open stream.
        responseBody=response.body().string();
        respCode=response.code();
        success=response.isSuccessful();

        HttpUrl  responseURL=response.request().url();
        //remove possible path info
        HttpUrl.Builder b=new HttpUrl.Builder();
        b.scheme(responseURL.scheme()).host(responseURL.host()).port(responseURL.port());
        HttpUrl newURL=b.build();
        requestURI=newURL.toString();

        // Called last, after the result fields are set, so an override sees the headers of the
        // same response those fields describe.
        checkHeaders(response.headers());
    }

    //Returns the application's main (UI) thread
    protected Thread getMainThread(){
        return Looper.getMainLooper().getThread();
    }

    /**
     * Receives the headers of every response sendRequest gets, including resends made from
     * requestPostProcessing.
     */
    protected void checkHeaders(Headers respHeaders){
        //Empty plug, to be implemented in extensions if needed
    }

    //Runs after the response has been received, before it is passed to the response handler.
    protected void requestPostProcessing(Request request) throws IOException{
        //Empty plug, to be implemented in extensions if needed
    }
}
