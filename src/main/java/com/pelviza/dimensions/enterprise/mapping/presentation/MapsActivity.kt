/*
 * Hosts the punch map screen. onCreate sets the layout, subscribes to the shared view model's
 * action LiveData, locks phones to portrait, and on a fresh start puts the punch map fragment into
 * the container. Location data is looked up again from MapInputDataStorage each time it is read,
 * using the id string from the intent extras. View model actions drive the screen: a data request
 * posts the stored data back, back navigation clears the storage and goes back, and filter and
 * legend requests stack their fragments over the map in the same container.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.pelviza.dimensions.enterprise.mapping.dto.MapInputDataStorage
import com.pelviza.dimensions.enterprise.mapping.dto.js.LocationData
import com.pelviza.dimensions.enterprise.mapping.dto.js.User
import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.PunchMapFragment
import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.filters.FilterDialogFragment
import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.legend.LegendFragment
import com.pelviza.dimensions.enterprise.mapping.utils.MappingLogger
import com.pelviza.dimensions.enterprise.mapping.utils.getLayoutId
import com.pelviza.dimensions.enterprise.mapping.utils.getViewId
import com.pelviza.dimensions.enterprise.mapping.utils.isTablet

open class MapsActivity : AppCompatActivity() {

    companion object {
        const val LOCATION_DATA_ID = "location_data_id"

        private const val LOG_TAG = "MapsActivity"
        private const val LAYOUT_NAME = "activity_maps"
        private const val FRAGMENT_CONTAINER_NAME = "fragment_container"

        private const val MAPS_FRAGMENT_TAG = "maps_fragment_tag"
    }

    private val viewModelFactory = MappingSharedViewModel.Factory()
    protected open val viewModel: MappingSharedViewModel by viewModels { viewModelFactory }
    /**
     * Yields null when the intent, its extras or the id extra is missing, or when the storage
     * returns null for that id.
     */
    private val data: LocationData?
        get() = MapInputDataStorage.retrieve(intent?.extras?.getString(LOCATION_DATA_ID))

    /**
     * Open so a subclass can supply a different companion; openMapsFragment calls its newInstance.
     */
    protected open val punchMapFragment = PunchMapFragment.Companion

    override fun onCreate(savedInstanceState: Bundle?) {
        doSuper(savedInstanceState)
        setContentView(getLayoutId(LAYOUT_NAME))
        listenToLiveData()
        if (!isTablet()) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        openMapsFragment(savedInstanceState)
    }

    /**
     * Wraps super.onCreate in an open method so a subclass can replace that call. onCreate runs it
     * before setContentView.
     */
    protected open fun doSuper(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Start listening to the LiveData objects from the shared [viewModel]
     */
    private fun listenToLiveData() {
        with(viewModel) {
            // Each observer is bound to this activity's lifecycle, so it delivers only while the
            // activity is at least started.
            actionGetLocationData.observe(this@MapsActivity) {
                postLocationData()
            }

            actionNavigateBack.observe(this@MapsActivity) {
                // The stored input is cleared before leaving the screen.
                MapInputDataStorage.reset()
                onBackPressed()
            }

            actionShowFilter.observe(this@MapsActivity) {
                showFilterDialog()
            }

            actionShowLegend.observe(this@MapsActivity) {
                showLegend()
            }
        }
    }

    override fun onBackPressed() {
        //if the stack of recently set fragments is empty, then this is the last fragment and the user wants to go back to the Integration, so we have to close this activity
        super.onBackPressed()
        // The map fragment is itself on the back stack, so popping it leaves the count at zero.
        // finish then closes the activity instead of leaving an empty container.
        if (supportFragmentManager.backStackEntryCount == 0) {
            finish()
        }
    }

    /**
     * Open the map fragment with gives location data from the Integration
     */
    private fun openMapsFragment(savedInstanceState: Bundle?) {
        // On recreation the fragment manager restores the existing fragment from saved state, so
        // replacing again would add a second map.
        if (savedInstanceState == null) {
            // Null data or null punches give false. Otherwise the result depends on whether any
            // punch has a location.
            val showTopBar: Boolean = data?.punches?.let {
                hasActivePunches(it)
            } ?: false
            MappingLogger.log("Opening PunchMap Fragment with showTopBar:$showTopBar", LOG_TAG)
            supportFragmentManager.beginTransaction()
                    .replace(getViewId(FRAGMENT_CONTAINER_NAME), punchMapFragment.newInstance(showTopBar))
                    .addToBackStack(MAPS_FRAGMENT_TAG)
                    .commit()
        }
    }

    private fun showFilterDialog() {
        supportFragmentManager.beginTransaction()
                .apply {
                    // add rather than replace keeps the map beneath the filter, so back pops only
                    // the filter.
                    add(getViewId(FRAGMENT_CONTAINER_NAME), FilterDialogFragment.newInstance(), FilterDialogFragment.FILTER_DIALOG_TAG)
                    addToBackStack(FilterDialogFragment.FILTER_DIALOG_TAG)
                }
                .commit()
    }

    private fun showLegend() {
        supportFragmentManager.beginTransaction()
                .apply {
                    add(getViewId(FRAGMENT_CONTAINER_NAME), LegendFragment.newInstance(), "legend_dialog")
                    addToBackStack("legend_dialog")
                }
                .commit()
    }

    private fun hasActivePunches(punches: Array<User>): Boolean {
        // Counts in- and out-punches that have a location across all users. For example, one user
        // with two unlocated in-punches and one located out-punch sums to 1, which is greater than
        // 0, giving true.
        return punches.sumBy { punchData ->
            punchData.inPunches.count { inPunch -> inPunch.location != null } +
                    punchData.outPunches.count { outPunch -> outPunch.location != null }
        } > 0
    }

    private fun postLocationData() {
        // Does nothing when no stored data is found, so the view model receives nothing in that
        // case.
        data?.let {
            viewModel.postLocationData(it)
        }
    }
}
