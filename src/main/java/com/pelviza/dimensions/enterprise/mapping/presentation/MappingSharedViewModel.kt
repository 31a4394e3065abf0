/*
 * Holds the state and commands that the mapping screens share. Screens call sendAction, which
 * routes each Action by type to its own SingleLiveEvent. Location data, punch markers, known-place
 * markers and filter options are posted into LiveData for observers to read. The two filter
 * methods read the current filterOptions value. Because postFilterOptions posts asynchronously, a
 * filter call made right after it may still see the previous options.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.pelviza.dimensions.enterprise.mapping.dto.google.KnownPlaceMarkerItem
import com.pelviza.dimensions.enterprise.mapping.dto.google.PunchMarkerItem
import com.pelviza.dimensions.enterprise.mapping.dto.js.LocationData
import com.pelviza.dimensions.enterprise.mapping.dto.js.Punch
import com.pelviza.dimensions.enterprise.mapping.dto.js.User
import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.filters.FilterOptions
import com.pelviza.dimensions.enterprise.mapping.utils.MappingLogger
import com.pelviza.dimensions.enterprise.mapping.utils.SingleLiveEvent

/**
 * The class and the members marked open can be overridden: filtering, filter posting and the
 * location-data event.
 */
open class MappingSharedViewModel : ViewModel() {

    /**
     * Each Action type gets its own event stream, and only sendAction fills these streams, so a
     * screen observes just the commands it handles.
     */
    private val _actionNavigateBack = SingleLiveEvent<Action.NavigateBack>()
    private val _actionCloseBottomSheetModal = SingleLiveEvent<Action.CloseBottomSheetModal>()
    private val _actionGetLocationData = SingleLiveEvent<Action.GetLocationData>()
    private val _actionShowBottomSheetModal = SingleLiveEvent<Action.ShowBottomSheetModal>()
    private val _actionShowClusterBottomSheetModal = SingleLiveEvent<Action.ShowClusterBottomSheetModal>()
    private val _actionShowFilter = SingleLiveEvent<Action.ShowFilter>()
    private val _actionShowLegend = SingleLiveEvent<Action.ShowLegend>()
    /**
     * These plain LiveData fields keep their latest value, so an observer that attaches later
     * still receives the current data.
     */
    private val _locationData: MutableLiveData<LocationData> = MutableLiveData()
    private val _punches: MutableLiveData<List<PunchMarkerItem>> = MutableLiveData()
    private val _knownPlaces: MutableLiveData<List<KnownPlaceMarkerItem>> = MutableLiveData()
    private val _filterOptions: MutableLiveData<FilterOptions> = MutableLiveData()
    private val _markerAction: MutableLiveData<MarkerAction> = MutableLiveData()

    val actionNavigateBack: SingleLiveEvent<Action.NavigateBack>
        get() = _actionNavigateBack
    val actionCloseBottomSheetModal: SingleLiveEvent<Action.CloseBottomSheetModal>
        get() = _actionCloseBottomSheetModal
    open val actionGetLocationData: SingleLiveEvent<Action.GetLocationData>
        get() = _actionGetLocationData
    val actionShowBottomSheetModal: SingleLiveEvent<Action.ShowBottomSheetModal>
        get() = _actionShowBottomSheetModal
    val actionShowClusterBottomSheetModal: SingleLiveEvent<Action.ShowClusterBottomSheetModal>
        get() = _actionShowClusterBottomSheetModal
    val actionShowFilter: SingleLiveEvent<Action.ShowFilter>
        get() = _actionShowFilter
    val actionShowLegend: SingleLiveEvent<Action.ShowLegend>
        get() = _actionShowLegend
    val locationData: LiveData<LocationData>
        get() = _locationData
    val punches: LiveData<List<PunchMarkerItem>>
        get() = _punches
    val knownPlaces: LiveData<List<KnownPlaceMarkerItem>>
        get() = _knownPlaces
    val filterOptions: LiveData<FilterOptions>
        get() = _filterOptions
    val markerAction: LiveData<MarkerAction>
        get() = _markerAction

    /**
     * postValue may be called from any thread. If several posts happen before the main thread
     * runs, observers see only the last value.
     */
    fun postLocationData(locationData: LocationData) {
        _locationData.postValue(locationData)
    }

    fun postGoogleMapPunches(punches: List<PunchMarkerItem>) {
        _punches.postValue(punches)
    }

    fun postGoogleMapKnownPlaces(kps: List<KnownPlaceMarkerItem>) {
        _knownPlaces.postValue(kps)
    }

    open fun postFilterOptions(filterOptions: FilterOptions) {
        MappingLogger.log("Applied filters: $filterOptions", LOG_TAG)
        _filterOptions.postValue(filterOptions)
    }

    /**
     * Unlike the post methods, this sets the value synchronously, so LiveData requires the call to
     * come from the main thread.
     */
    fun selectClusterItem(punch: ClusterItem, focus: Boolean) {
        MappingLogger.log("Selected punch: $punch", LOG_TAG)
        _markerAction.value = MarkerAction.SelectClusterItem(punch, focus)
    }

    fun selectCluster(cluster: Cluster<ClusterItem>, focus: Boolean) {
        _markerAction.value = MarkerAction.SelectCluster(cluster, focus)
    }

