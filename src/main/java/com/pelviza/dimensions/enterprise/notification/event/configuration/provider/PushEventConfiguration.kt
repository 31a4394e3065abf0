/*
 * Supplies open no-op defaults for retrieving and saving push-notification event configuration;
 * both methods only log a debug line and ignore their argument.
 */
package com.pelviza.dimensions.enterprise.notification.event.configuration.provider

import com.pelviza.dimensions.enterprise.logging.WFDLog

open class PushEventConfiguration {

    private companion object {
        private const val LOG_PREFIX = "PushEventConfiguration::"
    }

    open fun retrieveEvenConfiguration(csrfToken: String) {
        WFDLog.d("${LOG_PREFIX}Will not retrieve event configuration for push notifications")
    }

    /**
     * A null response is accepted and is ignored in the same way.
     */
    open fun saveEventConfiguration(eventResponse: String?) {
        WFDLog.d("${LOG_PREFIX}Will not save event configuration for push notifications")
    }
}
