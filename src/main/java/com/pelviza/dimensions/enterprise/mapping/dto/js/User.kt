/*
 * Holds one user's ID, an optional full name, and in punches and out punches kept as two separate
 * lists.
 */
package com.pelviza.dimensions.enterprise.mapping.dto.js

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("userID")
    val userID: Int,
    @SerializedName("fullName")
    val fullName: String?,
    @SerializedName("inPunches")
    val inPunches : List<Punch>,
    @SerializedName("outPunches")
    val outPunches : List<Punch>
)
