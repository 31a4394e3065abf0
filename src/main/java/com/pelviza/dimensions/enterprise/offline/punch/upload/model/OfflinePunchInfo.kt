/*
 * Holds the parts of the Get Punch Info response that upload uses: the server time, the user's GMT
 * offset in milliseconds and the time-zone transitions. The Deserializer reads each part from a
 * fixed nested path. It hands the transition elements back to the Gson context, so the transition
 * and Date adapters must be registered on the same Gson instance.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * The Get Punch Info response is parsed into this class, which consists of parts of the
 * response data.
 */
data class OfflinePunchInfo(
    val serverTime: Long,
    val userTimeZoneGmtOffset: Long,
    val transitions: List<OfflinePunchTransition>
) {

    class Deserializer : JsonDeserializer<OfflinePunchInfo> {

        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): OfflinePunchInfo {
            val jObject = json.asJsonObject

            val serverTime = jObject["serverTime"].asLong
            // gmtOffset is given in seconds; stored in milliseconds
            val userTimeZoneGmtOffset = jObject
                .getAsJsonObject("userDetails")
                .getAsJsonObject("timeZone")["gmtOffset"].asLong * 1000L
            // Deserialized as an array and then turned into a list, so the transitions keep the
            // JSON order. A missing object anywhere along this path makes the chain throw.
            val transitions = context.deserialize<Array<OfflinePunchTransition>>(
                jObject.getAsJsonObject("userDetails")
                    .getAsJsonObject("currencyPreference")
                    .getAsJsonObject("userPreferences")
                    .getAsJsonObject("timeZone")
                    .getAsJsonObject("zoneId")
                    .getAsJsonObject("rules")
                    .getAsJsonArray("transitions"),
                Array<OfflinePunchTransition>::class.java
            ).toList()

            return OfflinePunchInfo(
                serverTime,
                userTimeZoneGmtOffset,
                transitions
            )
        }
    }
}
