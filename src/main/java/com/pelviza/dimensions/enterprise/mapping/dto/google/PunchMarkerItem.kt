/*
 * Defines the cluster item for one in or out punch, holding the user, time, accuracy, geofence
 * method and comment, exception and edit flags shown for it on a Google map.
 */
package com.pelviza.dimensions.enterprise.mapping.dto.google

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.pelviza.dimensions.enterprise.mapping.dto.js.GeofenceMethod

open class PunchMarkerItem(
    val userId: Int?,
    val userName: String?,
    val accuracy: Int,
    val punchType: PunchType,
    val dateTime: String?,
    val dateTimeMs: Long?,
    val transfer: String? = null,
    val hasComments: Boolean,
    val commentsCount: Int,
    val hasExceptions: Boolean,
    val exceptionsCount: Int,
    val hasEdits: Boolean,
    val geofenceMethod: GeofenceMethod?,
    val jobName: String,
    val knownPlaceName: String,
    private val position: LatLng,
    private val title: String?,
    private val snippet: String?
) : ClusterItem {

    enum class PunchType { IN, OUT }

    /**
     * Only in punches count as transfers, so an out punch with transfer text gives false, as does
     * blank text.
     */
    val isTransfer: Boolean
        get() = punchType == PunchType.IN && !transfer.isNullOrBlank()

    override fun getPosition(): LatLng = position

    override fun getTitle(): String? = title

    override fun getSnippet(): String? = snippet

    /**
     * Requires super.equals, which is Any's reference check for a class that only implements
     * ClusterItem, before comparing user ID, name, position and time in milliseconds.
     */
    override fun equals(other: Any?): Boolean {
        if (super.equals(other) && other is PunchMarkerItem) {
            return userId == other.userId &&
                    userName == other.userName &&
                    position == other.position &&
                    dateTimeMs == other.dateTimeMs
        }

        return false
    }
}
