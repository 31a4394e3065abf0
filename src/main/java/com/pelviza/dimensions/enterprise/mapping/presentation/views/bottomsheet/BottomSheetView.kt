package com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.maps.android.clustering.ClusterItem
import com.pelviza.dimensions.enterprise.mapping.dto.google.KnownPlaceMarkerItem
import com.pelviza.dimensions.enterprise.mapping.dto.google.PunchMarkerItem
import com.pelviza.dimensions.enterprise.mapping.presentation.views.BaseLayout
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.listitem.BottomSheetListItemView
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.listitem.BottomSheetListKPItemView
import com.pelviza.dimensions.enterprise.mapping.utils.getDimenId

/**
 * Custom bottom sheet view for the map. Contains a list with location cluster items and the ability
 * to show details for a single item. When showing the list, the view will behave as a bottom sheet,
 * allowing the user to expand and collapse it. It can also be closed entirely.
 */
@SuppressLint("ViewConstructor")
internal open class BottomSheetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseLayout(context, BOTTOM_SHEET_VIEW_LAYOUT, attrs, defStyleAttr) {

    open val bottomSheetRecycler: RecyclerView by bindView(BOTTOM_SHEET_RECYCLER)
    /**
     * This is lazy because BottomSheetBehavior.from needs the bound layout to already sit under a
     * CoordinatorLayout with a bottom sheet behaviour. Calling it earlier would throw.
     */
    open val bottomSheetBehavior: BottomSheetBehavior<RelativeLayout> by lazy { BottomSheetBehavior.from(bottomSheetRelativeLayout) }

    open val bottomSheetRelativeLayout: RelativeLayout by bindView(BOTTOM_SHEET_RL)

    open val bottomSheetDetailsItem: BottomSheetListItemView by bindView(BOTTOM_SHEET_IV)

    open val bottomSheetKPDetailsItem: BottomSheetListKPItemView by bindView(BOTTOM_SHEET_KP_IV)

    open val bottomSheetCloseButton: AppCompatImageView by bindView(BOTTOM_SHEET_CLOSE_IV)

