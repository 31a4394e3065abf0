/*
 * OkHttp interceptor that logs each request and its response at debug level, with the round-trip
 * time, and passes both on unchanged. Headers are logged from a copy with Authorization, Cookie
 * and Set-Cookie removed, while the request and response themselves keep those headers.
 */
package com.pelviza.dimensions.enterprise.http;

import com.pelviza.dimensions.enterprise.logging.WFDLog;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoggingInterceptor implements Interceptor {

    private static final String LOG_PREFIX = "LoggingInterceptor::";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        String requestMethod = request.method();
        String header = redact(request.headers()).toString();
        // The timing spans chain.proceed, so it includes the network call and any later
        // interceptors; dividing the nanoTime difference by 1e6 gives milliseconds, so 2500000 ns
        // logs as 2.5ms.
        long t1 = System.nanoTime();
        // The count shown is taken from the unredacted headers, so it can be larger than the
        // number of headers listed.
        WFDLog.d( LOG_PREFIX + "Sending request " + requestMethod + " " + request.url() + " on " + chain.connection()
                + "\nHeaders (" + request.headers().size() + "):\n" + header );

        Response response = chain.proceed(request);

        String respProtocol = response.protocol().toString();
        int respCode = response.code();
        String respMessage = response.message();
        long t2 = System.nanoTime();
        WFDLog.d( LOG_PREFIX + "Received response for " + response.request().url() + " in " + (t2 - t1) / 1e6d
                + "ms\n" + respProtocol + " " + respCode + " " + respMessage + "\nHeaders:\n"
                + redact(response.headers()) );

        return response;
    }

    // Keeps credentials and session cookies out of the log
    private static Headers redact(Headers headers) {
        return headers.newBuilder().removeAll("Authorization").removeAll("Cookie").removeAll("Set-Cookie").build();
    }
}
