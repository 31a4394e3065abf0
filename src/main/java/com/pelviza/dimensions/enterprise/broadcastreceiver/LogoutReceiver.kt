package com.pelviza.dimensions.enterprise.broadcastreceiver

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.pelviza.dimensions.enterprise.auth.workers.LogoutProcessorWorker
import com.pelviza.dimensions.enterprise.logging.WFDLog
import com.pelviza.dimensions.enterprise.util.WFDUtils

/**
 * BroadcastReceiver to run logout logic.
 *
 * When an [Intent] is received, this receiver will check it against the broadcastAction
 * it was created with. Only if those match up does it enqueue the logout work.
 */
open class LogoutReceiver(
    private val broadcastAction: String = ""
) : BaseReceiver() {

    companion object {
        /**
         * The WorkManager identifier which needs to be unique as part of enqueuing
         * unique work.
         */
        const val WORK_NAME = "EMMLogoutWork"

        /**
         * An arbitrary typedef to help with logging statements in this class.
         */
        private const val LOG_PREFIX = "LogoutReceiver::"

        /**
         * Workmanager identifier tag.
         *
         * This is used along with watching work request statuses.
         */
        private const val LOGOUT_WORK_REQUEST_TAG = "LOGOUT_OF_SESSION"
    }

    /**
     * Implementation for the [BaseReceiver.intentMatches] contract method.
     *
     * @return true if broadcastAction is not empty and matches the intent action else false
     */
    override fun intentMatches(intent: Intent) = broadcastAction.isNotEmpty() &&
            broadcastAction == intent.action

    /**
     * Implementation for the [BaseReceiver.doWork] contract method.
     *
     * Once we know the action is valid, we can go ahead and enqueue work, via
     * a unique [OneTimeWorkRequest]. This is what will invoke
     * [LogoutProcessorWorker]'s `doWork` lifecycle method.
     */
    override fun doWork(context: Context, intent: Intent) {
        WFDLog.i("${LOG_PREFIX}Intent action valid, enqueueing logout work")
        val logoutWork = getWork()

        // Enqueue it, keeping any already pending logout work.
        val workManager = getWorkManager()
        // With KEEP, an unfinished work item already named WORK_NAME stays as it is and this
        // request is dropped. Repeated broadcasts therefore never queue a second logout while one
        // is pending or running. Once that work has finished, a new one is enqueued.
        workManager.enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.KEEP,
            logoutWork
        )
    }

    /**
     * Method that checks to see if the new intentAction is actually new and
     * different from the current broadcastAction.
     *
     * If so, then it is valid intent.
     *
     * @param newIntentAction new [Intent]'s action
     *
     * @return true of the newIntent's action is actually new and different else false
     */
    fun isNewIntentAction(newIntentAction: String): Boolean {
        // Any value that differs counts as new, including an empty string when broadcastAction is
        // set, or any non-empty string when broadcastAction is empty.
        return broadcastAction != newIntentAction
    }

    /**
     * Get the application's global [WorkManager] instance.
     *
     * @return instance of the [WorkManager]
     */
    open fun getWorkManager(): WorkManager {
        // This uses the application context held by WFDUtils, not the Context passed to doWork.
        return WorkManager.getInstance(WFDUtils.getInstance().appContext)
    }

    /**
     * Build a [OneTimeWorkRequest] instance.
     *
     * The work is defined by the [LogoutProcessorWorker] class and a network constraint.
     *
     * @return instance of the built [OneTimeWorkRequest]
     */
    @SuppressLint("EnqueueWork")
    protected open fun getWork(): OneTimeWorkRequest {
        // With a CONNECTED constraint, a logout broadcast while offline waits in the queue and
        // runs once a network is available. It is not dropped.
        val builder: Constraints.Builder = Constraints.Builder()
            // By adding the constraint of having to be connected to a network, the
            // worker can avoid running until the device is back online
            .setRequiredNetworkType(NetworkType.CONNECTED)

        val constraints: Constraints = builder.build()

        // The request is built but not enqueued here, which is why the EnqueueWork lint is
        // suppressed. doWork enqueues it under WORK_NAME.
        val logoutWork = OneTimeWorkRequest.Builder(LogoutProcessorWorker::class.java)
            // Tag the request so it can be looked up by tag using WorkManager APIs
            .addTag(LOGOUT_WORK_REQUEST_TAG)
            .setConstraints(constraints)
            .build()

        return logoutWork
    }
}
