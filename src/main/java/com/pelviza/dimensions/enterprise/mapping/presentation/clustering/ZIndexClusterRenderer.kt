/*
 * Gives every cluster marker and every single-item marker this renderer builds the zIndex passed
 * in, so that renderers built with different values stack their markers in a fixed order.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.clustering

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem

class ZIndexClusterRenderer(
	val zIndex: Float,
	context: Context,
	map: GoogleMap,
	controller: ClusterRendererController,
	manager: ZoomClusterManager<ClusterItem>
) : ClusterRenderer(context, map, controller, manager) {

	override fun onBeforeClusterRendered(cluster: Cluster<ClusterItem>, markerOptions: MarkerOptions) {
		super.onBeforeClusterRendered(cluster, markerOptions)
		// This is set after the base call, so it overrides any zIndex the base class put on the
		// options.
		markerOptions.zIndex(zIndex)
	}

	override fun onBeforeClusterItemRendered(item: ClusterItem, markerOptions: MarkerOptions) {
		super.onBeforeClusterItemRendered(item, markerOptions)
		markerOptions.zIndex(zIndex)
	}

}
