package com.pelviza.dimensions.enterprise.util

import android.util.Base64

import com.pelviza.dimensions.enterprise.data.secureheader.SecureHeaderDataStore
import com.pelviza.dimensions.enterprise.http.cookie.CookieStore
import com.pelviza.dimensions.enterprise.logging.ILogger

import java.nio.charset.StandardCharsets
import java.util.NoSuchElementException

import okhttp3.HttpUrl.Companion.toHttpUrl

import org.json.JSONException
import org.json.JSONObject

/**
 * Builds the secure header from the app instance GUID, whether the app is on an organizational
 * device, and the device OS. The header is encrypted with a key and IV derived from the iat and exp
 * values of the AuthN JWT token.
 *
 * To get the header, use getSecureHeader.
 */
open class SecureHeader (private val dataStore: SecureHeaderDataStore,
                    private val cookieStore: CookieStore,
                    private val logger: ILogger, private val logTag: String)
{


    open val encryptor = Encryptor()

    open fun getSecureHeader(serverUrl: String, appID: String?, isOrganizationalDevice: Boolean): String {
        val start = System.currentTimeMillis()
        val base64header: String
        // Confirm that there's a server url and app id.
        if (serverUrl.isNotEmpty() && !appID.isNullOrEmpty()) {
            try {
                // Get the AuthN token from the CookieStore.
                val authNToken = getAuthNCookie(serverUrl)

                // Decode the JWT, which has three parts: header, payload, and signature. Split them to decode the payload body
                val authNParts: List<String> = authNToken.split(".")
                logger.d(logTag, LOG_PREFIX + "There are " + authNParts.size + " parts to decode.")

                var jwtIat: Long? = null
                var jwtExp: Long? = null
                if (authNParts.size >= 2) {
                    // Header will be the first element of the array.
                    val header = base64Decode(authNParts[0])?.let { String(it, StandardCharsets.UTF_8) }
                    logger.d(logTag, LOG_PREFIX + "JWT header: " + logger.mask(header))
                    // Payload will be the second element of the array.
                    val payload = base64Decode(authNParts[1])?.let { String(it, StandardCharsets.UTF_8) }
                    logger.d(logTag, LOG_PREFIX + "JWT payload: " + logger.mask(payload))
                    val payloadObject: JSONObject? = if (payload != null) JSONObject(payload) else null
                    jwtIat = payloadObject?.getLong("iat")
                    logger.i(logTag, LOG_PREFIX + "IAT value: " + logger.mask(jwtIat.toString()))
                    jwtExp = payloadObject?.getLong("exp")
                    logger.i(logTag, LOG_PREFIX + "EXP value: " + logger.mask(jwtExp.toString()))
                    if (jwtIat == null || jwtExp == null) {
                        logger.i(logTag, LOG_PREFIX + "Unable to retrieve iat or exp values")
                        // Clear the header because iat and/or exp couldn't be retrieved.
                        dataStore.deleteSecureHeader()
                        return ""
                    } else {
                        // Create the rest of the non-AuthN token values as a header string
                        var baseStringHeader = "AppInstanceGuid:"
                        baseStringHeader = baseStringHeader + appID
                        baseStringHeader = "$baseStringHeader::IsOrganizationalDevice:"
                        baseStringHeader = baseStringHeader + isOrganizationalDevice.toString()
                        baseStringHeader = "$baseStringHeader::DeviceOS:android"
                        logger.d(logTag, LOG_PREFIX + "Base header: " + logger.mask(baseStringHeader))

                        // Get the encryption key.
                        val encryptionKey =
                            encryptor.normalizeByteArraySize(jwtIat.toString(), 32)

                        // Get the encryption IV.
                        val encryptionIV =
                            encryptor.normalizeByteArraySize(jwtExp.toString(), 12)

                        // The encrypted header string.
                        base64header = encryptor.encryptUTF8String(baseStringHeader, encryptionKey, encryptionIV)
                        logger.d(logTag, LOG_PREFIX + "Encrypted header: " + logger.mask(base64header))

                        dataStore.writeSecureHeader(base64header)
                        val end = System.currentTimeMillis()
                        val total = end - start
                        logger.d(logTag, LOG_PREFIX + "Getting the header and IAT value took " + total + " milliseconds")
                        return base64header
                    }
                }
            } catch (e: IllegalArgumentException) {
                // If there's a problem parsing the server URL or normalizing the byte array size
                logger.e(logTag, LOG_PREFIX + "Exception with server URL parsing, normalizing the byte array size, or encryption key or IV size", e)
                dataStore.deleteSecureHeader()
                return ""
            } catch (e: JSONException) {
                logger.e(logTag, LOG_PREFIX + "Exception parsing iat and/or exp value", e)
                dataStore.deleteSecureHeader()
                return ""
            } catch (e: Exception) {
                logger.e(logTag, LOG_PREFIX + "General exception making the secure header", e)
                dataStore.deleteSecureHeader()
                return ""
            }
        }
        logger.i(logTag, LOG_PREFIX + "Unable to generate secure header")
        // Clear the header because the values needed to generate it couldn't be retrieved.
        dataStore.deleteSecureHeader()
        return ""
    }

    open fun getStoredAppHeader(): String = dataStore.readSecureHeader() ?: ""

    open fun  clearStoredAppHeader() = dataStore.deleteSecureHeader()


    protected open fun getAuthNCookie(serverUrl: String): String {
        var cookieValue = ""
        try {
            val appCookies = cookieStore.loadForRequest(serverUrl.toHttpUrl())
            logger.d(logTag, LOG_PREFIX + "Number of cookies for " + serverUrl + ": " + appCookies.size)
            val authNCookie = appCookies.first { it.name.equals("AUTHN_TOKEN", true) }
            // For the purposes of this method, only the value of the cookie is needed.
            cookieValue = authNCookie.value

        } catch (e: IllegalArgumentException) {
            logger.e(logTag, LOG_PREFIX + "Can't parse url", e)
        } catch (e: NoSuchElementException) {
            logger.d(logTag, LOG_PREFIX + "AUTHN_TOKEN not found, returning empty string")
        }
        return cookieValue
    }

    /** JWT parts are base64url encoded (RFC 7519), so '-' and '_' stand for '+' and '/'. */
    open fun base64Decode(encodedMessage: String): ByteArray? =
        Base64.decode(encodedMessage.toByteArray(), Base64.URL_SAFE)

    companion object {
        const val LOG_PREFIX = "SecureHeader::"
    }
}
