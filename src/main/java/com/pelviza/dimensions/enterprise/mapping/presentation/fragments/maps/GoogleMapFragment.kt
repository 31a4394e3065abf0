/*
 * Shows punches and known places on a Google Map, groups them into clusters, draws radius overlays
 * for known places and tracks the user's location. onViewCreated asks for the map asynchronously
 * and starts observing the shared view model. onMapReady sets the camera and click listeners,
 * builds two cluster managers that share one controller and one MarkerManager, and then asks the
 * view model for location data. Each data or filter emission goes through setClusterItems, which
 * maps, filters and reclusters the items and rebuilds the overlays. Zoom changes run a debounced
 * pass that chooses between real-radius overlays and static radii. The timecard flag from the
 * arguments decides which cluster set reacts to clicks, whether the user's location is tracked and
 * whether the camera fits the punches.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.fragments.maps

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageButton
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.VisibleForTesting
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentContainerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.SphericalUtil
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.collections.MarkerManager
import com.pelviza.dimensions.enterprise.mapping.dto.google.GoogleMapsDataMapper
import com.pelviza.dimensions.enterprise.mapping.dto.google.KnownPlaceMarkerItem
import com.pelviza.dimensions.enterprise.mapping.dto.google.PunchMarkerItem
import com.pelviza.dimensions.enterprise.mapping.dto.js.LocationData
import com.pelviza.dimensions.enterprise.mapping.presentation.MappingSharedViewModel
import com.pelviza.dimensions.enterprise.mapping.presentation.clustering.ClusterRenderer
import com.pelviza.dimensions.enterprise.mapping.presentation.clustering.ClusterRendererController
import com.pelviza.dimensions.enterprise.mapping.presentation.clustering.ZIndexClusterRenderer
import com.pelviza.dimensions.enterprise.mapping.presentation.clustering.ZoomClusterManager
import com.pelviza.dimensions.enterprise.mapping.presentation.clustering.ZoomClusterManagerController
import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.BaseFragment
import com.pelviza.dimensions.enterprise.mapping.utils.MappingLogger
import com.pelviza.dimensions.enterprise.mapping.utils.canDrawKPRealRadius
import com.pelviza.dimensions.enterprise.mapping.utils.createBitmap
import com.pelviza.dimensions.enterprise.mapping.utils.getLayoutId
import com.pelviza.dimensions.enterprise.mapping.utils.getRawResourceId
import com.pelviza.dimensions.enterprise.mapping.utils.getStringId
import com.pelviza.dimensions.enterprise.mapping.utils.getViewId
import com.pelviza.dimensions.enterprise.mapping.utils.toLatLng

/**
 * Open class whose collaborators are exposed through VisibleForTesting fields and open provider
 * methods, so tests can swap them in a subclass.
 */
open class GoogleMapFragment : BaseFragment(), OnMapReadyCallback, MapFragment {

    /**
     * Assigned in onMapReady and null before that, so every use goes through a safe call.
     */
    @VisibleForTesting
    var knownPlacesClusterRenderer: ClusterRenderer? = null
    /**
     * Built in onMapReady with the same controller and MarkerManager as the known-places manager.
     */
    @VisibleForTesting
    var punchesClusterManager: ZoomClusterManager<ClusterItem>? = null
    @VisibleForTesting
    var knownPlacesClusterManager: ZoomClusterManager<ClusterItem>? = null
    /**
     * A standalone marker added for a selected punch when no marker for it exists in the punch
     * collection; the next selection removes it.
     */
    @VisibleForTesting
    var lastAddedMarkerObject: Marker? = null
    /**
     * An existing punch marker whose icon was switched to the selected form; the next selection
     * restores its normal icon.
     */
    @VisibleForTesting
    var lastModifiedMarkerObject: Marker? = null


