/*
 * Opens an OkHttp web socket on a worker thread and sends a list of initial messages through it.
 * process stores the URI, headers, messages and listener in instance fields and hands this object
 * to the inherited executor. run later reads those same fields, so each run uses whatever the most
 * recent process call stored. Replies reach the listener given to OkHttp, not this class.
 */
package com.pelviza.dimensions.enterprise.http.requestprocessor.websocket;

import android.os.Looper;

import com.pelviza.dimensions.enterprise.http.cookie.CookieStore;
import com.pelviza.dimensions.enterprise.http.requestprocessor.AbstractRequestProcessor;
import com.pelviza.dimensions.enterprise.logging.WFDLog;
import com.pelviza.dimensions.enterprise.util.SecureHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WebSocketRequestProcessor extends AbstractRequestProcessor implements IWebSocketRequestProcessor {
    private static final String LOG_PREFIX = "WebSocketRequestProcessor::";

    private WebSocketListener listener;
    private List<String> messages;

    public WebSocketRequestProcessor(OkHttpClient httpClient,
                                          CookieStore cookieStore,
                                          SecureHeader secureHeader) {
        super(httpClient, cookieStore, secureHeader);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(String uri, Map<String, String> headers, List<String> messages,
                        WebSocketListener listener) {

        this.uri = uri;
        // Null headers or messages become empty collections, so run can iterate without null
        // checks. With no messages the socket is opened and nothing is sent.
        this.headers = (headers == null) ? new HashMap<>() : headers;
        this.messages = (messages == null) ? new ArrayList<>() : messages;
        this.listener = listener;

        String logPrefix = LOG_PREFIX + Thread.currentThread().getName() + "::";

        WFDLog.d(logPrefix + "About to execute request for: " + uri);

        // process returns at once; connecting and sending happen later in run on an executor
        // thread.
        executor.execute(this);
    }

    /**
     * Executes the request: opens the web socket and sends the initial messages.
     * Runs when submitted to the executor.
     */
    @Override
    public void run() {
        String logPrefix = LOG_PREFIX + Thread.currentThread().getName() + "::";

        // Running on the Android main thread is only logged; the request still goes ahead.
        if (getMainThread() == Thread.currentThread()) {
            WFDLog.e(logPrefix + "Currently executing on main (UI) thread");
        }

        WFDLog.d(logPrefix + "Executing request for: " + uri);

        // Any failure while building or opening the request is only logged here, such as a URI
        // that builder.url rejects; this method does not pass it to the listener.
        try {
            Request.Builder builder = new Request.Builder();

            // urlObject is used only by addHeadersToRequest, while the request URL is set from the
            // raw string below. HttpUrl.parse returns null for a URI it cannot parse.
            HttpUrl urlObject = HttpUrl.parse(uri);

            addHeadersToRequest(builder, false, urlObject);

            builder.url(uri);

            // newWebSocket returns before the handshake finishes and OkHttp queues sends, so the
            // messages can be sent straight away and go out in list order.
            WebSocket socket = openWebSocket(builder.build(), listener);

            for(String msg : messages) {
                socket.send(msg);
            }
        }
        catch(Exception e) {
            // We'll just log out this error instead of doing anything with it
            WFDLog.e(logPrefix + "Error processing request for URI: " + uri, e);
        }
    }

    /**
     * Opens a web socket for the given request using the HTTP client.
     */
    protected WebSocket openWebSocket(Request request, WebSocketListener listener) {
        // Overridable, so a subclass can return its own WebSocket instead of the HTTP client's.
        return getHttpClient().newWebSocket(request, listener);
    }

    /**
     * Returns the main thread of the UI
     * @return {@link Thread} the main thread
     */
    protected Thread getMainThread() {
        return Looper.getMainLooper().getThread();
    }
}
