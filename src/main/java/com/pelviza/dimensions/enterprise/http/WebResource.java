/*
 * HTTP resource with String responses for one server URI, which is resolved at construction time
 * with an optional realm. Each verb method builds the matching OkHttp body (JSON for postJSON and
 * putJSON, a URL-encoded form for postForm, none for get and delete) and then goes through
 * doProcess. doProcess takes a request id from the instance counter and passes everything to the
 * processor.
 */
package com.pelviza.dimensions.enterprise.http;

import android.content.Context;

import com.pelviza.dimensions.enterprise.http.requestprocessor.http.IHttpRequestProcessor;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class WebResource extends HTTPResource<String> {

    public WebResource(Context c, String relativeURI, IHttpRequestProcessor<String> processor, String realm) throws NoServerException {
        this.context = c;
        setURI( relativeURI, realm );
        this.processor = processor;
    }

    public long get( IHttpResponseHandler<String> handler, Map<String,String> headers ) {
        doProcess(Method.GET, handler, headers, null);
        return this.requestID;
    }

    public long postJSON(IHttpResponseHandler<String> handler, Map<String,String> headers, String jsonString) {
        // The media type is parsed on each call and carries the utf-8 charset, which
        // RequestBody.create uses to encode jsonString.
        MediaType JSON = MediaType.parse(JSON_MEDIA_TYPE);
        RequestBody rb = RequestBody.create(jsonString, JSON);

        doProcess(Method.POST, handler, headers, rb);
        return this.requestID;
    }

    public long postForm(IHttpResponseHandler<String> handler, Map<String,String> headers, Map<String, String> formParams) {
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        // Fields are added in the map's iteration order, so the order of form fields follows
        // whichever Map implementation is passed in; an empty map produces an empty form body.
        for (Map.Entry<String, String> param : formParams.entrySet()) {
            formBodyBuilder.add(param.getKey(), param.getValue());
        }
        RequestBody formBody = formBodyBuilder.build();

        doProcess(Method.POST, handler, headers, formBody);
        return this.requestID;
    }

    public long putJSON(IHttpResponseHandler<String> handler, Map<String,String> headers, String jsonString) {
        MediaType JSON = MediaType.parse(JSON_MEDIA_TYPE);
        RequestBody rb = RequestBody.create(jsonString, JSON);

        doProcess(Method.PUT, handler, headers, rb);
        return this.requestID;
    }

    public long delete( IHttpResponseHandler<String> handler, Map<String,String> headers ) {
        doProcess(Method.DELETE, handler, headers, null);
        return this.requestID;
    }

    @Override
    void doProcess(Method m, IHttpResponseHandler<String> handler, Map<String,String> headers, RequestBody rb){
        // Uses the same id scheme as ImageResource: the processor gets the current counter value
        // and the counter then advances by one.
        long id = this.requestID++;
        processor.process(this.context, id, handler, this.uri, m, headers, rb);
    }
}
