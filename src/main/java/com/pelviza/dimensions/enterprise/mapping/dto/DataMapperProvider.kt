/*
 * Picks the map data mapper: a GoogleMapsDataMapper when Google services are available, otherwise
 * null, which callers must handle.
 */
package com.pelviza.dimensions.enterprise.mapping.dto

import android.content.Context
import com.pelviza.dimensions.enterprise.mapping.dto.google.GoogleMapsDataMapper

object DataMapperProvider {
    fun provideDataMapper(isGoogleServicesAvailable: Boolean, context: Context): DataMapper? {
        return when (isGoogleServicesAvailable) {
            true -> GoogleMapsDataMapper(context)
            else -> null
        }
    }
}
