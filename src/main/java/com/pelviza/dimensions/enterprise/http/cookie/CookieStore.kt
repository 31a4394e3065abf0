/*
 * Adds to OkHttp's CookieJar ways to clear session cookies or all cookies, and to flush.
 */
package com.pelviza.dimensions.enterprise.http.cookie

import okhttp3.CookieJar

interface CookieStore : CookieJar {

	fun removeSessionCookies(completion: (Boolean) -> Unit)

	fun removeAllCookies(completion: (Boolean) -> Unit)

	fun flush()

}
