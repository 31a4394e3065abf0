/*
 * Serves as a base fragment that hands subclasses lazy delegates for views, the bottom sheet
 * behavior, the data mapper and the location client, all looked up by resource name, plus helpers
 * for strings, drawables and closing itself. Each delegate calls requireContext or requireView
 * only when it is first read, so it must be read after attach, or after the view is created for
 * view lookups.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.fragments

import android.view.View
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.pelviza.dimensions.enterprise.mapping.dto.DataMapperProvider
import com.pelviza.dimensions.enterprise.mapping.dto.google.GoogleMapsDataMapper
import com.pelviza.dimensions.enterprise.mapping.presentation.MappingSharedViewModel
import com.pelviza.dimensions.enterprise.mapping.utils.getDrawableResId
import com.pelviza.dimensions.enterprise.mapping.utils.getStringId
import com.pelviza.dimensions.enterprise.mapping.utils.getViewId
import com.pelviza.dimensions.enterprise.mapping.utils.isGooglePlayServicesAvailable
import com.pelviza.dimensions.enterprise.mapping.utils.isPortrait
import com.pelviza.dimensions.enterprise.mapping.utils.isTablet

open class BaseFragment : Fragment() {

	protected companion object {
		@JvmStatic
		protected val PUNCHMAP_BOTTOM_CONTAINER = "punchmap_bottom_container"
	}

	// shared with the hosting activity so the fragments and the sheet can communicate
	open val viewModel: MappingSharedViewModel by activityViewModels { MappingSharedViewModel.Factory() }
	// taking advantage of how lazy is handled in Kotlin, use a Provider for
	// simplicity of access
	fun provideBottomSheetBehaviour() = lazy {
		// Every call returns a new Lazy, and the !! throws if the layout has no view with this id.
		BottomSheetBehavior.from(requireView().findViewById<RelativeLayout>(getViewId(PUNCHMAP_BOTTOM_CONTAINER))!!)
	}

	// the mapper depends on whether Google Play services are available
	fun provideDataMapper() = lazy {
		// The cast throws ClassCastException if the provider returns any other mapper type.
		DataMapperProvider.provideDataMapper(requireContext().isGooglePlayServicesAvailable(), requireContext()) as GoogleMapsDataMapper
	}

	fun provideLocationProviderClient() = lazy {
		LocationServices.getFusedLocationProviderClient(requireContext())
	}

	fun closeFragment() {
		val supportFragmentManager = requireActivity().supportFragmentManager
		supportFragmentManager.beginTransaction()
			.remove(this)
			.commit()
		supportFragmentManager.popBackStack()
	}

	fun getDrawableResId(drawableResName: String): Int = requireContext().getDrawableResId(drawableResName)

	/**
	 * The side sheet needs a tablet in landscape, while grid lines need a tablet in portrait, so
	 * the two never hold together.
	 */
	fun provideShowSideSheet() = lazy { requireContext().isTablet() && !requireContext().isPortrait() }

	fun provideShowGridLines() = lazy { requireContext().isTablet() && requireContext().isPortrait() }

	fun <T : View> bindView(viewId: String) = lazy {
		requireView().findViewById<T>(getViewId(viewId))!!
	}

	fun getString(resourceName: String, vararg formatArgs: Any): String {
		return requireContext().getString(
			requireContext().getStringId(resourceName),
			*formatArgs
		)
	}

}
