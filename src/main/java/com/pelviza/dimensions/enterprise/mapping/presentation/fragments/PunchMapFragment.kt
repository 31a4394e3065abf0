/*
 * Builds the punch map screen around a child map fragment and three bottom sheets that start
 * hidden, plus an optional side sheet that shares the list adapter with the list sheet.
 * onViewCreated adds the map once, seeds default filter options when the view model has none,
 * wires the top bar buttons to view model actions, then calls listenToLiveData. That observer
 * feeds the list and opens the details or cluster sheet on view model events. Every sheet is
 * opened through show(), which hides the other two first, so at most one bottom sheet opened this
 * way is expanded. toggleList flips the side sheet or the list sheet, and keeps the list button's
 * text and announcement in step with the new state.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.maps.android.clustering.ClusterItem
import com.pelviza.dimensions.enterprise.mapping.presentation.MappingSharedViewModel.Action
import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.filters.FilterOptions
import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.maps.GoogleMapFragment
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.BottomSheetListAdapter
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.BottomSheetView
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.OnBottomSheetItemClickedListener
import com.pelviza.dimensions.enterprise.mapping.utils.getLayoutId
import com.pelviza.dimensions.enterprise.mapping.utils.getViewId

/**
 * The punch map screen: a top bar (back, filter, legend, list), the map, and the bottom sheets with
 * the list of items, the details of one item and the items of a cluster. On a tablet in landscape
 * the list is a side sheet instead.
 */
open class PunchMapFragment : BaseFragment() {

    /**
     * Keys and resource names; the layout is looked up by the name in LAYOUT_ID, and each string
     * by the name passed to getString.
     */
    companion object {
        private const val SHOW_TOP_BAR = "SHOW_TOP_BAR"
        private const val LAYOUT_ID = "fragment_punch_map"
        private const val MAP_FRAGMENT_CONTAINER = "map_fragment_container"
        private const val STRING_SHOW_LIST = "mapping_show_list"
        private const val STRING_HIDE_LIST = "mapping_hide_list"
        private const val STRING_LIST_OPENED = "mapping_accessibility_list_opened"
        private const val STRING_LIST_CLOSED = "mapping_accessibility_list_closed"
        private const val STRING_PUNCH_COUNT = "mapping_bottomsheet_punch_count_title"
        private const val STRING_KP_COUNT = "mapping_bottomsheet_kp_count_title"

        /**
         * The flag goes into the arguments, which the fragment manager keeps when it recreates the
         * fragment, so showTopBar reads the same value after a restore.
         */
        fun newInstance(showTopBar: Boolean): PunchMapFragment =
            PunchMapFragment().apply {
                arguments = bundleOf(SHOW_TOP_BAR to showTopBar)
            }
    }

    /**
     * The top bar is shown for a time card map; a map of known places has none.
     */
    private val showTopBar: Boolean by lazy { arguments?.getBoolean(SHOW_TOP_BAR, false) ?: false }
    /**
     * When true, the list lives in the side sheet, and the list button shows or hides that instead
     * of listSheet.
     */
    private val showSideSheet by provideShowSideSheet()
    private val showGridLines by provideShowGridLines()

    private val topBar: ViewGroup by bindView("buttons_linear")
    private val backButton: Button by bindView("close_button")
    private val filterButton: Button by bindView("filter_button")
    private val legendButton: Button by bindView("legend_button")
    private val listButton: Button by bindView("bottom_sheet_button")
    private val sideSheet: ViewGroup by bindView("side_sheet_container")
    private val sideSheetRecycler: RecyclerView by bindView("side_sheet_recycler")
    internal val listSheet: BottomSheetView by bindView("punch_list_bottom_sheet")
    internal val detailsSheet: BottomSheetView by bindView("punch_item_details_bottom_sheet")
    internal val clusterSheet: BottomSheetView by bindView("punch_cluster_details_bottom_sheet")

