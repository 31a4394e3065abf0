/*
 * Keeps OkHttp cookies in an in-memory set of PrivateCookie wrappers. The set is loaded once from
 * a device property and written back as JSON after changes. Only persistent cookies are written,
 * so session cookies live in memory alone. The methods that change the set are synchronized on the
 * instance.
 */
package com.pelviza.dimensions.enterprise.http.cookie

import com.pelviza.dimensions.enterprise.data.DBMgr
import com.pelviza.dimensions.enterprise.logging.WFDLog
import okhttp3.Cookie
import okhttp3.HttpUrl

class PrivateCookieStore(
	private val dbMgr: DBMgr
): CookieStore {

	companion object {
		private const val LOG_PREFIX = "PrivateCookieStore::"
		private const val PRIVATE_COOKIES_PROP_KEY = "PRIVATE_COOKIES"
	}

	private val cache = readCookies().toMutableSet()

	@Synchronized
	override fun loadForRequest(url: HttpUrl): List<Cookie> {
		val presentTimeMillis = System.currentTimeMillis()
		// Expired cookies are dropped before matching, and the property is rewritten only when
		// retainAll reports a removal.
		if (cache.retainAll { it.cookie.expiresAt > presentTimeMillis }) {
			persistCookies()
		}
		val result = cache.map { it.cookie }.filter { it.matches(url) }

		result.forEach {
			WFDLog.d("${LOG_PREFIX}Adding cookie to HTTP request:\n   name=${it.name}")
		}

		return result
	}

	@Synchronized
	override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
		// A cookie replaces the one stored under its name, domain and path, so a new value, a
		// deletion or a new expiry takes its place.
		cookies.forEach { new ->
			cache.removeAll { it.cookie.name == new.name && it.cookie.domain == new.domain && it.cookie.path == new.path }
		}
		// Wrapping the cookies in a set drops incoming duplicates that have identical fields.
		cache.addAll(cookies.map{PrivateCookie(it)}.toSet())
		persistCookies()

		url.toString().run {
			cookies.forEach { cookie ->
				WFDLog.i("${LOG_PREFIX}Adding to cookie jar(url=${this},cookie=${cookie.name}")
			}
		}
	}

	@Synchronized
	override fun removeSessionCookies(completion: (Boolean) -> Unit) {
		WFDLog.d("${LOG_PREFIX}Removing session cookies")
		cache.clear()
		// Reloading from the property brings back only persisted cookies, which discards the
		// session cookies held in memory.
		cache.addAll(readCookies().toSet())
		completion(true)
	}

	@Synchronized
	override fun removeAllCookies(completion: (Boolean) -> Unit) {
		WFDLog.d("${LOG_PREFIX}Removing all cookies")
		cache.clear()
		// The stored property is deleted as well, so a later read finds no cookies.
		dbMgr.deleteDeviceProperty(PRIVATE_COOKIES_PROP_KEY)
		completion(true)
	}

	override fun flush() {
		// Do nothing
	}

	private fun readCookies(): List<PrivateCookie> {
		val cookieString = dbMgr.getDeviceProperty(PRIVATE_COOKIES_PROP_KEY)
		return PrivateCookie.parse(cookieString)
	}

	private fun persistCookies() {
		dbMgr.setDeviceProperty(PRIVATE_COOKIES_PROP_KEY, PrivateCookie.toString(cache.filter { it.cookie.persistent }))
	}
}
