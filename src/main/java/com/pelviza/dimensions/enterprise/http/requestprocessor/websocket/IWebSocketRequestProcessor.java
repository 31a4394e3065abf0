package com.pelviza.dimensions.enterprise.http.requestprocessor.websocket;

import java.util.List;
import java.util.Map;

import okhttp3.WebSocketListener;

public interface IWebSocketRequestProcessor {
    /**
     * Processes the {@link WebSocket} request to be run async and write the results to the provided
     * {@link WebSocketListener}.
     * @param uri The URI to connect to
     * @param headers A {@link Map} of headers to send with the request
     * @param messages A {@link List} of message initially to send after connecting to the websocket.
     * @param listener The {@link WebSocketListener} to call responses when they come back
     */
    void process(String uri, Map<String, String> headers, List<String> messages, WebSocketListener listener);
}
