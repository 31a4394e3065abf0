/*
 * Sets up the shared session, whose cookies go through the platform WebView CookieManager while
 * secure headers are stored through DBMgr. One OkHttp client and one AuthenticationMgr serve every
 * resource it creates.
 */
package com.pelviza.dimensions.enterprise.session

import android.webkit.CookieManager

import com.pelviza.dimensions.enterprise.auth.AuthenticationMgr
import com.pelviza.dimensions.enterprise.data.DBMgr
import com.pelviza.dimensions.enterprise.data.secureheader.SecureHeaderDataStore
import com.pelviza.dimensions.enterprise.data.secureheader.SharedSecureHeaderDataStore
import com.pelviza.dimensions.enterprise.http.LoggingInterceptor
import com.pelviza.dimensions.enterprise.http.cookie.CookieStore
import com.pelviza.dimensions.enterprise.http.cookie.WebKitCookieStore

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

internal object SharedSessionFactory: AbstractSessionFactory() {
    override val secureHeaderDataStore: SecureHeaderDataStore = SharedSecureHeaderDataStore(DBMgr.getInstance())
    /**
     * Wraps the process-wide CookieManager instance, so this store uses the WebView cookie jar.
     */
    override val cookieStore: CookieStore = WebKitCookieStore(CookieManager.getInstance())
    /**
     * Built after cookieStore is assigned, because the cookie jar reads it during initialization.
     */
    override val httpClient: OkHttpClient = OkHttpClient.Builder()
            .pingInterval(10, TimeUnit.SECONDS)
            .addNetworkInterceptor(LoggingInterceptor())
            .cookieJar(cookieStore)
            .build()

    /**
     * Declared last, so the manager receives this factory once all its other properties are set.
     */
    override val authenticationMgr: AuthenticationMgr = AuthenticationMgr(this)
}
