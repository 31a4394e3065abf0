/*
 * Wraps an OkHttp Cookie so that equality and hashing depend on its name, value, domain, path,
 * secure and hostOnly fields. It also converts lists of these wrappers to and from a Gson JSON
 * array of cookies. Both conversions log any failure and return an empty result instead of
 * throwing.
 */
package com.pelviza.dimensions.enterprise.http.cookie

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.pelviza.dimensions.enterprise.logging.WFDLog
import java.lang.reflect.Type
import okhttp3.Cookie

/** Decorate [Cookie] so that only instances with the same state are considered equal. */
class PrivateCookie(
	val cookie: Cookie
) {
	/**
	 * Expiry, httpOnly and persistence are not compared, so two cookies that differ only in expiry
	 * are equal.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false

		other as PrivateCookie

		if (cookie.name != other.cookie.name) return false
		if (cookie.value != other.cookie.value) return false
		if (cookie.domain != other.cookie.domain) return false
		if (cookie.path != other.cookie.path) return false
		if (cookie.secure != other.cookie.secure) return false
		if (cookie.hostOnly != other.cookie.hostOnly) return false
		return true
	}

	/**
	 * Mixes the same six fields that equals compares, starting from 17 and multiplying by 31 at
	 * each step, so equal wrappers hash alike.
	 */
	override fun hashCode(): Int {
		var result = 17
		result = 31 * result + cookie.name.hashCode()
		result = 31 * result + cookie.value.hashCode()
		result = 31 * result + cookie.domain.hashCode()
		result = 31 * result + cookie.path.hashCode()
		result = 31 * result + cookie.secure.hashCode()
		result = 31 * result + cookie.hostOnly.hashCode()
		return result
	}

	companion object {
		private const val LOG_PREFIX = "PrivateCookie::"
		private val gson = GsonBuilder().create()
		private val cookiesListType: Type = object : TypeToken<List<Cookie>>() {}.type

		/**
		 * Malformed JSON or any other Gson error is logged and yields an empty list.
		 */
		fun parse(string: String): List<PrivateCookie> {
			return try {
				val cookies: List<Cookie> = gson.fromJson(string, cookiesListType)
				cookies.map { PrivateCookie(it) }
			} catch (e: Exception) {
				WFDLog.e("${LOG_PREFIX}GSON fromJson failed", e)
				listOf()
			}
		}

		/**
		 * The cookies are unwrapped first, so the JSON has the same shape that parse reads back.
		 */
		fun toString(privateCookies: List<PrivateCookie>): String {
			return try {
				gson.toJson(privateCookies.map { it.cookie })
			} catch (e: Exception) {
				WFDLog.e("${LOG_PREFIX}GSON toJson failed", e)
				""
			}
		}
	}
}
