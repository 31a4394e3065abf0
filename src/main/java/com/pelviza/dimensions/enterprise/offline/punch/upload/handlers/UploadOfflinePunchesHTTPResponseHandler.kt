package com.pelviza.dimensions.enterprise.offline.punch.upload.handlers

import android.content.Context
import com.pelviza.dimensions.enterprise.http.IHttpResponseHandler
import java.net.HttpURLConnection
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * HTTP response handler for the upload offline punches request. This handler resumes the
 * continuation for the async upload offline punches request when the response is consumed
 * or be notified when the request fails.
 */
class UploadOfflinePunchesHTTPResponseHandler(
    private val continuation: Continuation<Result>
) : IHttpResponseHandler<String> {

    /**
     * PartialSuccess is any response routed to the success callback with a code other than 200.
     */
    sealed class Result {
        object Success : Result()
        object PartialSuccess : Result()
        object Failure : Result()
    }

    /**
     * The UI callbacks are empty. Results are delivered only from the background callbacks.
     */
    override fun handleFailedResponseInUI(
        requestID: Long,
        response: String?,
        httpResponseCode: Int,
        context: Context?,
        requestURI: String?
    ) {

    }

    override fun handleSuccessfulResponseInUI(
        requestID: Long,
        response: String?,
        httpResponseCode: Int,
        context: Context?,
        requestURI: String?
    ) {

    }

    override fun handleSuccessfulResponseInBackground(
        requestID: Long,
        response: String?,
        httpResponseCode: Int,
        context: Context?,
        requestURI: String?
    ) {
        // Only HTTP 200 counts as full success. Another code reaching this callback, for example
        // 207, is reported as PartialSuccess.
        val result = when (httpResponseCode) {
            HttpURLConnection.HTTP_OK -> Result.Success
            else -> Result.PartialSuccess
        }

        continuation.resume(result)
    }

    override fun handleFailedResponseInBackground(
        requestID: Long,
        response: String?,
        httpResponseCode: Int,
        context: Context?,
        requestURI: String?
    ) {
        continuation.resume(Result.Failure)
    }
}
