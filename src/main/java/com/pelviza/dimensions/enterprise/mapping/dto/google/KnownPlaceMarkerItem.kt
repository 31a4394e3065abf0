/*
 * Defines the cluster item for a known place on a Google map, carrying its radius, its geofence
 * methods and a ground overlay that starts as null and can be set later.
 */
package com.pelviza.dimensions.enterprise.mapping.dto.google

import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.pelviza.dimensions.enterprise.mapping.dto.MapInputDataStorage
import com.pelviza.dimensions.enterprise.mapping.dto.js.GeofenceMethod

open class KnownPlaceMarkerItem(
    val radius: Int,
    val geofenceMethods: List<GeofenceMethod>?,
    var groundOverlay: GroundOverlay? = null,
    val name: String,
    private val position: LatLng,
    private val title: String?,
    private val snippet: String?
) : ClusterItem {

    /**
     * True only when GPS is among the methods and the shared useKnownPlaceRadius flag is exactly
     * true. Null methods or a null flag (its value after reset) give false.
     */
    fun shouldDrawRealRadius(): Boolean =
        geofenceMethods?.contains(GeofenceMethod.GPS) == true && MapInputDataStorage.useKnownPlaceRadius == true

    override fun getPosition(): LatLng = position

    override fun getTitle(): String? = title

    override fun getSnippet(): String? = snippet
}
