package com.pelviza.dimensions.enterprise.mapping.presentation.clustering

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.pelviza.dimensions.enterprise.mapping.dto.google.KnownPlaceMarkerItem
import com.pelviza.dimensions.enterprise.mapping.dto.google.PunchMarkerItem
import com.pelviza.dimensions.enterprise.mapping.utils.canDrawKPRealRadius
import com.pelviza.dimensions.enterprise.mapping.utils.getColorId
import com.pelviza.dimensions.enterprise.mapping.utils.getStringId
import com.pelviza.dimensions.enterprise.mapping.utils.provideBitmapDescriptor

/**
 * This class is responsible of associating the different drawables, bitmaps, colors,
 * and BitmapDescriptors with the markers retrieved in the data set
 *
 * @param context the current instance of [Context]
 */
open class ClusterRendererController(private val context: Context) {

    /**
     * These are resource names passed as strings to the lookup helpers, not generated ids.
     */
    companion object {

        // Icons
        private const val IC_KNOWN_PLACE = "punchmap_icon_known_place"
        private const val IC_KNOWN_PLACE_DOT = "punchmap_kp_dot"
        private const val DRAWABLE_NAME_PURPLE = "punchmap_drawable_purple_dot"
        private const val IC_IN_PUNCH = "punchmap_icon_in_punch"
        private const val IC_OUT_PUNCH = "punchmap_icon_out_punch"
        private const val IC_TRANSFER_PUNCH = "punchmap_icon_transfer_punch"

        // Colors
        const val COLOR_KNOWN_PLACE_RADIUS = "punchmap_color_known_place_radius"
        const val COLOR_KNOWN_PLACE_CENTER = "punchmap_color_known_place_center"
        const val COLOR_IN_PUNCH = "punchmap_color_in_punch"
        const val COLOR_OUT_PUNCH = "punchmap_color_out_punch"
        const val COLOR_TRANSFER_PUNCH = "punchmap_color_transfer_punch"

        // Accessibility
        private const val STRING_KNOWN_PLACES = "mapping_known_places_accessibility"
        private const val STRING_PUNCHES = "mapping_punches_accessibility"
        private const val STRING_IN_PUNCHES = "mapping_in_punches_accessibility"
        private const val STRING_TRANSFER_PUNCHES = "mapping_in_punches_with_transfer_accessibility"
        private const val STRING_OUT_PUNCHES = "mapping_out_punches_accessibility"
        private const val STRING_MORE_THAN_100 = "more_than_hundred"

        /**
         * Enlargement for selected items, applied to the scaled punch icons and to the selected
         * cluster's bitmap, e.g. 40 dp becomes 60 dp.
         */
        private const val SCALE_FACTOR = 1.5f
    }

    // Lazily evaluated icons to be reused
    open val knownPlaceIcon: BitmapDescriptor by provideBitmapDescriptor(
        context = context,
        name = IC_KNOWN_PLACE
    )

    open val knownPlaceDot: BitmapDescriptor by provideBitmapDescriptor(
        context = context,
        name = IC_KNOWN_PLACE_DOT
    )

    open val purpleDotIcon: BitmapDescriptor by provideBitmapDescriptor(
        context = context,
        name = DRAWABLE_NAME_PURPLE
    )

    open val outPunchIcon: BitmapDescriptor by provideBitmapDescriptor(
        context = context,
        name = IC_OUT_PUNCH
    )

    open val inPunchIcon: BitmapDescriptor by provideBitmapDescriptor(
        context = context,
        name = IC_IN_PUNCH
    )

    open val transferPunchIcon: BitmapDescriptor by provideBitmapDescriptor(
        context = context,
        name = IC_TRANSFER_PUNCH
    )

    open val outPunchIconScaled: BitmapDescriptor by provideBitmapDescriptor(
        context = context,
        name = IC_OUT_PUNCH,
        scaleFactor = SCALE_FACTOR
    )