    companion object {

        /**
         * Zoom used by moveCameraToLocation when asked to zoom.
         */
        @VisibleForTesting
        const val CAMERA_ZOOM_LEVEL = 17f
        /**
         * Draw order from top down: my location 1000, selected punch 200, punches 100, known
         * places 10.
         */
        const val SELECTED_PUNCH_Z_INDEX = 200f
        @VisibleForTesting
        const val PUNCHES_Z_INDEX = 100f
        @VisibleForTesting
        const val KNOWN_PLACES_Z_INDEX = 10f
        private const val MY_LOCATION_ICON_NAME = "punchmap_icon_my_location"
        private const val MY_LOCATION_Z_INDEX = 1000f
        private const val LOG_TAG = "GoogleMapFragment"
        private const val STRING_YOUR_LOCATION = "mapping_your_location"
        private const val STRING_PERMISSION_ID = "location_permissions_not_granted"
        private const val LAYOUT_ID = "fragment_google_map"
        /**
         * Padding in pixels around the bounds passed to newLatLngBounds in centerToPunches.
         */
        private const val PUNCHES_CENTER_PADDING = 100
        /**
         * Distance in metres from the punches' centre to each added corner point, which gives a
         * minimum area the camera must show.
         */
        private const val PUNCHES_CAMERA_DIAGONAL = 450.0
        private const val HEADING_NORTH_EAST = 45.0
        private const val HEADING_SOUTH_WEST = 225.0
        private const val MY_LOCATION_BUTTON_ID = "my_location_button"
        private const val IS_TIMECARD = "IS_TIMECARD"
        private const val PUNCHMAP_KP_GRADIENT = "punchmap_kp_gradient"
        private const val MAP_FRAGMENT_NAME = "map"
        private const val RAW_MAP_STYLE = "map_style"
        /**
         * Location update interval in milliseconds, so 10 seconds.
         */
        private const val LOCATION_UPDATE_INTERVAL = 10000L
        /**
         * Keeps the flag in the fragment arguments, which the framework restores when it recreates
         * the fragment.
         */
        fun newInstance(isTimeCard: Boolean): GoogleMapFragment =
            GoogleMapFragment().apply {
                arguments = bundleOf(IS_TIMECARD to isTimeCard)
            }

    }

    @VisibleForTesting
    open val myLocationButton: ImageButton by bindView(MY_LOCATION_BUTTON_ID)
    @VisibleForTesting
    open val mapContainerFragmentView: FragmentContainerView by bindView(MAP_FRAGMENT_NAME)
    @VisibleForTesting
    var googleMap: GoogleMap? = null
    @VisibleForTesting
    open val dataMapper: GoogleMapsDataMapper? by provideDataMapper()
    @VisibleForTesting
    open val locationClient: FusedLocationProviderClient by provideLocationProviderClient()
    private var currentLocation: Location? = null
    /**
     * Read lazily from the arguments; it is false when there are no arguments or no stored flag.
     */
    @VisibleForTesting
    open val isTimeCard: Boolean by lazy {
        arguments?.getBoolean(IS_TIMECARD, false) ?: false
    }

