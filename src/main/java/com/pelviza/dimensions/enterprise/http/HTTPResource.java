/*
 * Base for typed HTTP resources. A subclass sets the context and processor and resolves its URI
 * with setURI, and each request method then calls doProcess, which hands the method, headers and
 * body to the processor. A relative URI is joined to a server URL looked up through HttpUtils,
 * with any query string cut off first.
 */
package com.pelviza.dimensions.enterprise.http;

import android.content.Context;

import com.pelviza.dimensions.enterprise.http.requestprocessor.http.IHttpRequestProcessor;

import java.util.Map;

import okhttp3.RequestBody;

public abstract class HTTPResource<T> {
    String uri;
    long requestID;
    Context context;
    IHttpRequestProcessor<T> processor;

    // HTTP Methods
    public enum Method {
        GET, POST, PUT, DELETE;
    }

    static final String JSON_MEDIA_TYPE = "application/json; charset=utf-8";

    protected void setURI(String uri, String incomingRealm) throws NoServerException {
        // Any URI starting with http, in any letter case, counts as absolute and is kept
        // unchanged, which also covers https.
        if( !uri.toLowerCase().startsWith( "http" ) ){
            String serverURI = getServerURL( incomingRealm );
            if ( serverURI.endsWith( "/" ) && uri.startsWith( "/" ) ) {
                serverURI = serverURI.substring( 0, serverURI.length() - 1 );
            }

            if ( !serverURI.endsWith( "/" ) && !uri.startsWith( "/" ) ) {
                serverURI = serverURI + "/";
            }

            uri = serverURI + uri;
        }
        this.uri = uri;
    }

    protected String getServerURL( String realm ) throws NoServerException {
        String relativeURI = getHttpUtils().getServerUrlFromDatabase( realm );
        int querystringIndex = relativeURI.indexOf( '?' );
        if( querystringIndex > 0 ){
            relativeURI = relativeURI.substring( 0, querystringIndex );
        }
        return relativeURI;
    }

    public String getUri() {
        return uri;
    }

    protected HttpUtils getHttpUtils() {
        return HttpUtils.getInstance();
    }

    abstract void doProcess(Method method, IHttpResponseHandler<T> handler, Map<String, String> headers, RequestBody rb);
}