    open val inPunchIconScaled: BitmapDescriptor by provideBitmapDescriptor(
        context = context,
        name = IC_IN_PUNCH,
        scaleFactor = SCALE_FACTOR
    )

    open val transferPunchIconScaled: BitmapDescriptor by provideBitmapDescriptor(
        context = context,
        name = IC_TRANSFER_PUNCH,
        scaleFactor = SCALE_FACTOR
    )

    /**
     * Keyed by displayed text, colour name and whether the cluster is the selected one, so the
     * enlarged bitmap of a selected cluster is never given to an unselected one.
     */
    private val bitmapCache = hashMapOf<String, Bitmap>()

    private var selectedCluster: Cluster<ClusterItem>? = null

    /**
     * Method to add customization into each ClusterItem
     * icon before its rendered
     */
    fun onBeforeClusterItemRendered(
        item: ClusterItem,
        markerOptions: MarkerOptions,
        map: GoogleMap
    ) {
        val markerIcon = retrieveMarkerIcon(item, map)

        (item as? KnownPlaceMarkerItem)?.run {
            // Known-place icons are centred on their position; other items keep the default
            // anchor.
            markerOptions.anchor(0.5f, 0.5f)
        }

        markerOptions.title(item.title)
            .position(item.position)
            .icon(markerIcon)
    }

    fun toggleKnownPlacesStaticRadius(
        showStaticRadius: Boolean,
        markers: Collection<Marker>
    ) {
        // Markers whose tag is not a KnownPlaceMarkerItem are left unchanged, including markers
        // not yet tagged by onClusterItemRendered.
        markers.forEach { marker ->
            if (marker.tag is KnownPlaceMarkerItem) {
                val knownPlaceItem = marker.tag as KnownPlaceMarkerItem

                // Hiding the static radius swaps to the dot only for places with a real radius;
                // all others keep the full icon.
                if (!showStaticRadius && knownPlaceItem.shouldDrawRealRadius()) {
                    marker.setIcon(knownPlaceDot)
                } else {
                    marker.setIcon(knownPlaceIcon)
                }
            }
        }
    }

    /**
     * Method to check whether the real radius can be drawn on the current map,
     * in order to return the appropriate [BitmapDescriptor] for the
     * marker icon of the [item]
     *
     * @param item the current [KnownPlaceMarkerItem] to be rendered
     * @return the [BitmapDescriptor] that should be used as the marker
     * icon for the current known place
     */
    fun retrieveKnownPlaceIcon(item: KnownPlaceMarkerItem, map: GoogleMap): BitmapDescriptor {
        val shouldDrawRealRadius = item.shouldDrawRealRadius()
        val canDraw = map.canDrawKPRealRadius()

        // The dot is used only when the item asks for its real radius and the map's check also
        // allows it.
        return if (shouldDrawRealRadius && canDraw) {
            knownPlaceDot
        } else knownPlaceIcon
    }

    /**
     * Assign a tag to the new Marker in order to identify which
     * type of marker item the added marker belongs to
     *
     * @param clusterItem the ClusterItem to be rendered
     * @param marker the newly created Marker for the ClusterItem
     */
    fun onClusterItemRendered(clusterItem: ClusterItem, marker: Marker) {
        marker.tag = clusterItem
    }

    /**
     * Update an already rendered marker
     *
     * @param item the ClusterItem that was updated
     * @param marker the Marker that represents the item that was updated
     */
    fun onClusterItemUpdated(item: ClusterItem, marker: Marker, map: GoogleMap) {
        marker.setIcon(retrieveMarkerIcon(item = item, map = map))
        // The marker is tagged again because the updated item may be a different instance from the
        // one stored at render time.
        marker.tag = item
    }

    fun selectCluster(cluster: Cluster<ClusterItem>?, renderer: ClusterRenderer) {
        val oldSelectedCluster = selectedCluster
        // The field is set before either redraw, so getCanvasBitmap enlarges the new selection and
        // draws the old one at normal size.
        selectedCluster = cluster

        cluster?.let {
            // getMarker can return null when the cluster has no marker on screen; updateCluster
            // then only builds the bitmap.
            updateCluster(cluster, renderer.getMarker(cluster))
        }

        oldSelectedCluster?.let {
            updateCluster(oldSelectedCluster, renderer.getMarker(it))
        }
    }

