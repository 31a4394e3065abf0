package com.pelviza.dimensions.enterprise.offline.punch.upload.handlers

import android.content.Context
import com.google.gson.GsonBuilder
import com.pelviza.dimensions.enterprise.http.IHttpResponseHandler
import com.pelviza.dimensions.enterprise.offline.punch.upload.adapters.DateAdapter
import com.pelviza.dimensions.enterprise.offline.punch.upload.model.OfflinePunchInfo
import com.pelviza.dimensions.enterprise.offline.punch.upload.model.OfflinePunchTransition
import java.text.DateFormat
import java.util.Date
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * HTTP response handler for the Get Punch Info request. This handler resumes the continuation for
 * the async Get Punch Info request so that the continuation can receive the Punch Info
 * when the parsing is finished or be notified when the request fails.
 */
class GetPunchInfoHTTPResponseHandler(
    private val dateFormat: DateFormat,
    private val continuation: Continuation<Result>
) : IHttpResponseHandler<String> {

    /**
     * Success carries the parsed punch info. Failure covers both a failed request and a body that
     * cannot be parsed.
     */
    sealed class Result {
        class Success(val punchInfo: OfflinePunchInfo) : Result()
        object Failure : Result()
    }

    /**
     * The UI callbacks do nothing. The continuation is resumed only from the background callbacks.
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
        // The Date adapter is registered so that the transition deserializer's Date fields are
        // parsed with dateFormat. The two model types need their own deserializers because their
        // fields come from nested paths of the response.
        val gson = GsonBuilder()
            .registerTypeAdapter(Date::class.java, DateAdapter(dateFormat))
            .registerTypeAdapter(
                OfflinePunchInfo::class.java,
                OfflinePunchInfo.Deserializer()
            )
            .registerTypeAdapter(
                OfflinePunchTransition::class.java,
                OfflinePunchTransition.Deserializer()
            )
            .create()

        try {
            val offlinePunchInfo = gson.fromJson(response, OfflinePunchInfo::class.java)

            continuation.resume(Result.Success(offlinePunchInfo))
        } catch (parseException: Exception) {
            // A missing, empty or wrongly typed part fails the step, as a malformed body does.
            continuation.resume(Result.Failure)
        }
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
