/*
 * Debug logging contract that MappingLogger forwards its prefixed messages to.
 */
package com.pelviza.dimensions.enterprise.mapping.utils

interface IMappingLogger {

    fun d(msg: String)
}
