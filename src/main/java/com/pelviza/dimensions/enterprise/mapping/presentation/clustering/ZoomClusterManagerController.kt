/*
 * Keeps a flag that starts true and, on each camera-idle call, is recomputed as zoom below 17; for
 * example, zoom 16.9 gives true and zoom 17.0 gives false.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.clustering

import com.google.android.gms.maps.GoogleMap

class ZoomClusterManagerController(private var map: GoogleMap) {

	private var _shouldClusterZoom = true

	val shouldClusterZoom: Boolean
		get() = _shouldClusterZoom

	fun onCameraIdle() {
		_shouldClusterZoom = map.cameraPosition.zoom < CLUSTER_MAX_ZOOM_LEVEL
	}

	companion object {
		private const val CLUSTER_MAX_ZOOM_LEVEL = 17
	}

}
