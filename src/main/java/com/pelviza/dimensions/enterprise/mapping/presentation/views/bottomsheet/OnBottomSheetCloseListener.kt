package com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet

/**
 * Listener for the closing of the bottom sheet view.
 */
fun interface OnBottomSheetCloseListener {

    /**
     * Generic callback to handle a close action by the user.
     */
    fun onClose()
}
