/*
 * Selects how HTTP requests are processed. Each constant builds an IHttpRequestProcessor<String>
 * from the same OkHttpClient, CookieStore and SecureHeader. NONE returns a plain
 * HttpRequestProcessor. BACKOFF and HEADER both return HttpRetryRequestProcessor and differ only
 * in the final boolean they pass, false and true respectively.
 */
package com.pelviza.dimensions.enterprise.http

import com.pelviza.dimensions.enterprise.http.cookie.CookieStore
import com.pelviza.dimensions.enterprise.http.requestprocessor.http.HttpRequestProcessor
import com.pelviza.dimensions.enterprise.http.requestprocessor.http.HttpRetryRequestProcessor
import com.pelviza.dimensions.enterprise.http.requestprocessor.http.IHttpRequestProcessor
import com.pelviza.dimensions.enterprise.util.SecureHeader
import okhttp3.OkHttpClient

enum class HttpRetryPolicy {
    NONE {
        override fun createHttpRequestProcessor(httpClient: OkHttpClient, cookieStore: CookieStore, secureHeader: SecureHeader): IHttpRequestProcessor<String> =
                HttpRequestProcessor(httpClient, cookieStore, secureHeader)
    },
    BACKOFF {
        override fun createHttpRequestProcessor(httpClient: OkHttpClient, cookieStore: CookieStore, secureHeader: SecureHeader): IHttpRequestProcessor<String> =
                HttpRetryRequestProcessor(httpClient, cookieStore, secureHeader, false)
    },
    HEADER {
        override fun createHttpRequestProcessor(httpClient: OkHttpClient, cookieStore: CookieStore, secureHeader: SecureHeader): IHttpRequestProcessor<String> =
                HttpRetryRequestProcessor(httpClient, cookieStore, secureHeader, true)
    };

    /**
     * Every constant implements this factory, so picking a policy value is enough to get a
     * matching processor; each call returns a new instance.
     */
    abstract fun createHttpRequestProcessor(httpClient: OkHttpClient, cookieStore: CookieStore, secureHeader: SecureHeader): IHttpRequestProcessor<String>
}
