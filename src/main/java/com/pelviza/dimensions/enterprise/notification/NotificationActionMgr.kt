/*
 * Provides an open default for notification actions that only logs a debug message and ignores the
 * given context and extras.
 */
package com.pelviza.dimensions.enterprise.notification

import android.content.Context
import android.os.Bundle

import com.pelviza.dimensions.enterprise.logging.WFDLog

open class NotificationActionMgr {

    private companion object {
        private const val LOG_PREFIX = "NotificationActionMgr::"
    }

    open fun handleNotificationAction(context: Context?, extras: Bundle?) {
        WFDLog.d("${LOG_PREFIX}Will not handle a notification action")
    }
}
