/*
 * Backs a filter dialog that shows the view model's current FilterOptions in four radio buttons
 * and three checkboxes, and posts a new FilterOptions built from them when Apply is pressed. On
 * view creation it first copies the stored options into the widgets, and only then attaches the
 * listeners that keep the in/out checkboxes and the all-punches radio button in step. Close and
 * cancel dismiss the dialog without posting anything. The layout, the views and the click label
 * are looked up by resource names held in the companion object.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.fragments.filters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.BaseFragment
import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.filters.FilterOptions.PunchAllFilters
import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.filters.FilterOptions.PunchesFilters
import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.filters.FilterOptions.PunchesFilters.ALL
import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.filters.FilterOptions.PunchesFilters.COMMENTS
import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.filters.FilterOptions.PunchesFilters.EDITED
import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.filters.FilterOptions.PunchesFilters.EXCEPTIONS
import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.filters.FilterOptions.PunchesFilters.NONE
import com.pelviza.dimensions.enterprise.mapping.utils.getLayoutId
import com.pelviza.dimensions.enterprise.mapping.utils.getStringId

open class FilterDialogFragment : BaseFragment() {

    /**
     * Each view is bound through bindView using a resource name from the companion object rather
     * than a generated id.
     */
    open val allPunches: RadioButton by bindView(RADIO_ALL_PUNCHES)
    open val inPunches: CheckBox by bindView(CHECKBOX_IN_PUNCHES)
    open val outPunches: CheckBox by bindView(CHECKBOX_OUT_PUNCHES)
    open val punchesWithExceptions: RadioButton by bindView(PUNCHES_WITH_EXCEPTIONS)
    open val punchesWithComments: RadioButton by bindView(PUNCHES_WITH_COMMENTS)
    open val editedPunches: RadioButton by bindView(EDITED_PUNCHES)
    open val pointsOfInterest: CheckBox by bindView(POINTS_OF_INTEREST)
    open val radioGroup: RadioGroup by bindView(PUNCHES_RADIO_GROUP)
    open val closeBtn: AppCompatImageButton by bindView(BUTTON_CLOSE)
    open val applyBtn: AppCompatButton by bindView(BUTTON_APPLY)
    open val cancelBtn: AppCompatButton by bindView(BUTTON_CANCEL)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout id is resolved by name at runtime. attachToRoot is false because the fragment
        // attaches the returned view itself.
        return inflater.inflate(requireContext().getLayoutId(LAYOUT_ID), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        callSuper(view, savedInstanceState)

        // When the view model holds no options yet, every widget keeps its layout default.
        viewModel.filterOptions.value?.let {
            setCheckBoxesState(it)
        }

        closeBtn.setOnClickListener {
            closeFragment()
        }
        applyBtn.setOnClickListener {
            closeFragmentWithResult()
        }
        cancelBtn.setOnClickListener {
            closeFragment()
        }

        // Listeners are attached after setCheckBoxesState, so the programmatic checks made there
        // do not fire them.
        applyCheckboxListeners()
        setAccessibilitySettings()
    }

    // Separate entry point to the base implementation so it can be replaced independently.
    open fun callSuper(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    private fun setAccessibilitySettings() {
        setAccessibilitySetting(allPunches)
        setAccessibilitySetting(punchesWithComments)
        setAccessibilitySetting(punchesWithExceptions)
        setAccessibilitySetting(editedPunches)
    }

    private fun setAccessibilitySetting(radioButton: RadioButton) {
        // A checked radio button is not announced as clickable; an unchecked one gets a "select" click label.
        ViewCompat.setAccessibilityDelegate(radioButton, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // isChecked is read each time node info is built, so the announced action follows
                // the button's current state rather than its state at setup.
                if (radioButton.isChecked) {
                    info.isClickable = false
                    info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK)
                } else {
                    info.isClickable = true
                    info.addAction(
                        AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                            AccessibilityNodeInfoCompat.ACTION_CLICK,
                            getString(requireContext().getStringId(STRING_SELECT))
                        )
                    )
                }
            }
        })
    }

    /**
     * Only the radio button matching punchesFilters is checked, and NONE leaves every radio button
     * untouched. The points-of-interest box shows the inverse of hidePointsOfInterest, so hide =
     * true leaves it unchecked.
     */
    private fun setCheckBoxesState(filterOptions: FilterOptions) {
        when (filterOptions.punchesFilters) {
            ALL -> allPunches.isChecked = true
            EXCEPTIONS -> punchesWithExceptions.isChecked = true
            COMMENTS -> punchesWithComments.isChecked = true
            EDITED -> editedPunches.isChecked = true
            NONE -> {}
        }

        inPunches.isChecked = filterOptions.punchesAllFilters.inPunches
        outPunches.isChecked = filterOptions.punchesAllFilters.outPunches
        pointsOfInterest.isChecked = filterOptions.hidePointsOfInterest.not()
    }

    private fun applyCheckboxListeners() {
        // Only a check made by touch or while accessibility-focused turns both in and out on. A
        // programmatic check from inOutPunchListener leaves them as the user set them. Any uncheck
        // clears both, including one caused by selecting another option or by clearCheck.
        allPunches.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked && (buttonView.isPressed || buttonView.isAccessibilityFocused)) {
                inPunches.isChecked = true
                outPunches.isChecked = true
            } else if (!isChecked) {
                inPunches.isChecked = false
                outPunches.isChecked = false
            }
        }

        inOutPunchListener.let {
            inPunches.setOnCheckedChangeListener(it)
            outPunches.setOnCheckedChangeListener(it)
        }
    }

    /**
     * Shared by the in and out boxes, and it acts only on user or accessibility-driven changes.
     * Example: with both on, the user unchecks In, so Out still holds and All stays checked. The
     * user then unchecks Out, so clearCheck runs, All is unchecked, and All's listener unchecks
     * both boxes, which are already off.
     */
    val inOutPunchListener =
        CompoundButton.OnCheckedChangeListener { buttonView, _ ->
            if (buttonView.isPressed || buttonView.isAccessibilityFocused) {
                val isOneCheckBoxChecked = inPunches.isChecked || outPunches.isChecked

                if (!isOneCheckBoxChecked) {
                    radioGroup.clearCheck()
                }

                allPunches.isChecked = isOneCheckBoxChecked
            }
        }

    /**
     * The points-of-interest box is inverted back into hidePointsOfInterest, mirroring
     * setCheckBoxesState. The dialog closes only after posting.
     */
    fun closeFragmentWithResult() {
        viewModel.postFilterOptions(
            FilterOptions(
                getPunchesFilters(),
                getPunchAllFilters(),
                pointsOfInterest.isChecked.not()
            )
        )

        closeFragment()
    }

    /**
     * The order of the checks decides the result if more than one button reads as checked. NONE
     * results when none is checked, for example after clearCheck.
     */
    private fun getPunchesFilters(): PunchesFilters {
        return when {
            allPunches.isChecked -> ALL
            punchesWithExceptions.isChecked -> EXCEPTIONS
            punchesWithComments.isChecked -> COMMENTS
            editedPunches.isChecked -> EDITED
            else -> NONE
        }
    }

    private fun getPunchAllFilters(): PunchAllFilters {
        return PunchAllFilters(
                inPunches.isChecked,
                outPunches.isChecked
            )
    }

    companion object {
        private const val LAYOUT_ID = "fragment_dialog_filter"
        private const val RADIO_ALL_PUNCHES = "all_punches"
        private const val CHECKBOX_IN_PUNCHES = "in_punches"
        private const val CHECKBOX_OUT_PUNCHES = "out_punches"
        private const val PUNCHES_WITH_EXCEPTIONS = "punches_with_exceptions"
        private const val PUNCHES_WITH_COMMENTS = "punches_with_comments"
        private const val EDITED_PUNCHES = "edited_punches"
        private const val POINTS_OF_INTEREST = "points_of_interest"
        private const val PUNCHES_RADIO_GROUP = "punches_radio_group"
        private const val BUTTON_CLOSE = "close_button"
        private const val BUTTON_APPLY = "apply_button"
        private const val BUTTON_CANCEL = "cancel_button"
        private const val STRING_SELECT = "mapping_select"

        const val FILTER_DIALOG_TAG = "filter_dialog"

        /**
         * Takes no arguments because all initial state comes from the view model.
         */
        fun newInstance(): FilterDialogFragment = FilterDialogFragment()
    }
}