    private var onCloseListener: OnBottomSheetCloseListener? = null
    /**
     * This callback is shared by initRecycler and initDetails, and both register this same
     * instance.
     */
    val bottomSheetCloseCallback: BottomSheetBehavior.BottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, state: Int) {
            // Reaching STATE_HIDDEN counts as closing, so the close listener fires here as well as
            // from the close button.
            if (state == BottomSheetBehavior.STATE_HIDDEN) {
                onCloseListener?.onClose()
                setAutomationFocus(false)
            }

            // Every state change resets the height. A collapsed sheet is sized to the peek height
            // dimension, and any other state fills the parent. Assigning layoutParams again makes
            // the view lay out with the new height.
            bottomSheetRelativeLayout.layoutParams = bottomSheetRelativeLayout.layoutParams.apply {
                height = if (state == BottomSheetBehavior.STATE_COLLAPSED) {
                    resources.getDimension(context.getDimenId(DIMEN_BOTTOM_SHEET_PEEK_HEIGHT)).toInt()
                } else {
                    ViewGroup.LayoutParams.MATCH_PARENT
                }
            }
        }
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // no op
        }
    }

    /**
     * Writing this sets the state on the behaviour directly, for example STATE_HIDDEN to close the
     * sheet.
     */
    var behaviourState: Int
        get() = bottomSheetBehavior.state
        set(value) { bottomSheetBehavior.state = value }
    private var accessibilityRunnable: Runnable? = null
    /**
     * This handler uses the main looper, so the delayed accessibility event always runs on the UI
     * thread.
     */
    private val accessibilityHandler: Handler = Handler(Looper.getMainLooper())

    fun setAutomationFocus(focusable: Boolean) {
        bottomSheetRelativeLayout.isFocusable = focusable
    }

    companion object {
        private const val BOTTOM_SHEET_VIEW_LAYOUT = "punchmap_bottom_sheet_view"
        private const val BOTTOM_SHEET_RECYCLER = "bottom_sheet_recycler"
        private const val BOTTOM_SHEET_RL = "bottom_sheet_rl"
        private const val BOTTOM_SHEET_IV = "bottom_sheet_iv"
        private const val BOTTOM_SHEET_KP_IV = "bottom_sheet_kp_iv"
        private const val BOTTOM_SHEET_CLOSE_IV = "bottom_sheet_close_iv"
        private const val DIMEN_BOTTOM_SHEET_PEEK_HEIGHT = "punchmap_bottom_sheet_peek_height"
    }

    /**
     * Intialises the bottom sheet view with a given adapter for the recycler view and applies the
     * settings for the layout manager based on the parameter.
     *
     * @param adapter the adapter to be applied.
     * @param showGridLines indicates if the list can have grid lines.
     */
    fun initRecycler(adapter: BottomSheetListAdapter, showGridLines: Boolean) {
        bottomSheetRecycler.adapter = adapter
        // Grid lines give two columns; otherwise the list is a single column.
        bottomSheetRecycler.layoutManager = GridLayoutManager(context, if (showGridLines) {
            2
        } else {
            1
        })
        // List mode hides the single-item details view.
        bottomSheetDetailsItem.isVisible = false
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCloseCallback)
    }

    /**
     * Show the bottom sheet view with the details for a selected cluster item in the map.
     */
    fun initDetails() {
        // Details mode is the reverse of list mode: the details view is shown and the list is
        // hidden.
        bottomSheetDetailsItem.isVisible = true
        bottomSheetRecycler.isVisible = false
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCloseCallback)
    }

    /**
     * Manually trigger the accessibility read out of the content audio labeled with [titleContentDescription]
     * in this `BottomSheetView` where accessibility focus will be set so that people using
     * accessibility tools are aware of this screen.
     *
     * @param titleContentDescription the title content description of this view.
     */
    fun focusAccessibility(titleContentDescription: String) {
        // The description is set at once, so the delayed focus event reads the newest title.
        bottomSheetRelativeLayout.contentDescription = titleContentDescription
        // Any pending event is cancelled first. Several calls within 250 ms send just one event,
        // for the last title.
        accessibilityRunnable?.let {
            accessibilityHandler.removeCallbacks(it)
        }
        accessibilityRunnable = Runnable {
            bottomSheetRelativeLayout.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
        // The runnable was assigned just above, so it is non-null here.
        accessibilityHandler.postDelayed(accessibilityRunnable!!, 250)
    }

    /**
     * Handler for the bottom sheet close action. Triggers the [onCloseListener] when the user taps
     * the button.
     *
     * @param listener triggered when the user taps the close button of the bottom sheet behaviour.
     */
    fun setOnCloseListener(listener: OnBottomSheetCloseListener) {
        // The listener is stored so that hiding the sheet also invokes it.
        onCloseListener = listener
        bottomSheetCloseButton.setOnClickListener {
            listener.onClose()
        }
    }

    /**
     * Select the appropriate details for the bottom sheet depending on the cluster item passed in
     * as a parameter.
     *
     * @param clusterItem the selected [ClusterItem] in the map instance.
     */
    fun setDetails(clusterItem: ClusterItem) {
        // Exactly one details view is shown for a punch or known-place item. Any other ClusterItem
        // hides both and binds nothing.
        bottomSheetDetailsItem.isVisible = clusterItem is PunchMarkerItem
        bottomSheetKPDetailsItem.isVisible = clusterItem is KnownPlaceMarkerItem

        when {
            // No click listener is passed, so the details rows report no item clicks.
            clusterItem is PunchMarkerItem -> bottomSheetDetailsItem.setData(clusterItem, null)
            clusterItem is KnownPlaceMarkerItem -> bottomSheetKPDetailsItem.setData(clusterItem, null)
        }
    }

    /**
     * Registers a callback for the bottom sheet behaviour, for interactions when such state occur.
     *
     * @param callback the registered callback.
     */
    fun addBottomSheetCallback(callback: BottomSheetBehavior.BottomSheetCallback) {
        bottomSheetBehavior.addBottomSheetCallback(callback)
    }
}
