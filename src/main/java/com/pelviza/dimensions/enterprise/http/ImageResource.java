/*
 * Resource that downloads an image and returns the response as an InputStream. The constructor
 * resolves the URI with no realm, so a relative path is joined to the full-session server URL, and
 * get sends a GET through the processor.
 */
package com.pelviza.dimensions.enterprise.http;

import android.content.Context;

import com.pelviza.dimensions.enterprise.http.requestprocessor.http.IHttpRequestProcessor;

import java.io.InputStream;
import java.util.Map;

import okhttp3.RequestBody;

public class ImageResource extends HTTPResource<InputStream> {

    public ImageResource(Context c, String relativeURI, IHttpRequestProcessor<InputStream> processor) throws NoServerException {
        this.context = c;
        setURI( relativeURI, null ); // No realm for ImageResource, its always going to be Fullsession
        this.processor = processor;
    }

    public long get(IHttpResponseHandler<InputStream> handler, Map<String,String> headers ) {
        doProcess(Method.GET, handler, headers, null);
        return this.requestID;
    }

    @Override
    void doProcess(Method method, IHttpResponseHandler<InputStream> handler, Map<String, String> headers, RequestBody rb) {
        // Post-increment passes the current counter value as the request id and then advances the
        // counter, so successive requests on one instance get ids 0, 1, 2.
        long id = this.requestID++;
        processor.process(this.context, id, handler, this.uri, method, headers, rb);
    }
}
