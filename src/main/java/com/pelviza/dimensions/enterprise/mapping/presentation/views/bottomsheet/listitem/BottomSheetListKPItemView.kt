/*
 * Renders one known place as a horizontal bottom sheet row showing its name and its geofence
 * methods, and reports clicks on the row with that place. As in the punch row, layout params and
 * padding are fixed at construction. Each setData call overwrites both texts and the click
 * listener.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.listitem

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.AttrRes
import androidx.annotation.VisibleForTesting
import androidx.appcompat.widget.AppCompatTextView
import com.pelviza.dimensions.enterprise.mapping.dto.google.KnownPlaceMarkerItem
import com.pelviza.dimensions.enterprise.mapping.presentation.views.BaseLayout
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.OnBottomSheetItemClickedListener
import com.pelviza.dimensions.enterprise.mapping.utils.toDp

@SuppressLint("ViewConstructor")
internal open class BottomSheetListKPItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = 0
) : BaseLayout(context, BOTTOM_SHEET_KP_ITEM_VIEW_LAYOUT, attrs, defStyleAttr) {

    @VisibleForTesting
    open val kpNameTv: AppCompatTextView by bindView(KP_NAME_TV)
    @VisibleForTesting
    open val kpTypeTv: AppCompatTextView by bindView(KP_TYPE_TV)

    init {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Horizontal orientation places the children side by side, whereas the punch row stacks
        // them vertically.
        orientation = HORIZONTAL
        val padding = 12f.toDp(context).toInt()
        setPadding(padding, padding, padding, padding)
    }

    fun setData(data: KnownPlaceMarkerItem, bottomSheetClickListener: OnBottomSheetItemClickedListener?) {
        kpNameTv.text = data.name
        // Element names are joined with a bare comma, so elements named GPS and WIFI show as
        // "GPS,WIFI". An empty list gives "", and a null list sets null text, which a TextView
        // shows as empty.
        kpTypeTv.text = data.geofenceMethods?.joinToString(separator = ",") { it.name }
        // Every call replaces the previous listener, so a rebound row reports its current place,
        // and a null listener makes taps do nothing.
        setOnClickListener {
            bottomSheetClickListener?.onClick(data)
        }
    }

    companion object {
        private const val KP_NAME_TV = "kp_name_tv"
        private const val KP_TYPE_TV = "kp_type_tv"

        private const val BOTTOM_SHEET_KP_ITEM_VIEW_LAYOUT = "punchmap_bottom_sheet_kp_item"
        private const val BOTTOM_SHEET_ITEM_VIEW_LAYOUT = "punchmap_bottom_sheet_item"
    }
}
