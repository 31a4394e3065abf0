/*
 * Carries the selected period, users and known places read from JSON; users is the only
 * non-nullable field.
 */
package com.pelviza.dimensions.enterprise.mapping.dto.js

import com.google.gson.annotations.SerializedName

class Timecard(
    @SerializedName("selectedPeriod")
    val selectedPeriod: String?,
    @SerializedName("users")
    val users: Array<User>,
    @SerializedName("knownPlaces")
    val knownPlaces: Array<KnownPlace>?
)
