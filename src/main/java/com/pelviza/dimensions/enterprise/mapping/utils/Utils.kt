/*
 * Helpers that find Android resources by name at runtime in the app's own package, plus
 * conversions for map coordinates, screen units and map marker bitmaps. All the name-based lookups
 * go through getIdentifier with the private resource-type constants at the end of the file.
 * provideBitmapDescriptor builds on createBitmap, and bindView builds on Context.getViewId.
 */
package com.pelviza.dimensions.enterprise.mapping.utils

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.location.Location
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.pelviza.dimensions.enterprise.mapping.dto.js.Location as JsLocation

/**
 * Treats the receiver string as a drawable name and turns that drawable into a Bitmap, throwing
 * IllegalStateException when getDrawable returns null.
 */
internal fun String.createBitmap(context: Context): Bitmap {
    val drawableId =
        context.resources.getIdentifier(
            this,
            TYPE_DRAWABLE,
            context.packageName
        )

    val drawable = AppCompatResources.getDrawable(context, drawableId)
    return drawable?.toBitmap()
        ?: throw IllegalStateException("Unable to create bitmap!")
}

internal fun Context.getLayoutId(resourceName: String): Int {
    return resources.getIdentifier(resourceName, TYPE_LAYOUT, packageName)
}

internal fun Context.getStringId(resourceName: String): Int {
    return resources.getIdentifier(resourceName, TYPE_STRING, packageName)
}

internal fun Context.getDrawableResId(resourceName: String): Int {
    return resources.getIdentifier(resourceName, TYPE_DRAWABLE, packageName)
}

internal fun Context.getViewId(resourceName: String): Int {
    return resources.getIdentifier(resourceName, TYPE_ID, packageName)
}

internal fun Context.getColorId(resourceName: String): Int {
    return resources.getIdentifier(resourceName, TYPE_COLOR, packageName)
}

/**
 * requireContext throws IllegalStateException if the fragment is not attached.
 */
internal fun Fragment.getViewId(resourceName: String): Int {
    return resources.getIdentifier(resourceName, TYPE_ID, requireContext().packageName)
}

internal fun Context.getRawResourceId(resourceName: String): Int {
    return resources.getIdentifier(resourceName, TYPE_RAW, packageName)
}

internal fun Context.getDimenId(resourceName: String): Int {
    return resources.getIdentifier(resourceName, TYPE_DIMENSION, packageName)
}

/**
 * Integer division by 1000 drops the remainder, so 1999 becomes 1.
 */
fun Long.toEpochMillis(): Long {
    return div(1000L)
}

fun Location.toLatLng(): LatLng {
    return LatLng(latitude, longitude)
}

fun JsLocation.toLatLng(): LatLng {
    return LatLng(lat.toDouble(), long.toDouble())
}

fun Context.isTablet(): Boolean {
    // Reads the bool resource named isTablet, which can differ between resource qualifiers.
    return resources.getBoolean(resources.getIdentifier(NAME_IS_TABLET, TYPE_BOOL, packageName))
}

fun Context.isPortrait(): Boolean {
    return resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
}

/**
 * A null map or null camera position falls back to a zoom of KP_LIMIT, and 15 > 15 is false, so
 * the result is false. A zoom of 15.5 gives true.
 */
fun GoogleMap?.canDrawKPRealRadius(): Boolean {
    return (this?.cameraPosition?.zoom ?: KP_LIMIT.toFloat()) > KP_LIMIT
}

/**
 * Divides pixels by the screen density, so 30 px at density 3.0 gives 10 dp.
 */
fun Float.toDp(context: Context): Float = this / context.resources.displayMetrics.density

/**
 * Lazy, so the drawable is only loaded and scaled the first time value is read. The scaled size is
 * truncated by toInt, so a 48 px side at a factor of 0.5 gives 24 px. Passing false turns off
 * bilinear filtering.
 */
fun provideBitmapDescriptor(context: Context, name: String, scaleFactor: Float = 1.0f): Lazy<BitmapDescriptor> {
    return lazy {
        name.createBitmap(context).run {
            Bitmap.createScaledBitmap(
                this,
                (width * scaleFactor).toInt(),
                (height * scaleFactor).toInt(),
                false
            )
        }.run {
            BitmapDescriptorFactory.fromBitmap(this)
        }
    }
}

/**
 * The lookup is deferred until first access, so the bound view must already be inflated by then.
 */
fun <T : View> View.bindView(viewId: String): Lazy<T> = lazy {
    findViewById<T>(context.getViewId(viewId))!!
}

fun Context.isGooglePlayServicesAvailable(): Boolean {
    val googleApiAvailability = GoogleApiAvailability.getInstance()
    return googleApiAvailability.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
}

private const val TYPE_BOOL = "bool"
private const val TYPE_LAYOUT = "layout"
private const val TYPE_STRING = "string"
private const val TYPE_DRAWABLE = "drawable"
private const val TYPE_ID = "id"
private const val TYPE_RAW = "raw"
private const val TYPE_COLOR = "color"
private const val TYPE_DIMENSION = "dimen"
private const val NAME_IS_TABLET = "isTablet"

/**
 * Zoom level that the camera must strictly exceed for canDrawKPRealRadius to return true.
 */
const val KP_LIMIT = 15
