/*
 * Forwards debug messages, prefixed with a tag, to an optional logger; when none is set they are
 * dropped.
 */
package com.pelviza.dimensions.enterprise.mapping.utils

object MappingLogger {
    @JvmStatic
    var logger: IMappingLogger? = null

    @JvmStatic
    fun log(message: String, logPrefix: String) {
        logger?.d(logPrefix + "::" + message)
    }
}
