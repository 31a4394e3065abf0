package com.pelviza.dimensions.enterprise.mapping.presentation.clustering

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

/**
 * Class responsible for rendering the markers on screen, mapping the renderer
 * functionality with the [ClusterRendererController] for providing all the logic
 * behind.
 *
 * @param context the context where the application is running
 * @param map the current instance of [GoogleMap]
 * @param controller the current instance of the [ClusterRendererController]
 * @param manager the current instance of the [ZoomClusterManager]
 */
open class ClusterRenderer(
    context: Context,
    private val map: GoogleMap,
    private val controller: ClusterRendererController,
    private val manager: ZoomClusterManager<ClusterItem>
) : DefaultClusterRenderer<ClusterItem>(context, map, manager) {

    /**
     * Add some icon customization before each clusterItem is rendered
     * in the [ClusterManager]
     */
    override fun onBeforeClusterItemRendered(item: ClusterItem, markerOptions: MarkerOptions) {
        controller.onBeforeClusterItemRendered(item, markerOptions, map)
    }

    /**
     * Assign a tag to the new Marker in order to identify which
     * type of marker item the added marker belongs to
     *
     * @param clusterItem the ClusterItem to be rendered
     * @param marker the newly created Marker for the ClusterItem
     */
    override fun onClusterItemRendered(clusterItem: ClusterItem, marker: Marker) {
        // This tag is what toggleKnownPlacesStaticRadius later reads to find known-place markers.
        controller.onClusterItemRendered(clusterItem, marker)
    }

    /**
     * Update an already rendered marker
     *
     * @param item the ClusterItem that was updated
     * @param marker the Marker that represents the item that was updated
     */
    override fun onClusterItemUpdated(item: ClusterItem, marker: Marker) {
        // The library's own update runs first, so the icon and tag the controller sets afterwards
        // are the ones that remain.
        super.onClusterItemUpdated(item, marker)

        controller.onClusterItemUpdated(item, marker, map)
    }

    fun toggleKnownPlacesStaticRadius(showStaticRadius: Boolean) {
        // Every marker in the manager's collection is passed, and the controller changes only
        // those tagged as known places.
        controller.toggleKnownPlacesStaticRadius(
            showStaticRadius = showStaticRadius,
            markers = manager.markerCollection.markers
        )
    }

    /**
     * Method to retrieve the icon of the [com.google.android.gms.maps.model.Marker]
     * of a specific [ClusterItem]
     *
     * @return the [BitmapDescriptor] of the current [ClusterItem]
     */
    fun retrieveMarkerIcon(item: ClusterItem, map: GoogleMap, selected: Boolean): BitmapDescriptor {
        // selected = true gives the enlarged punch icons; other item types ignore it.
        return controller.retrieveMarkerIcon(item, map, selected)
    }

    fun selectCluster(cluster: Cluster<ClusterItem>?) {
        // This renderer is passed so the controller can look up the markers of the new and
        // previous selection. Null clears the selection.
        controller.selectCluster(cluster, this)
    }

    /**
     * Add some customization into the [Cluster<ClusterItem>]
     * icon before is rendered
     */
    override fun onBeforeClusterRendered(
        cluster: Cluster<ClusterItem>,
        markerOptions: MarkerOptions
    ) {
        controller.onBeforeClusterRendered(cluster, markerOptions)
    }

    /**
     * Update an already rendered [Cluster<ClusterItem>]
     *
     * @param cluster the [ClusterItem] to be updated
     * @param marker the [com.google.android.gms.maps.model.Marker]
     * that represents the item that was updated
     */
    override fun onClusterUpdated(
        cluster: Cluster<ClusterItem>,
        marker: Marker
    ) {
        controller.onClusterUpdated(cluster, marker)
    }

    /**
     * Perform a size checking of the current cluster in order to determine
     * if it should be rendered as a cluster or not
     *
     * @return true if the given cluster has at least 2 or more elements
     * and the zoom level is enough to render the clusters, false otherwise
     */
    override fun shouldRenderAsCluster(cluster: Cluster<ClusterItem>): Boolean {
        // Both conditions must hold. A single item is never drawn as a cluster, and when the
        // manager's zoom check fails, even large groups show as separate markers.
        return cluster.size >= 2 && manager.controller.shouldClusterZoom
    }
}
