/*
 * Logs, with the sender ID masked, that push registration and deregistration are skipped; neither
 * method contacts a service, and both are open so subclasses can override them.
 */
package com.pelviza.dimensions.enterprise.util

import com.pelviza.dimensions.enterprise.logging.WFDLog

open class PushNotificationUtils () {

    open fun register(senderId: String?) {
        WFDLog.d(LOG_PREFIX + "Will not register senderID: " + WFDLog.mask(senderId))
    }

    open fun deregister() {
        WFDLog.d(LOG_PREFIX + "Will not deregister senderID")
    }

    private companion object {
        private const val LOG_PREFIX = "PushNotificationUtils::"
    }
}