    private var myLocationMarker: Marker? = null
    @VisibleForTesting
    open val locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            locationResult?.let {
                MappingLogger.log("User location callback - ${locationResult}.", LOG_TAG)
                // The current location would be null if this is the first load.
                when (currentLocation) {
                    null -> {
                        myLocationMarker = addMyLocationMarker(locationResult)

                        //Center map to known locationResult.
                        moveCameraToLocation(locationResult.lastLocation.toLatLng(), true)
                    }
                    else -> updateMyLocationPosition(locationResult)
                }
                // Stored after the branch, because the branch depends on whether a previous
                // location existed; the my-location button also centres on this value.
                currentLocation = locationResult.lastLocation

            }
        }
    }

    /**
     * High-accuracy updates every 10 seconds, delivered to locationCallback on the main looper.
     */
    @VisibleForTesting
    open val locationRequest: LocationRequest =
        LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            interval = LOCATION_UPDATE_INTERVAL
        }

    @VisibleForTesting
    var punchesClusterRenderer: ClusterRenderer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(requireContext().getLayoutId(LAYOUT_ID), container, false)

    /**
     * The super call comes first, then the async map request; the observers may fire before the
     * map is ready, when the cluster managers are still null.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        doSuper(view, savedInstanceState)

        // Hidden in timecard mode, where onMapReady never starts location tracking.
        myLocationButton.isVisible = !isTimeCard

        getSupportMapFragment().getMapAsync(this)
        listenToLiveData()

        // Before the first fix currentLocation is null, so moveCameraToLocation ignores the click.
        myLocationButton.setOnClickListener {
            moveCameraToLocation(currentLocation?.toLatLng(), true)
        }
    }

    /**
     * Observers are tied to viewLifecycleOwner, so they stop when the view is destroyed.
     */
    private fun listenToLiveData() {

        // In timecard mode the camera is fitted to the punches before the clusters are rebuilt.
        viewModel.locationData.observe(viewLifecycleOwner) { locationData ->
            if (isTimeCard) centerToPunches(locationData)
            setClusterItems(locationData)
        }

        // Reapplies the new filter to the current data; with no data yet, an empty LocationData
        // clears both cluster sets.
        viewModel.filterOptions.observe(viewLifecycleOwner) { filterOptions ->
            setClusterItems(viewModel.locationData.value ?: LocationData(null, emptyArray(), emptyArray()))
            // Map points of interest are shown unless the filter hides them.
            showPointsOfInterest(filterOptions.hidePointsOfInterest.not())
        }

        viewModel.markerAction.observe(viewLifecycleOwner) { action ->
            when (action) {
                is MappingSharedViewModel.MarkerAction.SelectClusterItem ->
                    selectClusterItemAction(action)
                is MappingSharedViewModel.MarkerAction.SelectCluster ->
                    selectClusterAction(action)
            }
        }
    }

    /**
     * The camera moves to the item only when the action asks for focus; known places are focused
     * but never get a selected marker.
     */
    private fun selectClusterItemAction(action: MappingSharedViewModel.MarkerAction.SelectClusterItem) {
        action.clusterItem.takeIf { action.focus }?.let {
            moveCameraToLocation(it.position)
        }
        // Only punches are selected here.
        if (action.clusterItem is PunchMarkerItem) {
            selectMarkerFromCluster(action.clusterItem)
        }
    }

    /**
     * The type of the cluster's first item picks the renderer to update; a null cluster clears the
     * selection in both renderers.
     */
    private fun selectClusterAction(action: MappingSharedViewModel.MarkerAction.SelectCluster) {
        val selectedCluster = action.cluster?.items?.toList()?.get(0)

        if (selectedCluster == null) {
            punchesClusterRenderer?.selectCluster(null)
            knownPlacesClusterRenderer?.selectCluster(null)
        }

        if (selectedCluster is PunchMarkerItem) {
            punchesClusterRenderer?.selectCluster(action.cluster)
        }

        if (selectedCluster is KnownPlaceMarkerItem) {
            knownPlacesClusterRenderer?.selectCluster(action.cluster)
        }
    }


    /**
     * Sends a focus event from the map container so accessibility services move focus onto the
     * map.
     */
    fun accessibilityFocusMap() {
        mapContainerFragmentView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }

    /**
     * A null item only clears the previous selection; otherwise the previous selection is undone
     * first, so at most one punch looks selected.
     */
    private fun selectMarkerFromCluster(item: PunchMarkerItem?) {
        lastAddedMarkerObject?.remove()

        // Restore the unselected icon of the previously selected marker.
        lastModifiedMarkerObject?.apply {
            // The marker tag holds the ClusterItem the renderer needs to rebuild the unselected
            // icon.
            val markerIcon =
                punchesClusterRenderer?.retrieveMarkerIcon(this.tag as ClusterItem, googleMap!!, false)
            this.setIcon(markerIcon)
        }

        // Both references are cleared before the new selection, so a failed lookup leaves neither
        // one stale.
        lastModifiedMarkerObject = null
        lastAddedMarkerObject = null

        // Add or modify marker pin.
        item?.let { markerItem ->
            punchesClusterManager?.markerCollection?.markers?.find { marker ->
                (marker.tag as? PunchMarkerItem) == markerItem
            }?.also { marker ->
                val markerIcon =
                    punchesClusterRenderer?.retrieveMarkerIcon(marker.tag as ClusterItem, googleMap!!, true)
                // When the punch is drawn as its own marker, its icon is swapped in place. The run
                // block after this returns Unit and never null, so the elvis branch runs only when
                // no marker is found, for example when the punch is inside a cluster, and a
                // separate selected marker is added.
                marker.setIcon(markerIcon)
            }?.run {
                lastModifiedMarkerObject = this
            } ?: run {
                addSelectedPunchMarker(markerItem)?.also { lastAddedMarkerObject = it }
            }
        }
    }

    /**
     * Collects the coordinates of every in and out punch, skips punches without a location, and
     * animates the camera to fit them plus a minimum area.
     */
    private fun centerToPunches(locationData: LocationData) {
        googleMap ?: return

        val bounds = LatLngBounds.Builder()

        val points = locationData.punches.flatMap { it.inPunches + it.outPunches.toList() }
            .mapNotNull { it.location?.toLatLng() }
        // Bounds can't be built without any point.
        if (points.isEmpty()) return
        points.forEach { point -> bounds.include(point) }

        // Centre of the box around the punches; the offsets below are measured from it.
        val center = bounds.build().center

        // A point 450 m away at heading 45°, about 318 m north and 318 m east of the centre.
        val northEastBoundCard =
            SphericalUtil.computeOffset(center, PUNCHES_CAMERA_DIAGONAL, HEADING_NORTH_EAST)
        val southWestBoundCard =
            SphericalUtil.computeOffset(center, PUNCHES_CAMERA_DIAGONAL, HEADING_SOUTH_WEST)

        // With a single punch the bounds grow to a box about 636 m on each side around it. When
        // the punches already spread wider, both offset points lie inside and the bounds do not
        // change.
        bounds.include(northEastBoundCard).include(southWestBoundCard)

        val cameraUpdate = CameraUpdateFactory.newLatLngBounds(
            bounds.build(), PUNCHES_CENTER_PADDING
        )

        googleMap?.animateCamera(cameraUpdate)
        MappingLogger.log("Centering to fit all punches.", LOG_TAG)
    }

    /**
     * Wraps the super call so a test subclass can skip it.
     */
    @VisibleForTesting
    open fun doSuper(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops updates that would otherwise go on reaching locationCallback, which works on this
        // fragment's map and marker.
        locationClient.removeLocationUpdates(locationCallback)
        // A new view gets a new map, which needs its own location marker and first centring.
        currentLocation = null
        myLocationMarker = null
    }

    // This function works as a two stepped approach. If the user already granted permissions we get the user location and show it.
    // If the permissions were not granted, then we request it from the user the first time, and check again.
    private fun showMyLocation() {
        // When permission is missing, the permission launcher's result decides whether updates
        // start.
        when (locationPermissionIsGranted()) {
            true -> requestLocationUpdates()
            false -> requestLocationPermissions()
        }
    }

    /**
     * Depends on googleMap already being set, so it may only be called from onMapReady after the
     * assignment.
     */
    @VisibleForTesting
    open fun provideClusterManager(
        zoomClusterManagerController: ZoomClusterManagerController,
        markerManager: MarkerManager
    ): ZoomClusterManager<ClusterItem> = ZoomClusterManager(
        requireContext(),
        googleMap!!,
        markerManager,
        zoomClusterManagerController
    )

    /**
     * Also dereferences googleMap, so the same ordering rule applies.
     */
    @VisibleForTesting
    open fun provideZoomClusterManagerController(): ZoomClusterManagerController =
        ZoomClusterManagerController(googleMap!!)

    /**
     * Each renderer uses the given z-index for its markers and draws through the given cluster
     * manager.
     */
    @VisibleForTesting
    open fun provideClusterRenderer(
        zIndex: Float,
        clusterManager: ZoomClusterManager<ClusterItem>
    ): ZIndexClusterRenderer = ZIndexClusterRenderer(
        zIndex,
        requireContext(),
        googleMap!!,
        ClusterRendererController(requireContext()),
        clusterManager,
    )

    override fun onMapReady(map: GoogleMap) {
        MappingLogger.log("Google Map Loaded.", LOG_TAG)
        // Assigned before the providers run, because they dereference googleMap.
        googleMap = map.apply {
            mapType = GoogleMap.MAP_TYPE_NORMAL
            uiSettings.isMapToolbarEnabled = false
        }

        // Both cluster sets recluster once the camera stops moving.
        map.setOnCameraIdleListener {
            punchesClusterManager?.onCameraIdle()
            knownPlacesClusterManager?.onCameraIdle()
        }

        // A tap on empty map closes any open bottom sheet.
        map.setOnMapClickListener {
            viewModel.sendAction(MappingSharedViewModel.Action.CloseBottomSheetModal)
        }

        // lastCameraZoom starts at -1, so the first move always counts as a zoom change; pans at
        // the same zoom do nothing here.
        map.setOnCameraMoveListener {
            // Checking first if there is an actual change in the zoom, so as to check for updates in the Known Places overlays.
            if (lastCameraZoom != map.cameraPosition.zoom) {
                lastCameraZoom = map.cameraPosition.zoom
                viewModel.sendAction(MappingSharedViewModel.Action.CloseBottomSheetModal)
                updateKnownPlaces()
            }
        }

        // Records the zoom when a gesture starts, so the move listener reacts only if the zoom
        // changes during the gesture.
        map.setOnCameraMoveStartedListener {
            MappingLogger.log("On Camera Move Started. new zoom: ${map.cameraPosition.zoom}", LOG_TAG)
            lastCameraZoom =
                googleMap?.cameraPosition?.zoom ?: return@setOnCameraMoveStartedListener
        }

        //Initialize custom ClusterManager for Punches and Known Places.
        val clusterManagerController = provideZoomClusterManagerController()
        val markerCollection = MarkerManager(map)

        // User locations should only be visible in the punch card view
        if(!isTimeCard) {
            // Check for location permissions.
            showMyLocation()
        }

        // In timecard mode punches open bottom sheets and known places do not; outside it, the
        // reverse. Returning true marks every click as handled in both modes.
        punchesClusterManager = provideClusterManager(
            zoomClusterManagerController = clusterManagerController,
            markerManager = markerCollection
        ).apply {
            punchesClusterRenderer =
                provideClusterRenderer(zIndex = PUNCHES_Z_INDEX, clusterManager = this)
                    .also { setRenderer(it) }

            // Set click listeners.
            setOnClusterItemClickListener { item ->
                if (isTimeCard) viewModel.sendAction(MappingSharedViewModel.Action.ShowBottomSheetModal(item))
                true
            }

            setOnClusterClickListener { cluster ->
                if (isTimeCard) viewModel.sendAction(MappingSharedViewModel.Action.ShowClusterBottomSheetModal(cluster))
                true
            }
        }

        knownPlacesClusterManager = provideClusterManager(
            zoomClusterManagerController = clusterManagerController,
            markerManager = markerCollection
        ).apply {
            knownPlacesClusterRenderer =
                provideClusterRenderer(zIndex = KNOWN_PLACES_Z_INDEX, clusterManager = this)
                    .also { setRenderer(it) }

            // Set click listeners.
            setOnClusterItemClickListener { item ->
                if (!isTimeCard) viewModel.sendAction(MappingSharedViewModel.Action.ShowBottomSheetModal(item))
                true
            }

            setOnClusterClickListener { cluster ->
                if (!isTimeCard) viewModel.sendAction(MappingSharedViewModel.Action.ShowClusterBottomSheetModal(cluster))
                true
            }
        }

        // Turns off the map's built-in location layer; the user's position is shown by the custom
        // marker from locationCallback.
        disableMyLocation()
        // The data comes back through the locationData observer, which now finds both cluster
        // managers ready.
        viewModel.sendAction(MappingSharedViewModel.Action.GetLocationData)
    }

    /**
     * Holds the pending overlay update so the next call can cancel it.
     */
    private var knownPlaceJobRunnable: Runnable? = null
    private val knownPlaceJobHandler = Handler(Looper.getMainLooper())

    // Debounces the update of the known place overlays, so it runs once the clusters have been rendered.
    private fun updateKnownPlaces() {
        knownPlaceJobRunnable?.let {
            knownPlaceJobHandler.removeCallbacks(it)
        }

        knownPlaceJobRunnable = Runnable {
            // Markers are keyed by position string, the same key as kpOverlayCache, so an overlay
            // shows only when its place is drawn as its own marker and not inside a cluster.
            val visibleIds = knownPlacesClusterManager?.markerCollection?.markers?.map { it.position.toString() } ?: emptyList()
            val pastThreshold = googleMap.canDrawKPRealRadius()

            kpOverlayCache.forEach { (key: String, value: KnownPlaceMarkerItem) ->
                value.groundOverlay?.isVisible = pastThreshold && visibleIds.contains(key)
            }

            // The static radius is shown only when the real radius overlays can't be drawn.
            if (pastThreshold) {
                knownPlacesClusterRenderer?.toggleKnownPlacesStaticRadius(false)
            } else {
                knownPlacesClusterRenderer?.toggleKnownPlacesStaticRadius(true)
            }
        }.also {
            // Delay the job to give the renderer a chance to finish its job.
            knownPlaceJobHandler.postDelayed(it, 700)
        }
    }

    /**
     * Registered while the fragment is being built, as the Activity Result API requires. If at
     * least one permission is granted, updates start; if both are denied, a toast is shown.
     */
    @VisibleForTesting
    open val requestPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            if (!permissions.values.contains(true)) {
                Toast.makeText(
                    requireContext(),
                    requireContext().getStringId(STRING_PERMISSION_ID),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                requestLocationUpdates()
            }
        }

    /**
     * Asks for fine and coarse location together; either one is enough for
     * locationPermissionIsGranted.
     */
    private fun requestLocationPermissions() {
        MappingLogger.log("Attempting to request location permission.", LOG_TAG)
        requestPermissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    /**
     * Within this class it is reached only after a permission check or a grant from the launcher.
     */
    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates() {
        MappingLogger.log("Requesting user location updates.", LOG_TAG)

        locationClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper()
        )
    }

    /**
     * Looks up the child map fragment by a resource id resolved at runtime; the cast throws if
     * that fragment is not a SupportMapFragment.
     */
    @VisibleForTesting
    open fun getSupportMapFragment(): SupportMapFragment =
        childFragmentManager.findFragmentById(requireContext().getViewId("map")) as SupportMapFragment

    override fun disableMyLocation() {
        MappingLogger.log("Hiding my location icon.", LOG_TAG)
        googleMap?.isMyLocationEnabled = false
    }

    /**
     * True when either fine or coarse location is granted.
     */
    override fun locationPermissionIsGranted(): Boolean =
        ActivityCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                ||
                ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED


    /**
     * A null location is ignored. shouldZoom true also sets zoom 17; false keeps the current zoom.
     */
    override fun moveCameraToLocation(location: LatLng?, shouldZoom: Boolean) {
        location?.let {
            MappingLogger.log("Moving camera to $it.", LOG_TAG)

            val cameraUpdate = if (shouldZoom) {
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(location.latitude, location.longitude),
                    CAMERA_ZOOM_LEVEL
                )
            } else {
                CameraUpdateFactory.newLatLng(LatLng(location.latitude, location.longitude))
            }
            googleMap?.animateCamera(cameraUpdate)

        }
    }

    /**
     * Places the custom icon at the result's last location, above every other marker.
     */
    override fun addMyLocationMarker(location: LocationResult): Marker? {
        MappingLogger.log("Adding my location marker - ${location}.", LOG_TAG)
        return googleMap?.addMarker(
            MarkerOptions().icon(getBitmapDescriptor(MY_LOCATION_ICON_NAME))
                .position(
                    LatLng(
                        location.lastLocation.latitude,
                        location.lastLocation.longitude
                    )
                )
                .title(getString(STRING_YOUR_LOCATION))
                .zIndex(MY_LOCATION_Z_INDEX)
        )
    }

    /**
     * Returns null when the map is not ready; otherwise the marker uses the renderer's selected
     * icon and is drawn above ordinary punches.
     */
    private fun addSelectedPunchMarker(marker: PunchMarkerItem): Marker? =
        googleMap?.let {
            it.addMarker(
                MarkerOptions()
                    .icon(punchesClusterRenderer?.retrieveMarkerIcon(marker, it, true))
                    .position(marker.position)
                    .title(marker.title)
                    .zIndex(SELECTED_PUNCH_Z_INDEX)
            )
        }

    /**
     * Looks up a string resource by its name at runtime.
     */
    fun getString(resName: String): String =
        requireContext().getString(requireContext().getStringId(resName))

    /**
     * Builds the icon from a drawable resource found by name.
     */
    open fun getBitmapDescriptor(resName: String): BitmapDescriptor =
        BitmapDescriptorFactory.fromBitmap(resName.createBitmap(requireContext()))



    /**
     * Does nothing if no location marker has been added yet.
     */
    override fun updateMyLocationPosition(location: LocationResult) {
        MappingLogger.log("Update my location Marker", LOG_TAG)

        myLocationMarker?.position = LatLng(
            location.lastLocation.latitude,
            location.lastLocation.longitude
        )
    }

    /**
     * Only punches pass through the view model filter; known places are always shown. Both lists
     * are also sent to the view model.
     */
    override fun setClusterItems(locationData: LocationData) {
        val dataMapper = this.dataMapper ?: return
        val punches = dataMapper.mapPunches(locationData.punches)
        val filteredPunches = viewModel.filterPunchList(punches)
        val knownPlaces = dataMapper.mapKnownPlaces(locationData.knownPlaces)

        viewModel.postGoogleMapKnownPlaces(knownPlaces)
        viewModel.postGoogleMapPunches(filteredPunches)

        MappingLogger.log("Setting new cluster items. punches - ${filteredPunches.size} . Known Places - ${knownPlaces.size}", LOG_TAG)

        punchesClusterManager?.clearItems()
        punchesClusterManager?.addItems(filteredPunches)
        punchesClusterManager?.cluster()

        knownPlacesClusterManager?.clearItems()
        knownPlacesClusterManager?.addItems(knownPlaces)
        // Overlays are rebuilt after the items are added but before reclustering.
        refreshKPGroundOverlays(knownPlaces)
        knownPlacesClusterManager?.cluster()
    }

    /**
     * Removes every cached overlay from the map and clears the cache, then adds overlays only for
     * places that should draw a real radius.
     */
    private fun refreshKPGroundOverlays(knownPlaces: List<KnownPlaceMarkerItem>) {
        kpOverlayCache.forEach {
            it.value.groundOverlay?.remove()
        }

        kpOverlayCache.clear()

        knownPlaces.filter { it.shouldDrawRealRadius() }
            .forEach { kp ->
                addGroundOverlayToMap(kp)
            }
    }

    /**
     * The overlay width is in metres and equals the diameter; a 50 m radius gives a 100 m wide
     * image centred on the place, with its height taken from the image's aspect ratio.
     */
    private fun addGroundOverlayToMap(kp: KnownPlaceMarkerItem) {
        val groundOverlay = GroundOverlayOptions().image(PUNCHMAP_KP_GRADIENT
            .createBitmap(requireContext())
            .let {  BitmapDescriptorFactory.fromBitmap(it) }
        ).position(kp.position, (kp.radius * 2).toFloat())

        // The place enters the cache only if the map was ready and returned an overlay.
        googleMap?.addGroundOverlay(groundOverlay)?.let {
            kp.groundOverlay = it
            kpOverlayCache[getKnownPlaceCacheKey(kp)] = kp
        }
    }

    /**
     * Places at the same position share one key, and the later one replaces the earlier in the
     * cache.
     */
    private fun getKnownPlaceCacheKey(kp: KnownPlaceMarkerItem) = kp.position.toString()

    /**
     * -1 means no zoom has been recorded yet.
     */
    @VisibleForTesting
    var lastCameraZoom: Float = -1f

    /**
     * Maps the position key to each known place whose ground overlay is on the map;
     * updateKnownPlaces toggles their visibility.
     */
    private val kpOverlayCache = HashMap<String, KnownPlaceMarkerItem>()

    /**
     * A null style restores the default map look; otherwise a raw style resource hides the points
     * of interest.
     */
    override fun showPointsOfInterest(show: Boolean) {
        MappingLogger.log("Points of interest showing - $show", LOG_TAG)
        val style = if (show) null else getMapStyleWithoutPointsOfInterest()
        googleMap?.setMapStyle(style)
    }

    @VisibleForTesting
    open fun getMapStyleWithoutPointsOfInterest(): MapStyleOptions =
        MapStyleOptions.loadRawResourceStyle(requireContext(), requireContext().getRawResourceId(RAW_MAP_STYLE))
}
