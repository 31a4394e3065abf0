/*
 * Shows the punch map legend: the view model's locationData is handed to a LegendView each time it
 * changes, and the close button calls closeFragment.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.fragments.legend

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.BaseFragment
import com.pelviza.dimensions.enterprise.mapping.presentation.views.legend.LegendView
import com.pelviza.dimensions.enterprise.mapping.utils.getLayoutId

/**
 * The legend of the punch map: the period, the number of employees and of located punches.
 */
open class LegendFragment : BaseFragment() {

    companion object {
        private const val LAYOUT_ID = "fragment_legend_punchmap"

        fun newInstance(): LegendFragment = LegendFragment()
    }

    private val legendView: LegendView by bindView("view_legend")
    private val closeButton: ImageButton by bindView("close_button")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(requireContext().getLayoutId(LAYOUT_ID), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observed with viewLifecycleOwner, so a recreated view gets its own observer and is
        // filled with the current value at once.
        viewModel.locationData.observe(viewLifecycleOwner) { legendView.setData(it) }
        closeButton.setOnClickListener { closeFragment() }
    }
}
