/*
 * Collects JSON strings that arrive in numbered chunks of two kinds for one map request, then
 * joins and parses them into a single LocationData. Callers use store for each chunk, then
 * assemble, then retrieve, all with the same map ID. The highest map ID seen since the last reset
 * wins, and calls with lower IDs are ignored. The public methods are synchronized on this object,
 * so chunks stored from different threads update one shared state.
 */
package com.pelviza.dimensions.enterprise.mapping.dto

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.pelviza.dimensions.enterprise.mapping.dto.js.KnownPlace
import com.pelviza.dimensions.enterprise.mapping.dto.js.LocationData
import com.pelviza.dimensions.enterprise.mapping.dto.js.PunchTile
import com.pelviza.dimensions.enterprise.mapping.dto.js.Timecard
import com.pelviza.dimensions.enterprise.mapping.dto.js.User

object MapInputDataStorage {

    const val DATA_TYPE_TIME_CARD = "users"
    const val DATA_TYPE_PUNCH_TILE = "knownplaces"
    private val gson = Gson()
    private var punchTileChunks: HashMap<Int, String?> = HashMap()
    private var timeCardChunks: HashMap<Int, String?> = HashMap()
    /**
     * Holds the result of the last assemble; retrieve hands it out only while its map ID still
     * matches savedMapID.
     */
    private var data: LocationData? = null
    private var savedMapID: Long = 0
    var useKnownPlaceRadius: Boolean? = null

    @JvmStatic
    @Synchronized
    fun store(mapID: String?, sequenceID: String?, dataType: String?, data: String?): Boolean {
        // Null or non-numeric IDs become -1, which is below any saved ID (0 or more), so they are
        // rejected as stale.
        val mapIDInt = mapID?.toLongOrNull() ?: -1
        val sequenceIDInt = sequenceID?.toIntOrNull() ?: -1

        // we are processing a stale data request; don't store and return
        if (mapIDInt < savedMapID) {
            return false
        }

        // this is new data, create new hashmaps and initialize with updated mapID
        if (mapIDInt > savedMapID) {
            savedMapID = mapIDInt
            punchTileChunks = HashMap()
            timeCardChunks = HashMap()
        }

        // This check comes after the reset above, so a newer map ID clears old chunks even when
        // its own sequence ID is invalid.
        if (sequenceIDInt < 0) {
            return false
        }
        // A dataType matching neither constant still returns true but stores nothing.
        if (dataType == DATA_TYPE_TIME_CARD) {
            timeCardChunks[sequenceIDInt] = data
        } else if (dataType == DATA_TYPE_PUNCH_TILE) {
            punchTileChunks[sequenceIDInt] = data
        }
        return true
    }

    @JvmStatic
    @Synchronized
    fun assemble(mapID: String?) {
        // Sets data to null when the ID is stale, a chunk is missing or the JSON is malformed, so
        // a later retrieve returns null.
        data = getLocationData(mapID)
    }

    private fun getLocationData(mapID: String?): LocationData? {
        val mapIDInt = mapID?.toLongOrNull() ?: -1

        // we are processing a stale data request; don't store and return
        if (mapIDInt != savedMapID) {
            return null
        }

        // Chunks are joined in index order from 0 to size-1, and a missing or null chunk aborts
        // with null. For example, if chunks 0 and 2 are stored, size is 2 and index 1 is absent,
        // so the result is null.
        val timeCardChunkListSize = timeCardChunks.size
        var timeCardChunkString = ""
        for (i in 0 until timeCardChunkListSize) {
            timeCardChunkString += timeCardChunks[i] ?: return null
        }

        val punchTileChunkListSize = punchTileChunks.size
        var punchTileChunkString = ""
        for (i in 0 until punchTileChunkListSize) {
            punchTileChunkString += punchTileChunks[i] ?: return null
        }

        return try {
            val punchTileDTO: PunchTile? = gson.fromJson(punchTileChunkString, PunchTile::class.java)
            val jsonTimecard: Timecard? = gson.fromJson(timeCardChunkString, Timecard::class.java)
            val period = jsonTimecard?.selectedPeriod
            val users: Array<User> = jsonTimecard?.users ?: emptyArray()
            // Known places come from the timecard when present, otherwise from the punch tile
            // payload, and otherwise an empty array.
            val knownPlaces: Array<KnownPlace> = jsonTimecard?.knownPlaces ?: punchTileDTO?.knownPlaces ?: emptyArray()
            LocationData(period, users, knownPlaces)
        } catch (e: JsonSyntaxException) {
            null
        }
    }

    @JvmStatic
    @Synchronized
    fun retrieve(mapID: String?): LocationData? {
        val mapIDInt = mapID?.toLongOrNull() ?: -1
        // we are processing a stale data request; don't store and return
        if (mapIDInt != savedMapID) {
            return null
        }
        return data
    }

    @JvmStatic
    @Synchronized
    fun reset() {
        // Resetting savedMapID to 0 lets any non-negative map ID be accepted again.
        punchTileChunks = HashMap()
        timeCardChunks = HashMap()
        savedMapID = 0
        useKnownPlaceRadius = null
    }
}
