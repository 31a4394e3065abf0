/*
 * Builds every web, image and web-socket resource for both session kinds. Subclasses supply only a
 * secure-header store, a cookie store and an HTTP client, and each resource is wired to that one
 * client and cookie store. Each resource also gets its own SecureHeader, built by
 * createSecureHeader from the subclass's header store and cookies.
 */
package com.pelviza.dimensions.enterprise.session

import android.content.Context

import com.pelviza.dimensions.enterprise.data.secureheader.SecureHeaderDataStore
import com.pelviza.dimensions.enterprise.http.HttpRetryPolicy
import com.pelviza.dimensions.enterprise.http.ImageResource
import com.pelviza.dimensions.enterprise.http.NoServerException
import com.pelviza.dimensions.enterprise.http.WebResource
import com.pelviza.dimensions.enterprise.http.WebSocketResource
import com.pelviza.dimensions.enterprise.http.requestprocessor.http.HttpImageProcessor
import com.pelviza.dimensions.enterprise.http.requestprocessor.websocket.WebSocketRequestProcessor
import com.pelviza.dimensions.enterprise.logging.ILogger
import com.pelviza.dimensions.enterprise.util.SecureHeader

import okhttp3.WebSocketListener

internal abstract class AbstractSessionFactory: SessionFactory {
    /**
     * Supplied by each subclass and read only by createSecureHeader, so it decides where
     * secure-header data for the session is kept.
     */
    abstract val secureHeaderDataStore: SecureHeaderDataStore

    /**
     * Final, so both sessions build headers the same way; an override keeps the interface's
     * default logger and tag.
     */
    final override fun createSecureHeader(logger: ILogger, loggerTag: String): SecureHeader {
        return SecureHeader(secureHeaderDataStore, cookieStore, logger, loggerTag)
    }

    /**
     * The no-argument createSecureHeader call takes the interface defaults, and the retry policy
     * chooses which HTTP request processor wraps the shared client.
     */
    @Throws(NoServerException::class)
    final override fun createWebResource(context: Context, uri: String, realm: String?, retryPolicy: HttpRetryPolicy): WebResource {
        return WebResource(context, uri, retryPolicy.createHttpRequestProcessor(httpClient, cookieStore, createSecureHeader()), realm)
    }

    @Throws(NoServerException::class)
    final override fun createImageResource(context: Context, uri: String): ImageResource {
        return ImageResource(context, uri, HttpImageProcessor(httpClient, cookieStore, createSecureHeader()))
    }

    /**
     * Sockets share httpClient, so its ping interval and interceptor apply to them too.
     */
    @Throws(NoServerException::class)
    final override fun createWebSocketResource(uri: String, messages: List<String>, listener: WebSocketListener, realm: String?): WebSocketResource {
        return WebSocketResource(uri, WebSocketRequestProcessor(httpClient, cookieStore, createSecureHeader()), messages, listener, realm)
    }
}
