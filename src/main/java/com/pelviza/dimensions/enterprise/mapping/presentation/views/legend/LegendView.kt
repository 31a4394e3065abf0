/*
 * Shows a legend with the selected period, the number of selected employees and a punch count
 * split into located and total punches. A caller passes LocationData to setData, which hands it to
 * a new Configurator each time. The Configurator finds its text views lazily by resource name
 * through bindView and fills them. It then logs a summary through MappingLogger.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.views.legend

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.pelviza.dimensions.enterprise.mapping.dto.js.LocationData
import com.pelviza.dimensions.enterprise.mapping.dto.js.Punch
import com.pelviza.dimensions.enterprise.mapping.presentation.views.BaseLayout
import com.pelviza.dimensions.enterprise.mapping.utils.MappingLogger
import com.pelviza.dimensions.enterprise.mapping.utils.bindView
import com.pelviza.dimensions.enterprise.mapping.utils.getStringId

class LegendView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : BaseLayout(
    context,
    LEGEND_VIEW_LAYOUT,
    attrs,
    defStyleAttr
) {

    init {
        // Stacks the inflated legend rows top to bottom.
        orientation = VERTICAL
    }

    /**
     * Each call builds a new Configurator, so the text views are looked up again on every update
     * rather than cached between calls.
     */
    fun setData(data: LocationData) {
        Configurator(this).setData(data)
    }

    /**
     * Turns LocationData into counts and writes them into the legend's text views, which it finds
     * on the wrapped view.
     */
    class Configurator(val view: LegendView) {

        private val context get() = view.context

        /**
         * Each binding is lazy, so the lookup by resource name happens on first use and fails with
         * a NullPointerException if that id is not in the layout.
         */
        private val timeframeTextView: AppCompatTextView by bindTextView(TIMEFRAME_TEXT_VIEW)
        private val selectedEmployeesTextView: AppCompatTextView by bindTextView(
            SELECTED_EMPLOYEES_TEXT_VIEW
        )
        private val punchesTextView: AppCompatTextView by bindTextView(
            PUNCHES_TEXT_VIEW
        )

        /**
         * Flattens every user's in and out punches into one pool, then counts those that have a
         * location. For example, 2 users with 3 in and 2 out punches, 4 of them located, give
         * usersCount 2, punchesCount 5 and punchesWithLocationCount 4.
         */
        fun setData(data: LocationData) {

            val usersData = data.punches
            val inPunches: ArrayList<Punch> = arrayListOf()
            usersData.forEach { u -> inPunches.addAll(u.inPunches) }
            val outPunches: ArrayList<Punch> = arrayListOf()
            usersData.forEach { u -> outPunches.addAll(u.outPunches) }
            // Punches without a location still count toward the total but are left out of the
            // located count.
            val withLocation: (Punch) -> Boolean = { punch -> punch.location != null }
            val withLocationIn: List<Punch> = inPunches.filter(withLocation)
            val withLocationOut: List<Punch> = outPunches.filter(withLocation)
            setContextData(
                timeframe = data.selectedPeriod,
                usersCount = usersData.size,
                punchesCount = (inPunches.size + outPunches.size),
                punchesWithLocationCount = (withLocationIn.size + withLocationOut.size),
            )
        }

        private fun setContextData(
            timeframe: String?,
            usersCount: Int,
            punchesCount: Int,
            punchesWithLocationCount: Int
        ) {
            timeframeTextView.text = timeframe
            selectedEmployeesTextView.text = usersCount.toString()
            // The located count is passed as the first format argument and the total as the
            // second.
            punchesTextView.text = getString(
                NUMBER_OF_PUNCHES_STRING,
                punchesWithLocationCount,
                punchesCount
            )
            // Nothing is written unless MappingLogger.logger has been set.
            MappingLogger.log(
                "Set legend data with $usersCount users and $punchesCount punches " +
                        "($punchesWithLocationCount with location) with the following period - $timeframe",
                LOG_TAG
            )
        }

        private fun bindTextView(viewId: String): Lazy<AppCompatTextView> {
            return view.bindView(viewId)
        }

        /**
         * Finds the string by name at runtime rather than through a compiled R reference.
         */
        private fun getString(resourceName: String, vararg formatArgs: Any): String {
            return context.getString(context.getStringId(resourceName), *formatArgs)
        }
    }

    companion object {
        private const val LOG_TAG = "LegendView"
        private const val LEGEND_VIEW_LAYOUT = "punchmap_legend_view"
        private const val TIMEFRAME_TEXT_VIEW = "timeframe_text_view"
        private const val SELECTED_EMPLOYEES_TEXT_VIEW = "selected_employees_text_view"
        private const val PUNCHES_TEXT_VIEW = "punches_text_view"
        private const val NUMBER_OF_PUNCHES_STRING = "mapping_legend_number_of_punches"
    }
}
