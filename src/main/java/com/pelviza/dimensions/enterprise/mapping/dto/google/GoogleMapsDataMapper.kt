/*
 * Turns known places and users' punches from the parsed payload into Google Maps cluster items,
 * taking titles from string resources by name through the base class getString. Known places map
 * one to one. For each user, in punches come before out punches, and punches without a location
 * are dropped.
 */
package com.pelviza.dimensions.enterprise.mapping.dto.google

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.pelviza.dimensions.enterprise.mapping.dto.DataMapper
import com.pelviza.dimensions.enterprise.mapping.dto.js.KnownPlace
import com.pelviza.dimensions.enterprise.mapping.dto.js.User

class GoogleMapsDataMapper(context: Context) : DataMapper(context) {
    override fun mapKnownPlaces(knownPlaces: Array<KnownPlace>): List<KnownPlaceMarkerItem> {
        return mutableListOf<KnownPlaceMarkerItem>().apply {
            // Every known place gets the same resource title and no snippet.
            knownPlaces.forEach { kp ->
                add(
                    KnownPlaceMarkerItem(
                        radius = kp.radius.toInt(),
                        geofenceMethods = kp.geofenceMethods,
                        name = kp.name,
                        position = LatLng(kp.lat.toDouble(), kp.long.toDouble()),
                        title = getString(KP_STRING_ID),
                        snippet = null
                    )
                )
            }
        }
    }

    /**
     * Output is grouped user by user, in input order. For example, user A with two in punches (one
     * without a location) and one out punch yields A-in, then A-out.
     */
    override fun mapPunches(users: Array<User>): List<PunchMarkerItem> {
        val outputList = mutableListOf<PunchMarkerItem>()
        // An in punch with non-blank transfer text gets the transfer title; null, empty or
        // whitespace-only text gives the plain in-punch title.
        users.forEach { user ->
            val mappedInPunches = user.inPunches.mapNotNull { punch ->
                punch.location?.let { loc ->
                    PunchMarkerItem(
                        userId = user.userID,
                        userName = user.fullName,
                        accuracy = loc.accuracy.toInt(),
                        punchType = PunchMarkerItem.PunchType.IN,
                        position = LatLng(loc.lat.toDouble(), loc.long.toDouble()),
                        dateTime = punch.dateTime,
                        dateTimeMs = punch.dateMilliseconds,
                        transfer = punch.transfer,
                        title = getString(if (punch.transfer.isNullOrBlank()) IN_PUNCH else IN_PUNCH_TRANSFER),
                        hasComments = punch.hasComments,
                        commentsCount = punch.commentsCount,
                        hasExceptions = punch.hasExceptions,
                        exceptionsCount = punch.exceptionsCount,
                        hasEdits = punch.hasEdits,
                        geofenceMethod = punch.geofenceMethod,
                        jobName = punch.jobName,
                        knownPlaceName = punch.knownPlaceName,
                        snippet = null
                    )
                }
            }
            // Out punches always use the out-punch title, but their transfer text is still copied.
            val mappedOutPunches = user.outPunches.mapNotNull { punch ->
                punch.location?.let { loc ->
                    PunchMarkerItem(
                        userId = user.userID,
                        userName = user.fullName,
                        accuracy = loc.accuracy.toInt(),
                        punchType = PunchMarkerItem.PunchType.OUT,
                        position = LatLng(loc.lat.toDouble(), loc.long.toDouble()),
                        dateTime = punch.dateTime,
                        dateTimeMs = punch.dateMilliseconds,
                        title = getString(OUT_PUNCH),
                        transfer = punch.transfer,
                        hasComments = punch.hasComments,
                        commentsCount = punch.commentsCount,
                        hasExceptions = punch.hasExceptions,
                        exceptionsCount = punch.exceptionsCount,
                        hasEdits = punch.hasEdits,
                        geofenceMethod = punch.geofenceMethod,
                        jobName = punch.jobName,
                        knownPlaceName = punch.knownPlaceName,
                        snippet = null
                    )
                }
            }

            outputList.addAll(mappedInPunches)
            outputList.addAll(mappedOutPunches)
        }

        return outputList
    }

    /**
     * These are resource names resolved through getString at mapping time, not the displayed text.
     */
    companion object {
        private const val IN_PUNCH = "mapping_in_punch"
        private const val IN_PUNCH_TRANSFER = "mapping_in_punch_with_transfer"
        private const val OUT_PUNCH = "mapping_out_punch"
        private const val KP_STRING_ID = "mapping_known_place"
    }
}
