/*
 * Holds a named place as lat, long and radius values that Gson maps from JSON keys;
 * geofenceMethods is nullable, so that key may be absent.
 */
package com.pelviza.dimensions.enterprise.mapping.dto.js

import com.google.gson.annotations.SerializedName

data class KnownPlace(

    @SerializedName("lat")
    val lat: Number,
    @SerializedName("long")
    val long: Number,
    @SerializedName("radius")
    val radius: Number,
    @SerializedName("geofenceMethods")
    val geofenceMethods: List<GeofenceMethod>?,
    @SerializedName("name")
    val name: String )
