/*
 * Renders one punch marker as a row in the bottom sheet list. setData fills the date, a composed
 * punch summary, the known place, the comment and exception counts, and the user name with a punch
 * icon, then makes the whole row report clicks with that punch. The summary joins the punch type
 * text with an optional job name and geofence method, picking one of three templates or an empty
 * string. The layout, padding and layout params are set once at construction. Each setData call
 * overwrites every text, visibility, icon and listener, so one instance can be rebound to another
 * punch.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.listitem

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.AttrRes
import androidx.annotation.VisibleForTesting
import androidx.appcompat.widget.AppCompatTextView
import com.pelviza.dimensions.enterprise.mapping.dto.google.PunchMarkerItem
import com.pelviza.dimensions.enterprise.mapping.dto.google.PunchMarkerItem.PunchType
import com.pelviza.dimensions.enterprise.mapping.dto.js.GeofenceMethod
import com.pelviza.dimensions.enterprise.mapping.presentation.views.BaseLayout
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.OnBottomSheetItemClickedListener
import com.pelviza.dimensions.enterprise.mapping.utils.toDp

@SuppressLint("ViewConstructor")
internal open class BottomSheetListItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = 0
) : BaseLayout(context, BOTTOM_SHEET_ITEM_VIEW_LAYOUT, attrs, defStyleAttr) {

    /**
     * Each child view is exposed as an open property so tests can substitute it, and each bindView
     * delegate is given the id name constant from the companion object.
     */
    @VisibleForTesting
    open val dateTv: AppCompatTextView by bindView(DATE_TEXT_VIEW)
    @VisibleForTesting
    open val punchInfoTv: AppCompatTextView by bindView(PUNCH_INFO)
    @VisibleForTesting
    open val punchKnownPlaceTv: AppCompatTextView by bindView(PUNCH_KNOWN_PLACE)
    @VisibleForTesting
    open val punchCommentCountTv: AppCompatTextView by bindView(PUNCH_COUNT_COMMENTS)
    @VisibleForTesting
    open val punchExceptionCountTv: AppCompatTextView by bindView(PUNCH_COUNT_EXCEPTIONS)
    @VisibleForTesting
    open val punchNameTv: AppCompatTextView by bindView(PUNCH_NAME_TEXT_VIEW)

    init {
        // LinearLayout params make the row span the parent's width and size its height to its
        // content.
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        orientation = VERTICAL
        // The same value pads all four sides, and toInt truncates the float from toDp rather than
        // rounding it.
        val padding = 12f.toDp(context).toInt()
        setPadding(padding, padding, padding, padding)
    }

    fun setData(data: PunchMarkerItem, bottomSheetClickListener: OnBottomSheetItemClickedListener?) {
        // dateTime is shown exactly as the item holds it, with no formatting here.
        dateTv.text = data.dateTime

        val punchTypeString = getPunchTypeString(data)
        val punchJobNameString = data.jobName
        val geofenceMethodString = getGeofenceMethodString(data.geofenceMethod)
        // Because jobName is passed as is, a blank job name such as " " passes the isEmpty checks
        // and still selects a template that contains it.
        val punchInfoString = getPunchInfoString(punchTypeString, punchJobNameString, geofenceMethodString)
        punchInfoTv.text = punchInfoString

        punchKnownPlaceTv.text = data.knownPlaceName
        // The count is passed as the format argument of the named string. Whether the row shows it
        // is decided below by hasComments and hasExceptions, not by the count.
        punchCommentCountTv.text = STRING_COMMENTS.getString(data.commentsCount)
        punchExceptionCountTv.text = STRING_EXCEPTIONS.getString(data.exceptionsCount)

        //GONE the fields which don't have any data
        punchInfoTv.visibility = if (punchInfoString.isNotBlank()) VISIBLE else GONE
        // The known place is hidden when its name is empty or whitespace only.
        punchKnownPlaceTv.visibility = if (data.knownPlaceName.isNotBlank()) VISIBLE else GONE
        punchCommentCountTv.visibility = if (data.hasComments) VISIBLE else GONE
        punchExceptionCountTv.visibility = if (data.hasExceptions) VISIBLE else GONE

        punchNameTv.text = data.userName

        // Adding punch icons
        val (drawableString, accessibilityString) = when {
            // Transfer is checked before punchType, so a transfer punch gets the transfer icon
            // whatever its type. getPunchTypeString uses the same order, and the two must stay
            // aligned so the icon and text agree.
            data.isTransfer -> ICON_PUNCH_TRANSFER to STRING_ACCESSIBILITY_PUNCH_TRANSFER
            // Any punchType other than IN falls through to the OUT icon and description.
            data.punchType == PunchType.IN -> ICON_PUNCH_IN to STRING_ACCESSIBILITY_PUNCH_IN
            else -> ICON_PUNCH_OUT to STRING_ACCESSIBILITY_PUNCH_OUT
        }
        // The icon goes in the start slot, which follows layout direction, and the zeros leave the
        // top, end and bottom slots empty.
        punchNameTv.setCompoundDrawablesRelativeWithIntrinsicBounds(
            getDrawableResource(drawableString), 0, 0, 0
        )
        // A null userName still produces a description, with an empty name inserted into the
        // template.
        punchNameTv.contentDescription = accessibilityString.getString(data.userName ?: "")

        // Setting onClick
        setOnClickListener {
            // Every call replaces the previous listener, so a rebound row reports the latest data.
            // With a null listener the row stays clickable but a tap does nothing.
            bottomSheetClickListener?.onClick(data)
        }
    }

    /**
     * The when expression must cover every GeofenceMethod value, so adding a constant to that enum
     * breaks compilation here. Null maps to "", which getPunchInfoString treats as "no method".
     */
    private fun getGeofenceMethodString(geofenceMethod: GeofenceMethod?) = when (geofenceMethod) {
        GeofenceMethod.GPS -> STRING_GPS.getString()
        GeofenceMethod.WIFI -> STRING_WIFI.getString()
        null -> ""
    }

    private fun getPunchTypeString(punch: PunchMarkerItem): String {
        return when {
            punch.isTransfer -> STRING_PUNCH_TRANSFER.getString()
            punch.punchType == PunchType.IN -> STRING_PUNCH_IN.getString()
            else -> STRING_PUNCH_OUT.getString()
        }
    }

    /**
     * Each missing part is an empty string. For example, jobName "" with geofenceMethod "GPS" text
     * picks the geofence template with (punchType, "GPS"). When both are empty the punch type is
     * dropped too, and the blank result hides punchInfoTv.
     */
    private fun getPunchInfoString(
        punchType: String,
        jobName: String,
        geofenceMethod: String
    ) = when {
        jobName.isEmpty() && geofenceMethod.isEmpty() -> ""
        jobName.isEmpty() -> STRING_PUNCH_INFO_WITH_GEOFENCE.getString(punchType, geofenceMethod)
        geofenceMethod.isEmpty() -> STRING_PUNCH_INFO_WITH_JOB_NAME.getString(punchType, jobName)
        else -> STRING_PUNCH_INFO_WITH_JOB_NAME_AND_GEOFENCE.getString(punchType, jobName, geofenceMethod)
    }

    companion object {
        /**
         * BaseLayout receives this layout name to build the row's content.
         */
        private const val BOTTOM_SHEET_ITEM_VIEW_LAYOUT = "punchmap_bottom_sheet_item"

        const val ICON_PUNCH_IN = "punchmap_icon_in_punch"
        const val ICON_PUNCH_OUT = "punchmap_icon_out_punch"
        const val ICON_PUNCH_TRANSFER = "punchmap_icon_transfer_punch"

        const val STRING_PUNCH_IN = "mapping_in_punch"
        const val STRING_PUNCH_OUT = "mapping_out_punch"
        const val STRING_PUNCH_TRANSFER = "mapping_in_punch_with_transfer"

        const val STRING_PUNCH_INFO_WITH_JOB_NAME = "mapping_punch_info_with_job_name"
        const val STRING_PUNCH_INFO_WITH_GEOFENCE = "mapping_punch_info_with_geofence_method"
        const val STRING_PUNCH_INFO_WITH_JOB_NAME_AND_GEOFENCE = "mapping_punch_info_with_job_name_and_geofence_method"

        const val STRING_GPS = "mapping_geofence_method_gps"
        const val STRING_WIFI = "mapping_geofence_method_wifi"

        const val STRING_COMMENTS = "mapping_bottom_sheet_comments"
        const val STRING_EXCEPTIONS = "mapping_bottom_sheet_exceptions"

        const val STRING_ACCESSIBILITY_PUNCH_IN = "mapping_in_punch_accessibility"
        const val STRING_ACCESSIBILITY_PUNCH_OUT = "mapping_out_punch_accessibility"
        const val STRING_ACCESSIBILITY_PUNCH_TRANSFER = "mapping_in_punch_with_transfer_accessibility"

        private const val DATE_TEXT_VIEW = "date_text_view"
        private const val PUNCH_INFO = "punch_info"
        private const val PUNCH_KNOWN_PLACE = "punch_known_place"
        private const val PUNCH_NAME_TEXT_VIEW = "name_text_view"
        private const val PUNCH_COUNT_COMMENTS = "punch_count_comments"
        private const val PUNCH_COUNT_EXCEPTIONS = "punch_count_exceptions"

        private const val LIST_ITEM_SELECTED_LAYOUT = "punchmap_background_bottom_sheet_selected"
    }
}
