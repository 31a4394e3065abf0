/*
 * Holds the dialog's filter choices: one punch category, the in/out punch flags and whether points
 * of interest are hidden.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.fragments.filters

data class FilterOptions(
    var punchesFilters: PunchesFilters,
    val punchesAllFilters: PunchAllFilters,
    var hidePointsOfInterest: Boolean,
) {
    data class PunchAllFilters(
        var inPunches: Boolean,
        var outPunches: Boolean
    )

    enum class PunchesFilters {
        ALL, EXCEPTIONS, COMMENTS, EDITED, NONE
    }
}
