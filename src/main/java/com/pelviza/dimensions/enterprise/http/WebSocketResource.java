/*
 * Describes one WebSocket connection. The constructor resolves the target URI against the stored
 * server URL for a realm, and openWebSocket hands the URI, headers, initial messages and listener
 * to the processor. URI resolution repeats the HTTPResource joining logic and also logs the
 * result.
 */
package com.pelviza.dimensions.enterprise.http;

import com.pelviza.dimensions.enterprise.http.requestprocessor.websocket.IWebSocketRequestProcessor;
import com.pelviza.dimensions.enterprise.logging.WFDLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.WebSocketListener;

public class WebSocketResource {

    private static final String LOG_PREFIX = "WebSocketResource::";

    private String uri;

    private final List<String> messages;

    private final IWebSocketRequestProcessor processor;

    private final WebSocketListener listener;

    public WebSocketResource(String uri,IWebSocketRequestProcessor processor,List<String> initialMessages,WebSocketListener listener,String incomingRealm) throws NoServerException {
        setURI( uri, incomingRealm );
        this.processor = processor;
        // A null message list becomes an empty one, so the processor always receives a list; a
        // non-null list is stored as given, so later changes by the caller show up here.
        this.messages = initialMessages == null?new ArrayList<String>():initialMessages;
        this.listener = listener;
    }

    public void openWebSocket(Map<String,String> headers) {
        processor.process(this.uri,headers,this.messages,this.listener);
    }

    private void setURI( String relativeURI, String incomingRealm ) throws NoServerException {
        String uri = relativeURI;
        if( !uri.toLowerCase().startsWith( "http" ) ){
            String serverURI = getServerURL(incomingRealm);
            if ( serverURI.endsWith( "/" ) && uri.startsWith( "/" ) ) {
                serverURI = serverURI.substring( 0, serverURI.length() - 1 );
            }
            if ( !serverURI.endsWith( "/" ) && !uri.startsWith( "/" ) ) {
                serverURI = serverURI + "/";
            }
            uri = serverURI + uri;
        }
        WFDLog.d(LOG_PREFIX+"Request Uri = "+uri);
        this.uri = uri;
    }

    private String getServerURL(String realm) throws NoServerException {
        String relativeURI = getHttpUtils().getServerUrlFromDatabase( realm );
        int querystringindex = relativeURI.indexOf('?');
        if( querystringindex > 0 ){
            relativeURI = relativeURI.substring(0,querystringindex);
        }
        return relativeURI;
    }

    public String getUri() {
        return uri;
    }

    protected HttpUtils getHttpUtils() {
        return HttpUtils.getInstance();
    }
}
