package com.pelviza.dimensions.enterprise.plugins

import android.content.Intent
import android.util.Log
import com.pelviza.dimensions.enterprise.mapping.dto.MapInputDataStorage
import com.pelviza.dimensions.enterprise.mapping.dto.js.User
import com.pelviza.dimensions.enterprise.mapping.presentation.MapsActivity
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaWebView
import org.json.JSONArray
import org.json.JSONException

/**
 * A cordova plugin for launching the WFDPunchMap journey's maps activity.
 */
class WFDPunchMap : CordovaPlugin() {

    /**
     * Called with the CordovaInterface and WebView after the plugin is constructed.
     */
    override fun initialize(
        cordova: CordovaInterface?,
        webView: CordovaWebView?
    ) {
        // The super call sets the cordova field that execute later uses through cordova.activity.
        super.initialize(cordova, webView);
    }

    /**
     * Executes the cordova plugin.
     * @param action The action being invoked
     * @param args The arguments provided to the plugin endpoint
     * @param callbackContext The context for calling back out
     */
    @Throws(JSONException::class)
    override fun execute(
        action: String?,
        args: JSONArray?,
        callbackContext: CallbackContext?
    ) : Boolean {
        Log.d(LOG_PREFIX, "$LOG_MESSAGE_ACTION $action)");
        Log.d(LOG_PREFIX, "$LOG_MESSAGE_ARGS $args)");

        // Unknown actions return false, which Cordova reports to JavaScript as an invalid action.
        var executeResult = false
        if (action == ACTION_LAUNCH_MAP) {
            executeResult = true

            // Gather arguments
            val locationDataId = args?.get(ARG_MAP_ID)?.toString()
            // getBoolean throws JSONException when index 1 is missing or is not a boolean; with
            // null args the value stays null.
            val useRadius = args?.getBoolean(ARG_USE_RADIUS)

            // Assemble the data
            MapInputDataStorage.assemble(locationDataId)

            // Set if radius should be used
            MapInputDataStorage.useKnownPlaceRadius = useRadius

            // launchMap sends nothing through callbackContext, so only the return value tells the
            // caller it was accepted.
            val intent = Intent(cordova.activity, MapsActivity::class.java)

            // Pass the location data id as an extra to the activity
            intent.putExtra(MapsActivity.LOCATION_DATA_ID, locationDataId)

            // Open the maps activity
            cordova.activity.startActivity(intent)
        }
        else if (action == ACTION_SAVE_DATA_CHUNK) {
            // This value is replaced by the result of store below.
            executeResult = true

            // Extract arguments
            val dataId : String? = args?.get(ARG_MAP_ID)?.toString()
            // Index 1 is the sequence id here but the radius flag in launchMap, because the two
            // actions use different argument layouts.
            val sequenceId : String? = args?.get(ARG_SEQUENCE_ID)?.toString()
            val dataType : String? = args?.get(ARG_DATA_TYPE)?.toString()
            val dataChunk : String? = args?.get(ARG_DATA_CHUNK)?.toString()

            // Store the data chunk
            executeResult = MapInputDataStorage.store(dataId, sequenceId, dataType, dataChunk)
        }
        return executeResult
    }

    /**
     * Returns true when one or more punches exist in the array of users
     * @return True if one or more punches were found
     */
    private fun Array<User>.hasActivePunches(): Boolean {
        // Counts both in and out punches, so an empty array or users with no punches gives false.
        var punchCount: Int = 0
        for (user in this) {
            punchCount += user.inPunches.size
            punchCount += user.outPunches.size
        }

        // Return bool based on active punches found
        return (punchCount > 0)
    }

    private companion object {
        private const val LOG_PREFIX = "WFDPunchMap::"
        private const val LOG_MESSAGE_ACTION = "Action:"
        private const val LOG_MESSAGE_ARGS = "Args:"
        /**
         * Argument layouts are [mapId, useRadius] for launchMap and [mapId, sequenceId, dataType,
         * dataChunk] for saveDataChunk.
         */
        private const val ARG_MAP_ID = 0
        private const val ARG_USE_RADIUS = 1
        private const val ACTION_LAUNCH_MAP = "launchMap";
        private const val ACTION_SAVE_DATA_CHUNK = "saveDataChunk";
        private const val ARG_SEQUENCE_ID = 1
        private const val ARG_DATA_TYPE = 2
        private const val ARG_DATA_CHUNK = 3
    }
}
