/*
 * Enumerates the geofence methods; Gson reads and writes them as the lowercase JSON names.
 */
package com.pelviza.dimensions.enterprise.mapping.dto.js

import com.google.gson.annotations.SerializedName

enum class GeofenceMethod {
    @SerializedName("gps")
    GPS,

    @SerializedName("wifi")
    WIFI
}
