/*
 * Holds one time-zone transition: the instants before and after it, each with its offset in
 * milliseconds. The Deserializer passes both date fields to the context, so their format comes
 * from whichever Date adapter is registered. Each offset is read from a nested totalSeconds field
 * and multiplied by 1000, so totalSeconds 3600 gives 3600000.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.util.Date

/**
 * The transitions object within the Get Punch Info response is parsed into this class.
 */
data class OfflinePunchTransition(
    val dateTimeBefore: Date,
    val offsetBefore: Long,
    val dateTimeAfter: Date,
    val offsetAfter: Long
) {

    class Deserializer : JsonDeserializer<OfflinePunchTransition> {

        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): OfflinePunchTransition {
            val jObject = json.asJsonObject

            val dateTimeBefore = context.deserialize<Date>(
                jObject["dateTimeBefore"],
                Date::class.java
            )
            // offsetBefore must be a JSON object holding totalSeconds; a bare number here fails
            // the cast to an object.
            val offsetBefore = jObject.getAsJsonObject("offsetBefore")["totalSeconds"].asLong *
                    1000L
            val dateTimeAfter = context.deserialize<Date>(
                jObject["dateTimeAfter"],
                Date::class.java
            )
            val offsetAfter = jObject.getAsJsonObject("offsetAfter")["totalSeconds"].asLong *
                    1000L

            return OfflinePunchTransition(
                dateTimeBefore,
                offsetBefore,
                dateTimeAfter,
                offsetAfter
            )
        }
    }
}
