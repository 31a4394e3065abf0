/*
 * Carries one punch as a text time and a millisecond count, an optional location and geofence
 * method, job and known-place names, and flags alongside counts for comments, exceptions and
 * edits.
 */
package com.pelviza.dimensions.enterprise.mapping.dto.js

import com.google.gson.annotations.SerializedName

data class Punch(
    @SerializedName("dateTime")
    val dateTime: String,
    @SerializedName("dateMilliseconds")
    val dateMilliseconds: Long,
    @SerializedName("location")
    val location: Location?,
    @SerializedName("transfer")
    val transfer: String? = null,
    @SerializedName("hasComments")
    val hasComments: Boolean,
    @SerializedName("commentsCount")
    val commentsCount: Int,
    @SerializedName("hasExceptions")
    val hasExceptions: Boolean,
    @SerializedName("exceptionsCount")
    val exceptionsCount: Int,
    @SerializedName("hasEdits")
    val hasEdits: Boolean,
    @SerializedName("geofenceMethod")
    val geofenceMethod: GeofenceMethod?,
    @SerializedName("jobName")
    val jobName: String,
    @SerializedName("knownPlaceName")
    val knownPlaceName: String)
