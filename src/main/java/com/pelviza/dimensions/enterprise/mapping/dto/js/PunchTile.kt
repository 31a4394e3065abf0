/*
 * Wraps the array of known places read from the JSON key knownPlaces.
 */
package com.pelviza.dimensions.enterprise.mapping.dto.js

import com.google.gson.annotations.SerializedName

class PunchTile(
    @SerializedName("knownPlaces")
    val knownPlaces: Array<KnownPlace>
)
