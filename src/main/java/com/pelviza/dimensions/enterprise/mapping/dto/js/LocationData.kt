/*
 * Groups a selected period with arrays of users and known places, and compares instances by the
 * arrays' contents.
 */
package com.pelviza.dimensions.enterprise.mapping.dto.js

class LocationData(
        val selectedPeriod: String?,
        val punches: Array<User>,
        val knownPlaces: Array<KnownPlace>)
{
    /**
     * Arrays compare by reference with ==, so equals uses contentEquals instead. Two instances
     * with the same elements, in the same order, compare as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LocationData

        if (selectedPeriod != other.selectedPeriod) return false
        if (!punches.contentEquals(other.punches)
        ) return false
        if (!knownPlaces.contentEquals(other.knownPlaces)) return false

        return true
    }

    /**
     * Hashes the same three fields that equals compares, with a null period counting as 0, so
     * equal instances always share a hash.
     */
    override fun hashCode(): Int {
        var result = selectedPeriod?.hashCode() ?: 0
        result = 31 * result + punches.contentHashCode()
        result = 31 * result + knownPlaces.contentHashCode()
        return result
    }
}
