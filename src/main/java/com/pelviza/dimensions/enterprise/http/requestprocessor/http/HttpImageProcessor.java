/*
 * Runs one HTTP request per process call on a background single-thread executor and hands the raw
 * response body stream to a response handler, first on the worker thread and then on the main
 * thread. process stores the call's inputs in fields, and run builds and sends the request, which
 * sets success, respCode, responseBody and requestURI. respondInUI is posted to the main looper
 * and reads those same fields. Because every stage shares these fields, each stage sees whatever
 * the most recent process call and send left there.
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
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpImageProcessor extends AbstractRequestProcessor implements IHttpRequestProcessor<InputStream> {
    private static final String LOG_PREFIX="HttpImageProcessor::";

    private Context context;
    private long requestID;
    private IHttpResponseHandler<InputStream> responseHandler;
    /**
     * Set only by sendRequest, to the response's scheme, host and port; process stores the full
     * request address in uri instead.
     */
    String requestURI;
    private HTTPResource.Method method;
    private RequestBody body;
    boolean success;
    int respCode;
    InputStream responseBody;

    public HttpImageProcessor(OkHttpClient httpClient, CookieStore cookieStore, SecureHeader secureHeader) {
        super(httpClient, cookieStore, secureHeader);
    }

    @Override
    public void process(Context context, long requestID, IHttpResponseHandler<InputStream> responseHandler, String requestURI,
                        HTTPResource.Method method, Map<String, String> headers, RequestBody body){
        this.context=context;
        this.requestID=requestID;
        this.responseHandler=responseHandler;
        this.uri=requestURI;
        this.method=method;
        // A null map is replaced with an empty one because addHeadersToRequest reads and writes
        // it; a supplied map is used as is, so it gains the XSRF header and loses any User-Agent
        // entry.
        this.headers= headers==null?new HashMap<>():headers;
        this.body=body;

        String threadName=Thread.currentThread().getName();
        final String logCtx=LOG_PREFIX+threadName+"::"; // Log context
        WFDLog.d(logCtx+"About to execute request for: "+requestURI);

        // Only queues this instance as a Runnable; the request runs later on the executor's single
        // worker thread, so process returns before any handler call.
        executor.execute(this);
    }

    @Override
    public void run() {
        String threadName=Thread.currentThread().getName();
        final String logCtx=LOG_PREFIX+threadName+"::"; // Log context
        if(getMainThread()==Thread.currentThread()){
            WFDLog.e(logCtx+"Currently executing on main (UI) thread");
        }

        WFDLog.d(logCtx+"Executing request for: "+uri);

        responseBody=null;

        try {
            // If method matches none of the four branches the builder stays null,
            // addHeadersToRequest then throws, and the catch path reports a failure.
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
            sendRequest(requestBuilder.build());

            if(success){
                responseHandler.handleSuccessfulResponseInBackground(requestID,responseBody,respCode,context,requestURI);
            }else {
                responseHandler.handleFailedResponseInBackground(requestID,responseBody,respCode,context,requestURI);
            }

        }catch (Exception e){
            // On any exception the handler gets a null body and whatever respCode the last
            // completed send left, which is zero if none ran on this instance.
            responseBody=null;
            success=false;
            WFDLog.e(logCtx+"Error processing request for URI: "+uri,e);

            responseHandler.handleFailedResponseInBackground(requestID,responseBody,respCode,context,requestURI);
        }

        // Reached from both the try and catch paths, so a UI callback is posted after the
        // background one.
        handleResponseInUI(); //Pass response to UI thread
    }

    protected void handleResponseInUI(){
        mainHandler.post(this::respondInUI);
    }

    protected void respondInUI(){
        if(success){
            responseHandler.handleSuccessfulResponseInUI(requestID,responseBody,respCode,context,requestURI);
        }else{
            responseHandler.handleFailedResponseInUI(requestID,responseBody,respCode,context,requestURI);
        }
    }

    protected void sendRequest(Request request) throws IOException{

        Call call = getHttpClient().newCall(request);
        Response response=call.execute();

        ResponseBody body=response.body();
        // The stream is not read here; the same InputStream object goes to the background handler
        // and then to the UI handler.
        responseBody=body!=null?body.byteStream():null;
        respCode=response.code();
        success=response.isSuccessful();

        HttpUrl  responseURL=response.request().url();
        //remove possible path info
        HttpUrl.Builder b=new HttpUrl.Builder();
        b.scheme(responseURL.scheme()).host(responseURL.host()).port(responseURL.port());
        HttpUrl newURL=b.build();
        requestURI=newURL.toString();
    }

    //Returns the application's main (UI) thread
    protected Thread getMainThread(){
        return Looper.getMainLooper().getThread();
    }

}
