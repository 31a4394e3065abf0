package com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet

import com.google.maps.android.clustering.ClusterItem

/**
 * Listener for clicks on the [ClusterItem] entries of the bottom sheet view.
 */
fun interface OnBottomSheetItemClickedListener {

    /**
     * Generic callback to handle a click on an item from the [BottomSheetView]
     *
     * @param item is the cluster item that has been clicked by the user.
     */
    fun onClick(item: ClusterItem)
}
