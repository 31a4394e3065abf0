/*
 * Runs as a WorkManager coroutine job that sends a user's locally stored offline punches to the
 * server and removes them from the device once the server accepts them. doWork reads a server URL
 * and username from the input data and resolves the server, user and last realm from the database.
 * It then authenticates and hands off to doOfflinePunchesWork, which fetches punch info, reads the
 * stored punches, shifts each punch time by a time-zone offset, posts them as JSON and deletes
 * them on success. Each callback-based network call is bridged into a coroutine with
 * suspendCoroutine. The internal Result is mapped both to a user notification and to WorkManager's
 * success, retry or failure.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import com.pelviza.dimensions.enterprise.data.DBMgr
import com.pelviza.dimensions.enterprise.data.beans.OfflinePunchList
import com.pelviza.dimensions.enterprise.data.beans.Person
import com.pelviza.dimensions.enterprise.data.beans.Server
import com.pelviza.dimensions.enterprise.logging.WFDLog
import com.pelviza.dimensions.enterprise.notification.LocalNotificationUtils
import com.pelviza.dimensions.enterprise.offline.punch.OfflinePunchService
import com.pelviza.dimensions.enterprise.offline.punch.upload.OfflinePunchUploadWorker.Result.PartialSuccess
import com.pelviza.dimensions.enterprise.offline.punch.upload.OfflinePunchUploadWorker.Result.RecoverableFailure
import com.pelviza.dimensions.enterprise.offline.punch.upload.OfflinePunchUploadWorker.Result.Success
import com.pelviza.dimensions.enterprise.offline.punch.upload.OfflinePunchUploadWorker.Result.UnrecoverableFailure
import com.pelviza.dimensions.enterprise.offline.punch.upload.handlers.AuthenticationCompletionHandler
import com.pelviza.dimensions.enterprise.offline.punch.upload.handlers.GetPunchInfoHTTPResponseHandler
import com.pelviza.dimensions.enterprise.offline.punch.upload.handlers.UploadOfflinePunchesHTTPResponseHandler
import com.pelviza.dimensions.enterprise.offline.punch.upload.model.OfflinePunchInfo
import com.pelviza.dimensions.enterprise.session.SessionFactory
import com.pelviza.dimensions.enterprise.util.ResourceUtils
import com.pelviza.dimensions.enterprise.util.WFDUtils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches offline punches, uploads them, then deletes them
 */
