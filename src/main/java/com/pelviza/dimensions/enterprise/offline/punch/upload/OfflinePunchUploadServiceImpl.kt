/*
 * Controls background upload of offline punches with WorkManager, with one unique work entry per
 * server URL and user name. An auto-upload flag stored as a global property gates every scheduling
 * path. Turning the flag on schedules work for each user with offline punches on every server, and
 * turning it off cancels all work by tag. Scheduling is also skipped when the user has no OAuth
 * tokens in the realm last updated for that server. The public schedule and cancel methods use the
 * current DBMgr session and throw IllegalStateException if its URL, user name or person number is
 * null.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.pelviza.dimensions.enterprise.data.DBMgr
import com.pelviza.dimensions.enterprise.data.ServerHelper
import com.pelviza.dimensions.enterprise.logging.WFDLog

import java.util.concurrent.TimeUnit

class OfflinePunchUploadServiceImpl(
    private val workManager: WorkManager,
    private val dbMgr: DBMgr
) : OfflinePunchUploadService {

    companion object {
        private const val ALLOW_AUTO_UPLOAD_KEY = "ALLOW_OFFLINE_PUNCH_AUTO_UPLOAD"
        private const val LOG_PREFIX = "OfflinePunchUploadService::"
        private const val UPLOAD_TAG = "UPLOAD_OFFLINE_PUNCHES"

        private fun getNoSessionException(): Exception = IllegalStateException(ServerHelper.NO_SESSION_EXCEPTION_MESSAGE)
    }

    /**
     * Container for data required to identify a user session.
     */
    private data class Session(val url: String, val userName: String, val personNum: String)

    override fun setAutoUploadEnabled(autoUploadEnabled: Boolean) {
        WFDLog.i("${LOG_PREFIX}Setting auto upload enabled: $autoUploadEnabled")
        /**
         * Returns early when the flag is unchanged, so re-enabling does not reschedule and
         * disabling does not cancel again.
         */
        if (autoUploadEnabled == getAutoUploadEnabled()) return

        /**
         * The flag must be stored before scheduling, because scheduleUpload re-reads it and would
         * otherwise still see it as disabled.
         */
        dbMgr.setGlobalProperty(ALLOW_AUTO_UPLOAD_KEY, autoUploadEnabled.toString())
        if (autoUploadEnabled) {
            scheduleUploadForUsersWithOfflinePunches()
        } else {
            cancelAllUploads()
        }
    }

    private fun scheduleUploadForUsersWithOfflinePunches() {
        if (!getAutoUploadEnabled()) return

        WFDLog.i("${LOG_PREFIX}Scheduling auto upload for all users with offline punches")
        val servers = dbMgr.allServers

        for (server in servers) {
            // Get all the users with offline punches and schedule upload for them
            val users = dbMgr.getAllUsers(server.url, DBMgr.OFFLINE_PUNCH)
                .map { user -> Session(server.url, user.userName, user.personNum) }
            for (session in users) {
                scheduleUpload(session)
            }
        }
    }

    /**
     * An empty stored value counts as enabled, which makes true the default; otherwise only a
     * case-insensitive "true" enables it.
     */
    override fun getAutoUploadEnabled() =
        dbMgr.getGlobalProperty(ALLOW_AUTO_UPLOAD_KEY).run { isEmpty() || toBoolean() }

    override fun scheduleUpload() = scheduleUpload(getSession())

    private fun scheduleUpload(session: Session) {
        if (!getAutoUploadEnabled()) return

        // Don't schedule upload for users without OAuth tokens
        // Get the realm for last updated user to find out where we should be looking for oAuth tokens
        val realm = dbMgr.getLastUpdatedRealmForServer(session.url)
        // Tokens are looked up by person number within the realm last updated for this server URL.
        val oAuthBean = dbMgr.getUserOAuthTokens(realm, session.personNum)
        val maskedUserName = WFDLog.mask(session.userName)
        if (!oAuthBean.hasOAuthTokens) {
            WFDLog.d("${LOG_PREFIX}No OAuth Tokens for realm: $realm, username: $maskedUserName")
            return
        }

        Scheduler(session).schedule()
    }

    override fun cancelUpload() = cancelUpload(getSession())

    private fun cancelUpload(session: Session) = Scheduler(session).cancel()

    /**
     * Cancel all scheduled uploads.
     */
    private fun cancelAllUploads() {
        WFDLog.i("${LOG_PREFIX}Canceling auto upload for all users")
        // Cancelling by tag reaches every user's work, unlike cancel(), which targets a single
        // work name.
        workManager.cancelAllWorkByTag(UPLOAD_TAG)
    }

    private fun getSession(): Session = dbMgr.session.run {
        Session(
                this.url ?: throw getNoSessionException(),
                this.userName ?: throw getNoSessionException(),
                this.personNum ?: throw getNoSessionException()
        )
    }

    /**
     * Schedules offline punch upload work using [workManager].
     */
    private inner class Scheduler(val session: Session) {
        /**
         * The same URL and user name always produce the same unique work name, which lets schedule
         * replace and cancel target one entry.
         */
        val workName = "${session.url}_${session.userName}"

        fun schedule() {
            WFDLog.i("${LOG_PREFIX}Scheduling offline punch upload work")
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // The worker receives only the URL and user name; the person number is not passed.
            val data = Data.Builder()
                .putString(OfflinePunchUploadWorker.KEY_SERVER_URL, session.url)
                .putString(OfflinePunchUploadWorker.KEY_USERNAME, session.userName)
                .build()

            // The work runs at least 30 seconds after enqueueing and only on a connected network.
            // Retries use exponential backoff starting at 5 minutes.
            val offlinePunchUploadWork = OneTimeWorkRequestBuilder<OfflinePunchUploadWorker>()
                .addTag(UPLOAD_TAG)
                .setInputData(data)
                .setConstraints(constraints)
                .setInitialDelay(30L, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5L, TimeUnit.MINUTES)
                .build()

            // If the work already exists, replace it with the new one.
            workManager.enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, offlinePunchUploadWork)
        }

        fun cancel() {
            WFDLog.i("${LOG_PREFIX}Canceling offline punch upload work")
            workManager.cancelUniqueWork(workName)
        }
    }
}
