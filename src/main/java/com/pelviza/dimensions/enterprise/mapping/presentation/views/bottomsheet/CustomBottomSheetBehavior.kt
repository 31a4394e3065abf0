package com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Custom implementation of the [BottomSheetBehavior] to provide a way to override the default
 * touch movements inside the bottom sheet view.
 */
class CustomBottomSheetBehavior<V : View> : BottomSheetBehavior<V> {

    /**
     * The rect and location array are reused on every touch event instead of being allocated each
     * time.
     */
    private var outRect: Rect = Rect()
    private var location = IntArray(2)

    constructor() : super()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Intercepts the touch events from user's interaction. Touch events inside the bounds of the
     * second child of the bottom sheet are not intercepted, so that child handles them itself.
     * Any other touch events are handled by the default behaviour.
     *
     * @param parent instance of the [CoordinatorLayout] where the [BottomSheetBehavior] is attached.
     * @param child instance of the [V] using the behaviour.
     * @param event instance of the [MotionEvent] that has been detected.
     *
     * @return indicates if the touch event is intercepted by the behaviour.
     */
    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean {
        // The list is expected as the second child of the bottom sheet
        val recycler = (child as ViewGroup).getChildAt(1)

        // Touches inside the list are not intercepted, so the list scrolls instead of the sheet
        // being dragged.
        return if (isViewInBounds(recycler, event.rawX, event.rawY)) {
            false
        } else super.onInterceptTouchEvent(parent, child, event)
    }

    /**
     * getDrawingRect gives local coordinates, and the offset moves them to screen coordinates, those
     * of the touch's raw position. For example, (0,0,300,500) at location (20,900) becomes
     * (20,900,320,1400) before the hit test.
     */
    private fun isViewInBounds(view: View, x: Float, y: Float): Boolean {
        view.getDrawingRect(outRect)
        view.getLocationOnScreen(location)
        outRect.offset(location[0], location[1])
        return outRect.contains(x.toInt(), y.toInt())
    }
}