    /**
     * listAdapter backs both listSheet and the side sheet recycler, so both show the same items.
     */
    private val listAdapter = BottomSheetListAdapter()
    private val clusterAdapter = BottomSheetListAdapter()
    /**
     * One listener for both adapters: a tap on a list row or on a cluster row opens the details
     * sheet for that item.
     */
    private val onItemClicked = OnBottomSheetItemClickedListener { item -> showDetails(item) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(requireContext().getLayoutId(LAYOUT_ID), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On a restore the child fragment manager brings back the map fragment itself; replacing
        // it again here would make a new map and lose the restored one.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(getViewId(MAP_FRAGMENT_CONTAINER), GoogleMapFragment.newInstance(showTopBar))
                .commit()
        }
        // Without filter options the view model draws no punch, so the screen starts with all
        // punches, in and out, and the points of interest shown.
        if (viewModel.filterOptions.value == null) {
            viewModel.postFilterOptions(
                FilterOptions(FilterOptions.PunchesFilters.ALL, FilterOptions.PunchAllFilters(true, true), false)
            )
        }

        // The back, filter and legend buttons are wired below even when the bar is hidden; they
        // only fire when it shows.
        topBar.isVisible = showTopBar
        backButton.setOnClickListener { viewModel.sendAction(Action.NavigateBack) }
        filterButton.setOnClickListener { viewModel.sendAction(Action.ShowFilter) }
        legendButton.setOnClickListener { viewModel.sendAction(Action.ShowLegend) }
        listButton.setOnClickListener { toggleList() }

        listAdapter.setBottomSheetClickListener(onItemClicked)
        clusterAdapter.setBottomSheetClickListener(onItemClicked)
        listSheet.initRecycler(listAdapter, showGridLines)
        clusterSheet.initRecycler(clusterAdapter, showGridLines)
        detailsSheet.initDetails()
        // Each sheet's close control hides it, and all start hidden so nothing covers the map
        // until the list, an item or a cluster is asked for.
        listOf(listSheet, detailsSheet, clusterSheet).forEach { sheet ->
            sheet.setOnCloseListener { sheet.behaviourState = BottomSheetBehavior.STATE_HIDDEN }
            sheet.behaviourState = BottomSheetBehavior.STATE_HIDDEN
        }
        sideSheetRecycler.adapter = listAdapter
        sideSheetRecycler.layoutManager = GridLayoutManager(requireContext(), 1)
        // If the side sheet is used it is visible from the start, so the button begins with the
        // hide text; otherwise it begins with the show text.
        sideSheet.isVisible = showSideSheet
        updateListButton(showSideSheet)

        listenToLiveData()
    }

    private fun listenToLiveData() {
        // The list holds the punches of a time card map, the known places otherwise.
        val listItems = if (showTopBar) viewModel.punches else viewModel.knownPlaces
        // Observers are tied to viewLifecycleOwner, so they are dropped when the view is destroyed
        // and added afresh when it is created again, without piling up.
        listItems.observe(viewLifecycleOwner) { items ->
            listAdapter.setData(items, showTopBar)
        }
        // A marker tap: the item is selected in the view model first, then its details open,
        // hiding any other sheet.
        viewModel.actionShowBottomSheetModal.observe(viewLifecycleOwner) { action ->
            viewModel.selectClusterItem(action.clusterItem, false)
            showDetails(action.clusterItem)
        }
        viewModel.actionShowClusterBottomSheetModal.observe(viewLifecycleOwner) { action ->
            viewModel.selectCluster(action.cluster, false)
            // The cluster's items replace the cluster adapter's data; the title is the count
            // string formatted with the cluster size, e.g. a cluster of 5 gives the count title
            // with 5.
            clusterAdapter.setData(action.cluster.items.toList(), showTopBar)
            show(clusterSheet, getString(countTitle(), action.cluster.size))
        }
        // Only the details and cluster sheets close; the list sheet keeps its state.
        viewModel.actionCloseBottomSheetModal.observe(viewLifecycleOwner) {
            listOf(detailsSheet, clusterSheet).forEach { it.behaviourState = BottomSheetBehavior.STATE_HIDDEN }
        }
    }

    /**
     * Used for taps in either list and for marker events; a null title becomes an empty string for
     * the accessibility focus.
     */
    private fun showDetails(item: ClusterItem) {
        detailsSheet.setDetails(item)
        show(detailsSheet, item.title ?: "")
    }

    private fun show(sheet: BottomSheetView, title: String) {
        listOf(listSheet, detailsSheet, clusterSheet).filter { it != sheet }
            .forEach { it.behaviourState = BottomSheetBehavior.STATE_HIDDEN }
        // The other sheets are hidden before this one expands, and only then does it take
        // automation and accessibility focus with the title.
        sheet.behaviourState = BottomSheetBehavior.STATE_EXPANDED
        sheet.setAutomationFocus(true)
        sheet.focusAccessibility(title)
    }

    private fun toggleList() {
        // open is the state after the toggle. With the side sheet, its visibility flips. Otherwise
        // a hidden list sheet opens titled with the adapter's item count, e.g. 12 items gives the
        // count title with 12. In any other state, collapsed included, it is hidden.
        val open = if (showSideSheet) {
            sideSheet.isVisible = !sideSheet.isVisible
            sideSheet.isVisible
        } else if (listSheet.behaviourState == BottomSheetBehavior.STATE_HIDDEN) {
            show(listSheet, getString(countTitle(), listAdapter.itemCount))
            true
        } else {
            listSheet.behaviourState = BottomSheetBehavior.STATE_HIDDEN
            false
        }
        updateListButton(open)
        listButton.announceForAccessibility(getString(if (open) STRING_LIST_OPENED else STRING_LIST_CLOSED))
    }

    private fun updateListButton(open: Boolean) {
        listButton.text = getString(if (open) STRING_HIDE_LIST else STRING_SHOW_LIST)
    }

    /**
     * Punch count title for a time card map, known place count title otherwise; used by both the
     * list and the cluster sheet.
     */
    private fun countTitle() = if (showTopBar) STRING_PUNCH_COUNT else STRING_KP_COUNT
}