    fun updateCluster(
        item: Cluster<ClusterItem>,
        marker: Marker?
    ) {
        // The bitmap is drawn anew for the cluster's current selection.
        val (icon, title) = createClusterBitmap(item, ignoreCache = true)

        marker?.setIcon(icon)
        marker?.title = title
    }

    /**
     * Method to retrieve the icon of the [Marker] of a specific [ClusterItem]
     *
     * @return the [BitmapDescriptor] of the current [ClusterItem]
     */
    fun retrieveMarkerIcon(
        item: ClusterItem,
        map: GoogleMap,
        selected: Boolean = false
    ): BitmapDescriptor {
        return when (item) {

            is KnownPlaceMarkerItem -> {
                if (item.shouldDrawRealRadius()) {
                    retrieveKnownPlaceIcon(item = item, map)
                } else knownPlaceIcon
            }

            is PunchMarkerItem -> retrievePunchMarkerIcon(
                item = item, isSelected = selected
            )
            else -> purpleDotIcon
        }
    }

    /**
     * Auxiliary method to retrieve the correct [BitmapDescriptor] corresponding a specific [PunchMarkerItem]
     * type
     *
     * @return the [BitmapDescriptor] of the current [ClusterItem]
     */
    private fun retrievePunchMarkerIcon(
        item: PunchMarkerItem,
        isSelected: Boolean
    ): BitmapDescriptor {
        // Transfer is checked before punch type, and every non-transfer punch that is not IN gets
        // the out icon.
        return if (item.isTransfer) {
            if (isSelected) transferPunchIconScaled else transferPunchIcon
        } else if (item.punchType == PunchMarkerItem.PunchType.IN) {
            if (isSelected) inPunchIconScaled else inPunchIcon
        } else {
            if (isSelected) outPunchIconScaled else outPunchIcon
        }
    }

    fun onBeforeClusterRendered(
        item: Cluster<ClusterItem>,
        markerOptions: MarkerOptions
    ) {
        val (clusterIcon, clusterTitle) = createClusterBitmap(item)

        markerOptions
            .icon(clusterIcon)
            .title(clusterTitle)
            .anchor(0.5f, 0.5f)
    }

    fun onClusterUpdated(
        cluster: Cluster<ClusterItem>,
        marker: Marker
    ) {
        val (clusterIcon, clusterTitle) = createClusterBitmap(cluster)

        marker.setIcon(clusterIcon)
        marker.title = clusterTitle
    }

