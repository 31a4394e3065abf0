/*
 * Defines a session: one OkHttp client, cookie store and authentication manager, plus methods that
 * build resources and secure headers bound to them. Two sessions exist, reached through shared and
 * private. Resources built from one session share its client and cookies.
 */
package com.pelviza.dimensions.enterprise.session

import android.content.Context

import com.pelviza.dimensions.enterprise.auth.AuthenticationMgr
import com.pelviza.dimensions.enterprise.auth.provider.AuthenticationProvider
import com.pelviza.dimensions.enterprise.http.HttpRetryPolicy
import com.pelviza.dimensions.enterprise.http.ImageResource
import com.pelviza.dimensions.enterprise.http.NoServerException
import com.pelviza.dimensions.enterprise.http.WebResource
import com.pelviza.dimensions.enterprise.http.WebSocketResource
import com.pelviza.dimensions.enterprise.http.cookie.CookieStore
import com.pelviza.dimensions.enterprise.logging.ILogger
import com.pelviza.dimensions.enterprise.logging.LogFactory
import com.pelviza.dimensions.enterprise.util.SecureHeader
import com.pelviza.dimensions.enterprise.util.WFDUtils

import okhttp3.OkHttpClient
import okhttp3.WebSocketListener

interface SessionFactory {

    companion object {
        /**
         * Each read returns the same SharedSessionFactory object.
         */
        val shared: SessionFactory
            get() = SharedSessionFactory

        /**
         * Each read returns the same PrivateSessionFactory object, whose cookies live in the app
         * database.
         */
        val `private`: SessionFactory
            get() = PrivateSessionFactory
    }

    // Shared instances across framework
    val httpClient: OkHttpClient
    val cookieStore: CookieStore
    /**
     * Both implementations build it with themselves, tying it to that session's client and stores.
     */
    val authenticationMgr: AuthenticationMgr

    // Method to create objects per framework class
    fun createAuthenticationProvider(): AuthenticationProvider = AuthenticationProvider(this)
    /**
     * Overrides cannot change these defaults, so a no-argument call logs through
     * LogFactory.getLogger() under WFDUtils.LOGTAG.
     */
    fun createSecureHeader(logger: ILogger = LogFactory.getLogger(), loggerTag: String = WFDUtils.LOGTAG): SecureHeader
    @Throws(NoServerException::class)
    fun createWebResource(context: Context, uri: String, realm: String? = null, retryPolicy: HttpRetryPolicy = HttpRetryPolicy.NONE): WebResource
    @Throws(NoServerException::class)
    fun createImageResource(context: Context, uri: String): ImageResource
    /**
     * Realm defaults to null, and the okhttp3 listener receives the socket's callbacks.
     */
    @Throws(NoServerException::class)
    fun createWebSocketResource(uri: String, messages: List<String>, listener: WebSocketListener, realm: String? = null): WebSocketResource
}
