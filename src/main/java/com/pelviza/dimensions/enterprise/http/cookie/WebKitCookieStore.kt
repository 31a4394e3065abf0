package com.pelviza.dimensions.enterprise.http.cookie

import android.webkit.CookieManager
import com.pelviza.dimensions.enterprise.logging.WFDLog
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Cookie store backed by a WebKit [CookieManager], so that OkHttp calls share cookie storage
 * with web views that use the same [CookieManager].
 */
class WebKitCookieStore(
	private val cookieManager: CookieManager
) : CookieStore {

	companion object {
		private const val COOKIE_DELIMITER = ";"
		private const val LOG_PREFIX = "WebKitCookieStore::"

		private fun toCookies(cookieString: String, url: HttpUrl): List<Cookie> {
			// getCookie yields a header like "a=1; b=2"; each piece is parsed for url and failures
			// are dropped.
			return cookieString.split(COOKIE_DELIMITER)
				.mapNotNull {
					Cookie.parse(url, it)
				}
		}
	}

	override fun loadForRequest(url: HttpUrl): List<Cookie> {
		val cookieString = cookieManager.getCookie(url.toString())
		// getCookie returns null when nothing is stored for the url.
		val cookies = cookieString?.let { toCookies(it, url) } ?: listOf()

		cookies.forEach {
			WFDLog.d("${LOG_PREFIX}Adding cookie to HTTP request:\n   name=${it.name}")
		}

		return cookies
	}

	override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
		url.toString().run urlString@{
			cookies.forEach { cookie ->
				cookie.toString().run {
					// this@urlString is the url string, this is the cookie in Set-Cookie form.
					cookieManager.setCookie(this@urlString, this)
					WFDLog.i("${LOG_PREFIX}Adding to cookie jar(url=${this@urlString},cookie=${cookie.name}")
				}
			}
		}
	}

	override fun removeSessionCookies(completion: (Boolean) -> Unit) {
		WFDLog.d("${LOG_PREFIX}Removing session cookies")
		cookieManager.removeSessionCookies {
			// The platform may pass null, which is treated as failure.
			completion(it ?: false)
		}
	}

	override fun removeAllCookies(completion: (Boolean) -> Unit) {
		WFDLog.d("${LOG_PREFIX}Removing all cookies")
		cookieManager.removeAllCookies {
			completion(it ?: false)
		}
	}

	override fun flush() {
		// Writes WebKit's in-memory cookies to persistent storage.
		cookieManager.flush()
	}
}