    /**
     * Rebuilds each user with its in- and out-punch lists cut down by the current options. When no
     * options have been set yet, the same array is returned unchanged.
     */
    open fun filterUsersPunches(users: Array<User>): Array<User> {
        val options = filterOptions.value ?: return users

        // Each option maps to whether to keep in-punches, whether to keep out-punches, and an
        // optional predicate. For example, ALL with inPunches true and outPunches false gives
        // (true, false, null): every in-punch is kept and out-punches become empty. EXCEPTIONS
        // keeps both lists but only punches whose hasExceptions is true. NONE empties both lists.
        val (useInPunches: Boolean, useOutPunches: Boolean, filter: ((Punch) -> Boolean)?) = when (options.punchesFilters) {
            FilterOptions.PunchesFilters.ALL ->
                Triple(options.punchesAllFilters.inPunches, options.punchesAllFilters.outPunches, null)
            FilterOptions.PunchesFilters.EXCEPTIONS ->
                Triple(true, true) { punch: Punch -> punch.hasExceptions }
            FilterOptions.PunchesFilters.COMMENTS ->
                Triple(true, true) { punch: Punch -> punch.hasComments }
            FilterOptions.PunchesFilters.EDITED ->
                Triple(true, true) { punch: Punch -> punch.hasEdits }
            FilterOptions.PunchesFilters.NONE ->
                Triple(false, false) { _: Punch -> false }
        }

        // Only userID, fullName and the two punch lists go into the new User. A null predicate
        // passes a kept list through without filtering it.
        return users.map { user ->
            User(
                userID = user.userID,
                fullName = user.fullName,
                inPunches = if (useInPunches) filter?.let { user.inPunches.filter(it) } ?: user.inPunches else emptyList(),
                outPunches = if (useOutPunches) filter?.let { user.outPunches.filter(it) } ?: user.outPunches else emptyList()
            )
        }.toTypedArray()
    }

    /**
     * Filters the marker items by the same option rules. When no options are set, this returns an
     * empty list, whereas filterUsersPunches returns its input.
     */
    open fun filterPunchList(allPunches: List<PunchMarkerItem>): List<PunchMarkerItem> {
        val options = filterOptions.value ?: return emptyList()
        return when (options.punchesFilters) {
            FilterOptions.PunchesFilters.ALL -> {
                // Collects the punch types to keep. With inPunches true and outPunches false the
                // set is {IN}, so only IN markers remain. With both false the set is empty and so
                // is the result.
                val filteredTypes = mutableSetOf<PunchMarkerItem.PunchType>()
                if (options.punchesAllFilters.inPunches) filteredTypes.add(PunchMarkerItem.PunchType.IN)
                if (options.punchesAllFilters.outPunches) filteredTypes.add(PunchMarkerItem.PunchType.OUT)
                allPunches.filter { filteredTypes.contains(it.punchType) }
            }
            FilterOptions.PunchesFilters.EXCEPTIONS ->
                allPunches.filter { it.hasExceptions }
            FilterOptions.PunchesFilters.COMMENTS ->
                allPunches.filter { it.hasComments }
            FilterOptions.PunchesFilters.EDITED ->
                allPunches.filter { it.hasEdits }
            FilterOptions.PunchesFilters.NONE ->
                emptyList()
        }
    }

    /**
     * Logs the action, then posts it to the stream that matches its type, so observers get it
     * later on the main thread.
     */
    fun sendAction(action: Action) {
        MappingLogger.log("Sent action: $action", LOG_TAG)
        when (action) {
            is Action.CloseBottomSheetModal -> _actionCloseBottomSheetModal.postValue(action)
            is Action.GetLocationData -> _actionGetLocationData.postValue(action)
            is Action.ShowBottomSheetModal -> _actionShowBottomSheetModal.postValue(action)
            is Action.ShowClusterBottomSheetModal -> _actionShowClusterBottomSheetModal.postValue(action)
            is Action.NavigateBack -> _actionNavigateBack.postValue(action)
            is Action.ShowFilter -> _actionShowFilter.postValue(action)
            is Action.ShowLegend -> _actionShowLegend.postValue(action)
        }
    }

    /**
     * Commands exchanged between screens. The objects carry no data, and the two classes carry the
     * marker or cluster to show in a bottom sheet.
     */
    sealed class Action {
        object CloseBottomSheetModal : Action()
        object NavigateBack : Action()
        class ShowBottomSheetModal(val clusterItem: ClusterItem) : Action()
        class ShowClusterBottomSheetModal(val cluster: Cluster<ClusterItem>) : Action()
        object GetLocationData : Action()
        object ShowFilter : Action()
        object ShowLegend : Action()
    }

    /**
     * Selection events, each carrying the focus flag passed to selectClusterItem or selectCluster.
     */
    sealed class MarkerAction {
        class SelectClusterItem(val clusterItem: ClusterItem, val focus: Boolean) : MarkerAction()
        class SelectCluster(val cluster: Cluster<ClusterItem>, val focus: Boolean) : MarkerAction()
    }

    companion object {
        private const val LOG_TAG = "MappingSharedViewModel"
    }

    /**
     * isAssignableFrom is true when modelClass is MappingSharedViewModel or one of its supertypes,
     * such as ViewModel. Those requests get a new base instance, and a request for a subclass
     * throws.
     */
    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return if (modelClass.isAssignableFrom(MappingSharedViewModel::class.java))
                MappingSharedViewModel() as T
            else
                throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
