/*
 * Calls a map must answer for the punch map screen: location permission and updates, camera moves,
 * the user's own location marker, cluster items built from LocationData, and whether points of
 * interest show.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.fragments.maps

import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.pelviza.dimensions.enterprise.mapping.dto.js.LocationData

/**
 * What the punch map screen asks of a map.
 */
interface MapFragment {
    fun requestLocationUpdates()
    fun disableMyLocation()
    fun locationPermissionIsGranted(): Boolean
    /**
     * The location may be null; without shouldZoom the camera moves but is not asked to zoom.
     */
    fun moveCameraToLocation(location: LatLng?, shouldZoom: Boolean = false)
    fun addMyLocationMarker(location: LocationResult): Marker?
    fun updateMyLocationPosition(location: LocationResult)
    fun setClusterItems(locationData: LocationData)
    fun showPointsOfInterest(show: Boolean)
}
