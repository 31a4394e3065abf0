/*
 * Extends the maps-utils ClusterManager so that, each time the camera stops moving, the usual
 * re-clustering runs first and then the controller refreshes its zoom flag.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.clustering

import android.content.Context
import androidx.annotation.CallSuper
import com.google.android.gms.maps.GoogleMap
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.collections.MarkerManager

open class ZoomClusterManager<T : ClusterItem>(
	context: Context,
	map: GoogleMap,
	markerManager: MarkerManager,
	val controller: ZoomClusterManagerController
) : ClusterManager<T>(context, map, markerManager) {

	/**
	 * Subclasses must call super, or the controller's flag stops updating.
	 */
	@CallSuper
	override fun onCameraIdle() {
		super.onCameraIdle()
		controller.onCameraIdle()
	}

}
