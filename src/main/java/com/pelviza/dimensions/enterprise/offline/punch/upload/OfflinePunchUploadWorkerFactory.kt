/*
 * Builds OfflinePunchUploadWorker instances for WorkManager and injects their database, punch,
 * notification and session dependencies. createWorker matches the requested class name exactly. It
 * returns null for any other worker, which lets WorkManager fall back to its default creation.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload

import android.content.Context

import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters

import com.pelviza.dimensions.enterprise.data.DBMgr
import com.pelviza.dimensions.enterprise.logging.WFDLog
import com.pelviza.dimensions.enterprise.notification.LocalNotificationUtils
import com.pelviza.dimensions.enterprise.offline.punch.OfflinePunchService
import com.pelviza.dimensions.enterprise.session.SessionFactory

/**
 * Factory class for [OfflinePunchUploadWorker]
 */
class OfflinePunchUploadWorkerFactory(
    private val dbMgr: DBMgr,
    private val notificationUtils: LocalNotificationUtils,
    private val offlinePunchService: OfflinePunchService,
    private val sessionFactory: SessionFactory
) : WorkerFactory() {

    companion object {
        private const val LOG_PREFIX = "OfflinePunchUploadWorkerFactory::"
    }

    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? {
        WFDLog.i("${LOG_PREFIX}Creating worker for $workerClassName")

        // Matching uses the fully qualified class name, so any other name, including a subclass's,
        // yields null.
        return when (workerClassName) {
            OfflinePunchUploadWorker::class.java.name -> {
                // Arguments follow the worker constructor's order, with offlinePunchService before
                // notificationUtils, which differs from this factory's own parameter order.
                OfflinePunchUploadWorker(
                        appContext,
                        workerParameters,
                        dbMgr,
                        offlinePunchService,
                        notificationUtils,
                        sessionFactory
                )
            }
            else -> null
        }
    }
}