open class OfflinePunchUploadWorker(
    context: Context,
    params: WorkerParameters,
    internal val dbMgr: DBMgr,
    private val offlinePunchService: OfflinePunchService,
    private val notificationUtils: LocalNotificationUtils,
    private val sessionFactory: SessionFactory
) : CoroutineWorker(context, params) {
    companion object {
        private const val LOG_PREFIX = "OfflinePunchUploadWorker::"
        /**
         * Input-data keys that the scheduler must fill; if either value is missing, doWork ends in
         * UnrecoverableFailure with no user attached.
         */
        const val KEY_SERVER_URL = "SERVER_URL"
        const val KEY_USERNAME = "USERNAME"

        /*
         * Names requested together with the punch info
         */
        private const val REQUIRED_FACPS = "EMPLOYEE_OFFLINE_MOBILE_PUNCH," +
                "TS_CANCEL_MEAL_DEDUCTS," +
                "EMPLOYEE_LOCATION_RECORD_DATA"

        /**
         * Upper bound on WorkManager's runAttemptCount, after which a recoverable failure is
         * turned into a final one.
         */
        private const val MAX_ATTEMPTS = 10
        private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
        /**
         * UTC is fixed so the device's own zone never enters the formatted text. The pattern has
         * no zone suffix, so punchDtm carries only the already-shifted wall time. A new formatter
         * on each use, as SimpleDateFormat is not safe across the workers' threads.
         */
        private val dateFormat: DateFormat
            get() = SimpleDateFormat(DATE_FORMAT, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
    }

    /**
     * Each access builds a new ResourceUtils; it is open so a subclass can supply its own.
     */
    protected open val resourceUtils: ResourceUtils
        get() = ResourceUtils()

    open fun getWFDUtils(): WFDUtils = WFDUtils.getInstance()

    /**
     * App is considered a multi-user app if more than one user has logged in the past 30 days
     */
    private fun isMultiuserApp(): Boolean {
        val allUsers = dbMgr.getAllUsers(null, DBMgr.ALL_USERNAMES)
        // Counts users whose last login falls inside a 30-day window ending now and needs at least
        // two; for example, logins 5 and 40 days ago give a count of 1, so false.
        return allUsers.count { it.lastLoginTime > Date().time - TimeUnit.DAYS.toMillis(30) } > 1
    }

    /**
     * Authenticates the user and uploads their offline punches
     */
    override suspend fun doWork(): ListenableWorker.Result = withContext(Dispatchers.IO) {
        // Utilities are initialized before any database or network work in this run.
        getWFDUtils().initialize(applicationContext)

        WFDLog.i("${LOG_PREFIX}Starting offline punch upload")
        // Starts as a final failure with a null user, so a missing URL, server, username, user or
        // realm anywhere in the chain below ends without retry and shows the generic failure text.
        var result: Result = UnrecoverableFailure()
        inputData.getString(KEY_SERVER_URL)?.let { url ->
            dbMgr.getServerByUrl(url)?.let { server ->
                val dbHelper = dbMgr.getDBHelper(server)
                inputData.getString(KEY_USERNAME)?.let { username ->
                    dbHelper.getUserByUsername(username)?.let { user ->
                        dbMgr.getLastUpdatedRealmForServer(server.url)?.let { realm ->
                            val authResult = authenticate(realm, user.personNum)
                            when (authResult) {
                                is AuthenticationCompletionHandler.Result.Success -> {
                                    // The finally block runs the post-authentication action even
                                    // if the upload work throws.
                                    try {
                                        result = doOfflinePunchesWork(realm, server, user)
                                    } finally {
                                        authResult.postOAuthActionHandler.handlePostAction()
                                    }
                                }
                                is AuthenticationCompletionHandler.Result.Failure -> {
                                    // An authentication failure keeps the user so WorkManager
                                    // retries and a later notification can name them.
                                    result = RecoverableFailure(user)
                                }
                            }
                        }
                    }
                }
            }
        }

        /*
         * Don't retry if it has errored the maximum number of times
         */
        if (result is RecoverableFailure && runAttemptCount >= MAX_ATTEMPTS) {
            result = UnrecoverableFailure((result as RecoverableFailure).user)
        }

        // The notification is shown before WorkManager gets the result; displayResult shows
        // nothing for a retry.
        displayResult(result)
        WFDLog.i("${LOG_PREFIX}Finishing offline punch upload with result: $result, runAttemptCount: $runAttemptCount")
        return@withContext when (result) {
            is Success -> ListenableWorker.Result.success()
            is PartialSuccess -> ListenableWorker.Result.success()
            is RecoverableFailure -> ListenableWorker.Result.retry()
            is UnrecoverableFailure -> ListenableWorker.Result.failure()
        }
    }

    internal suspend fun doOfflinePunchesWork(
        realm: String,
        server: Server,
        user: Person
    ): Result {
        // Punch info comes first because its server time and time-zone transitions are needed to
        // read and stamp the punches; if it fails, nothing is read or deleted.
        val punchInfo = when(val punchInfoResult = getPunchInfo(realm)) {
            is GetPunchInfoHTTPResponseHandler.Result.Success -> {
                punchInfoResult.punchInfo
            }
            is GetPunchInfoHTTPResponseHandler.Result.Failure -> return RecoverableFailure(user)
        }
        val offlinePunches = getOfflinePunches(punchInfo, server, user)
        // Both full and partial success delete the local punches that were read and sent, and
        // both map to a WorkManager success, so neither is retried. A punch stored meanwhile stays.
        return when (uploadOfflinePunches(offlinePunches, punchInfo, realm)) {
            is UploadOfflinePunchesHTTPResponseHandler.Result.Success -> {
                deleteOfflinePunches(server, offlinePunches)
                Success(user)
            }
            is UploadOfflinePunchesHTTPResponseHandler.Result.PartialSuccess -> {
                deleteOfflinePunches(server, offlinePunches)
                PartialSuccess(user)
            }
            is UploadOfflinePunchesHTTPResponseHandler.Result.Failure -> RecoverableFailure(user)
        }
    }

    private suspend fun uploadOfflinePunches(
        offlinePunches: OfflinePunchList,
        punchInfo: OfflinePunchInfo,
        realm: String
    ): UploadOfflinePunchesHTTPResponseHandler.Result {
        // An empty list counts as success without a network call, so the caller still runs the
        // delete and shows the success notification.
        return if (offlinePunches.punches.isEmpty()) {
            UploadOfflinePunchesHTTPResponseHandler.Result.Success
        } else {
            uploadOfflinePunchesJSON(getOfflinePunchesJSON(offlinePunches, punchInfo), realm)
        }
    }

    internal suspend fun authenticate(
        realm: String,
        userPersonNum: String
    ): AuthenticationCompletionHandler.Result {
        WFDLog.i("${LOG_PREFIX}Do authentication")
        // The coroutine suspends until the completion handler resumes the continuation it is
        // given.
        return suspendCoroutine {
            sessionFactory.createAuthenticationProvider().authenticate(
                realm,
                userPersonNum,
                AuthenticationCompletionHandler(it),
                true,
                true,
                true
            )
        }
    }

    private suspend fun getPunchInfo(tenantId: String):
            GetPunchInfoHTTPResponseHandler.Result {
        WFDLog.i("${LOG_PREFIX}Fetching punch info")
        // The realm is sent as tenantId both in the query string and to the web resource, and the
        // punch-info names go in unchanged as a comma-separated list.
        return suspendCoroutine { continuation ->
            val punchInfoEndpoint =
                "/mobileapp/offlinepunchinformation?tenantId=${tenantId}&facpNames=$REQUIRED_FACPS"
            val webResource = sessionFactory.createWebResource(
                applicationContext,
                punchInfoEndpoint,
                tenantId
            )
            // The handler receives a newly built UTC formatter along with the continuation, which
            // it resumes with Success or Failure.
            webResource.get(GetPunchInfoHTTPResponseHandler(dateFormat, continuation), null)
        }
    }

    private fun getOfflinePunches(
        punchInfo: OfflinePunchInfo,
        server: Server,
        user: Person
    ): OfflinePunchList {
        WFDLog.i("${LOG_PREFIX}Getting offline punches")
        // The server time from the punch info is passed to the service together with the server
        // and user.
        return offlinePunchService.getOfflinePunches(
            punchInfo.serverTime,
            server,
            user
        )
    }

    private fun getOfflinePunchesJSON(
        offlinePunches: OfflinePunchList,
        punchInfo: OfflinePunchInfo
    ): JSONObject {
        WFDLog.i("${LOG_PREFIX}Transforming offline punches to JSON")
        val json = JSONObject()
        // These three flags are sent as the strings "true" and "false", not as JSON booleans.
        json.put("useTransactionAssistant", "true")
        json.put("functionArea", "OFFLINE_DATA")
        json.put("managerRole", "false")

        val punchesArray = JSONArray()
        for (offlinePunch in offlinePunches.punches) {
            val offlinePunchTimeMS = offlinePunch.punchTimeMS
            // Takes the first transition in list order whose after-time is at or past the punch
            // time.
            val timeZoneTransition = punchInfo.transitions.find { transition ->
                transition.dateTimeAfter.time >= offlinePunchTimeMS
            }
            // If that transition's before-time is also at or past the punch, the older offset
            // still applies, otherwise the newer one. With no matching transition, the user's GMT
            // offset is used.
            val offset = timeZoneTransition?.run {
                if (dateTimeBefore.time >= offlinePunchTimeMS) offsetBefore
                else offsetAfter
            } ?: punchInfo.userTimeZoneGmtOffset
            // The offset is added in milliseconds and the sum is formatted as UTC; for example,
            // punchTimeMS 0 with offset 3,600,000 gives "1970-01-01T01:00:00".
            val punchDate = Date(offlinePunchTimeMS + offset)
            val punchDtm = dateFormat.format(punchDate)
            WFDLog.i(
                "${LOG_PREFIX}Punch time before: ${dateFormat.format(Date(offlinePunchTimeMS))}," +
                        " after: $punchDtm"
            )
            // The stored body is parsed as a JSON object. Malformed text makes the constructor
            // throw JSONException, which ends the work before any punches are deleted.
            val punchJSON = JSONObject(offlinePunch.punchBody)
            punchJSON.put("punchDtm", punchDtm)
            // The server's flag is the inverse of the local verified flag.
            punchJSON.put("unverifiedPunchTime", !offlinePunch.verified)
            punchesArray.put(punchJSON)
        }
        json.put("punches", punchesArray)

        return json
    }

    private suspend fun uploadOfflinePunchesJSON(
        offlinePunchesJSON: JSONObject,
        tenantId: String
    ): UploadOfflinePunchesHTTPResponseHandler.Result {
        WFDLog.i("${LOG_PREFIX}Uploading offline punches")
        // The postJSON callback handler turns the HTTP response into Success, PartialSuccess or
        // Failure and resumes the suspended call with it.
        return suspendCoroutine { continuation ->
            sessionFactory
                .createWebResource(
                    applicationContext,
                    "/wfc/restcall/v1/timekeeping/punches/import",
                    tenantId
                )
                .postJSON(
                    UploadOfflinePunchesHTTPResponseHandler(continuation),
                    null,
                    offlinePunchesJSON.toString()
                )
        }
    }

    private fun deleteOfflinePunches(server: Server, punches: OfflinePunchList) {
        WFDLog.i("${LOG_PREFIX}Deleting offline punches")
        // Deletion covers only the list that was read and uploaded in this run.
        offlinePunchService.deleteOfflinePunches(server, punches)
    }

    internal fun displayResult(result: Result) {
        // The alert flag is true only for the final failure; a RecoverableFailure returns early,
        // so retried runs stay silent.
        val (body: String, alert: Boolean) = when (result) {
            is Success -> Pair(
                getSuccessBody(result.user),
                false
            )
            is PartialSuccess -> Pair(
                getPartialSuccessBody(result.user),
                false
            )
            is RecoverableFailure -> return
            is UnrecoverableFailure -> Pair(
                getFailureBody(result.user),
                true
            )
        }
        // Every notification shares the same title resource; only the body and the alert flag
        // differ.
        val title = resourceUtils.getStringResource(applicationContext, "offline_punch")
        notificationUtils.createGeneralNotification(applicationContext, title, body, alert)
    }

    private fun getSuccessBody(user: Person): String =
        if (isMultiuserApp()) {
            // The multi-user variant passes the user's name along with the resource key so the
            // message can say whose punches were sent.
            resourceUtils.getStringResource(
                applicationContext,
                "offline_punch_upload_success_multi_user",
                "",
                user.personName
            )
        } else {
            resourceUtils.getStringResource(applicationContext, "offline_punch_upload_success")
        }

    private fun getPartialSuccessBody(user: Person): String =
        if (isMultiuserApp()) {
            resourceUtils.getStringResource(
                applicationContext,
                "offline_punch_upload_partial_success_multi_user",
                "",
                user.personName
            )
        } else {
            resourceUtils.getStringResource(applicationContext, "offline_punch_upload_partial_success")
        }

    private fun getFailureBody(user: Person?): String =
        if (user != null && isMultiuserApp()) {
            resourceUtils.getStringResource(
                applicationContext,
                "offline_punch_upload_failure_multi_user",
                "",
                user.personName
            )
        } else {
            resourceUtils.getStringResource(applicationContext, "offline_punch_upload_failure")
        }

    /**
     * Sealed, so each when over it in this class must cover all four cases without an else branch.
     */
    sealed class Result {
        data class Success(val user: Person) : Result()
        data class PartialSuccess(val user: Person) : Result()
        data class RecoverableFailure(val user: Person) : Result()
        /**
         * The user defaults to null for failures that happen before a user is resolved.
         */
        data class UnrecoverableFailure(val user: Person? = null) : Result()

        /**
         * Overridden so the finishing log line shows only the outcome kind; a data class toString
         * would also print the Person.
         */
        override fun toString(): String {
            return when (this) {
                is Success -> "Success"
                is PartialSuccess -> "PartialSuccess"
                is RecoverableFailure -> "RecoverableFailure"
                is UnrecoverableFailure -> "UnrecoverableFailure"
            }
        }
    }
}
