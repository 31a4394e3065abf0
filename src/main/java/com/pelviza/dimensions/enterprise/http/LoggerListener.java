/*
 * WebSocket listener that only logs events and closes the socket at the first sign of activity.
 * Any text or binary message, or a close request from the peer, triggers a normal close, and a
 * failure triggers a close with the failure status. It keeps no state and sends nothing.
 */
package com.pelviza.dimensions.enterprise.http;

import com.pelviza.dimensions.enterprise.logging.WFDLog;

import javax.annotation.Nullable;

import okhttp3.Response;
import okhttp3.WebSocket;

import okio.ByteString;

public class LoggerListener extends BaseWFDListener{

    private static final String LOG_PREFIX = "LoggerListener::";

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        WFDLog.i(LOG_PREFIX + "Open socket. "+response.message());
    }

    @Override
    public void onMessage(WebSocket webSocket, String message) {
        WFDLog.i(LOG_PREFIX + "MESSAGE: " + message);
        // Closes right after logging the first message, so this listener fits a single
        // request-and-reply exchange.
        webSocket.close(NORMAL_CLOSURE_STATUS, null);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        WFDLog.i(LOG_PREFIX + "MESSAGE: " + bytes.hex());
        webSocket.close(NORMAL_CLOSURE_STATUS, null);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        WFDLog.i(LOG_PREFIX + "CLOSING: " + code + " " + reason);
        // Answers the peer's close request with code 1000 to finish the closing handshake, after
        // which OkHttp calls onClosed.
        webSocket.close(NORMAL_CLOSURE_STATUS, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        WFDLog.i(LOG_PREFIX + "CLOSED: " + code + " " + reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
        WFDLog.e(LOG_PREFIX + "Web socket failure", t);
        if (response != null) {
            // Reading the body can throw, so the exception is caught here and logged, which still
            // lets the socket be closed below.
            try {
                WFDLog.e(LOG_PREFIX +"Response code: " + response.code()+", response message: " + response.message()+", response body: " + response.body().string());
            } catch (Exception ex) {
                WFDLog.e(LOG_PREFIX + "Exception reading response" ,ex);
            }
        }
        webSocket.close(FAILURE_CLOSURE_STATUS, null);
    }
}
