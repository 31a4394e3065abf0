/*
 * Holds one position as lat, long and accuracy values, which Gson maps from the matching JSON
 * keys.
 */
package com.pelviza.dimensions.enterprise.mapping.dto.js

import com.google.gson.annotations.SerializedName

data class Location(
    @SerializedName("lat")
    val lat: Number,

    @SerializedName("long")
    val long: Number,

    @SerializedName("accuracy")
    val accuracy: Number
)