    /**
     * Method to create the appropriate bitmap for the current cluster
     * It renders a Bitmap with an Oval and the count of [ClusterItem] inside
     *
     * @return the [BitmapDescriptor] of the cluster icon and its accessibility title
     */
    fun createClusterBitmap(
        cluster: Cluster<ClusterItem>,
        ignoreCache: Boolean = false
    ): Pair<BitmapDescriptor, String> {

        val markerItems = cluster.items
        var inPunches = 0
        var outPunches = 0
        var transferPunches = 0
        var knownPlaces = 0

        markerItems.forEach { item ->
            if (item is PunchMarkerItem) {

                // A transfer is counted only as a transfer, never also as IN or OUT. Punches of
                // other types and other item classes are not counted, so totalItems can be below
                // the cluster size.
                if (item.isTransfer) transferPunches++
                else if (item.punchType == PunchMarkerItem.PunchType.IN) inPunches++
                else if (item.punchType == PunchMarkerItem.PunchType.OUT) outPunches++

            } else if (item is KnownPlaceMarkerItem) {

                knownPlaces++
            }
        }
        val totalItems = inPunches + outPunches + transferPunches + knownPlaces

        // All the items of the cluster are of the same type
        val isSingleTypeCluster = totalItems > 0 && (
                knownPlaces == totalItems || outPunches == totalItems ||
                        transferPunches == totalItems || inPunches == totalItems
        )

        val color: String
        val contentDescription: String

        // Colour and text reflect a type only when every counted item shares it, e.g. 3 out
        // punches give the out colour, while 2 in plus 1 out give the generic in-punch colour.
        if (isSingleTypeCluster) {
            when {
                outPunches > 0 -> {
                    color = COLOR_OUT_PUNCH
                    contentDescription = STRING_OUT_PUNCHES
                }

                transferPunches > 0 -> {
                    color = COLOR_TRANSFER_PUNCH
                    contentDescription = STRING_TRANSFER_PUNCHES
                }

                inPunches > 0 -> {
                    color = COLOR_IN_PUNCH
                    contentDescription = STRING_IN_PUNCHES
                }

                knownPlaces > 0 -> {
                    color = COLOR_KNOWN_PLACE_CENTER
                    contentDescription = STRING_KNOWN_PLACES
                }

                else -> {
                    color = COLOR_IN_PUNCH
                    contentDescription = STRING_PUNCHES
                }
            }
        } else {
            // Mixed clusters, and clusters with no counted items, fall back to the in-punch colour
            // with the generic punches text.
            color = COLOR_IN_PUNCH
            contentDescription = STRING_PUNCHES
        }

        // The accessibility title always carries the exact count, even when the icon text is
        // capped.
        val markerTitle = context.getString(context.getStringId(contentDescription), totalItems)
        // Counts of 100 or more show the more_than_hundred string instead of digits, so 150 is
        // never printed.
        val textValue = if (totalItems > 99) {

            context.getString(context.getStringId(STRING_MORE_THAN_100))
        } else {
            totalItems.toString()
        }

        return Pair(
            BitmapDescriptorFactory.fromBitmap(
                getCanvasBitmap(
                    text = textValue, colorName = color, cluster = cluster, ignoreCache = ignoreCache
                )
            ), markerTitle
        )
    }

    /**
     * Auxiliary method to return a Bitmap with the count of elements
     * inside an specific cluster
     *
     * @param text the number to be displayed inside the marker
     * @param colorName the name of the color to be filled
     * @param cluster the cluster item where this bitmap will be displayed
     * @return a filled [Bitmap]
     */
    fun getCanvasBitmap(
        text: String,
        colorName: String,
        cluster: Cluster<ClusterItem>,
        ignoreCache: Boolean
    ): Bitmap {
        val cacheKey = text + colorName + (cluster == selectedCluster)

        if (bitmapCache.containsKey(cacheKey) && !ignoreCache) {
            return bitmapCache[cacheKey]!!
        }
        val pixelsFactor = context.resources.displayMetrics.density

        // The diameter in pixels comes from 40 dp, e.g. density 2.0 gives 80 px, or 120 px for the
        // selected cluster.
        val shapeSize = if (cluster == selectedCluster) {
            40f * pixelsFactor * SCALE_FACTOR
        } else {
            40f * pixelsFactor
        }
        val bitmapSize = shapeSize.toInt()

        val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val rect = RectF(0.0f, 0.0f, shapeSize, shapeSize)
        val paint = Paint().apply { setColor(ContextCompat.getColor(context, context.getColorId(colorName))) }
        canvas.drawOval(rect, paint)

        paint.apply {
            textAlign = Paint.Align.CENTER
            this.color = Color.WHITE
            // Text height is a third of the diameter, e.g. about 26.7 px on an 80 px circle.
            textSize = shapeSize / 3
        }

        val xPos: Float = canvas.width / 2f
        // ascent is negative, so subtracting half of descent + ascent moves the baseline down and
        // centres the glyphs vertically.
        val yPos: Float = ((canvas.height / 2) - ((paint.descent() + paint.ascent()) / 2))
        canvas.drawText(text, xPos, yPos, paint)
        // The bitmap is stored even when the cache was bypassed, replacing any earlier bitmap
        // under this key.
        bitmapCache[cacheKey] = bitmap
        return bitmap
    }
}
