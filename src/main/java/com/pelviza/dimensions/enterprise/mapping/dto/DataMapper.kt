/*
 * Defines the base for mappers that turn parsed known places and user punches into map items, with
 * a helper that looks up text by string resource name.
 */
package com.pelviza.dimensions.enterprise.mapping.dto

import android.content.Context
import com.pelviza.dimensions.enterprise.mapping.dto.js.KnownPlace
import com.pelviza.dimensions.enterprise.mapping.dto.js.User
import com.pelviza.dimensions.enterprise.mapping.utils.getStringId

@Suppress("PropertyName")
abstract class DataMapper(private val context: Context) {
    fun getString(resName: String): String = context.getString(context.getStringId(resName))

    /**
     * The return type is List<Any>, so each subclass can narrow it to its own item type.
     */
    abstract fun mapKnownPlaces(knownPlaces: Array<KnownPlace>): List<Any>
    abstract fun mapPunches(users: Array<User>): List<Any>
}
