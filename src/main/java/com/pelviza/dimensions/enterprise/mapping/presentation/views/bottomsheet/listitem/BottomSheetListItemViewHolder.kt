/*
 * Binds one bottom sheet row that holds both a punch item view and a known place item view, and
 * shows whichever one matches the bound ClusterItem. setData hides the non-matching view, then
 * forwards the item and the click listener to the visible view's setData.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.listitem

import android.view.View
import androidx.annotation.VisibleForTesting
import com.google.maps.android.clustering.ClusterItem
import com.pelviza.dimensions.enterprise.mapping.dto.google.KnownPlaceMarkerItem
import com.pelviza.dimensions.enterprise.mapping.dto.google.PunchMarkerItem
import com.pelviza.dimensions.enterprise.mapping.presentation.views.BaseViewHolder
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.OnBottomSheetItemClickedListener
import com.pelviza.dimensions.enterprise.mapping.utils.bindView

internal open class BottomSheetListItemViewHolder(itemView: View) : BaseViewHolder(itemView) {
    @VisibleForTesting
    open val bottomSheetItem: BottomSheetListItemView by itemView.bindView(BOTTOM_SHEET_LIST_VIEW)
    @VisibleForTesting
    open val bottomSheetKnownPlaceItem: BottomSheetListKPItemView by itemView.bindView(BOTTOM_SHEET_LIST_KP_VIEW)

    /**
     * Both visibilities are reset on every call because one holder is rebound to different items.
     * A ClusterItem of neither type leaves both views GONE and binds nothing, so the row shows no
     * content.
     */
    fun setData(data: ClusterItem, bottomSheetClickListener: OnBottomSheetItemClickedListener?) {
        val isPunchData = data is PunchMarkerItem
        bottomSheetItem.visibility = if (isPunchData) View.VISIBLE else View.GONE
        val isKnownPlaceData = data is KnownPlaceMarkerItem
        bottomSheetKnownPlaceItem.visibility = if(isKnownPlaceData) View.VISIBLE else View.GONE
        if(isPunchData) {
            // The cast cannot fail, because isPunchData came from an is check on this same data.
            bottomSheetItem.setData(data as PunchMarkerItem, bottomSheetClickListener)
        } else if(isKnownPlaceData) {
            bottomSheetKnownPlaceItem.setData(data as KnownPlaceMarkerItem, bottomSheetClickListener)
        }
    }

    companion object {
        private const val BOTTOM_SHEET_LIST_VIEW = "bottom_sheet_list_view"
        private const val BOTTOM_SHEET_LIST_KP_VIEW = "bottom_sheet_list_kp_view"
    }
}
