/*
 * Converts java.util.Date to and from JSON strings for Gson, using the injected DateFormat in both
 * directions. Because one format object does both jobs, a Date written by serialize reads back
 * through deserialize whenever that format round-trips its own output.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload.adapters

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.pelviza.dimensions.enterprise.logging.WFDLog
import java.lang.reflect.Type
import java.text.DateFormat
import java.text.ParseException
import java.util.Date

class DateAdapter(val dateFormat: DateFormat) : JsonSerializer<Date>, JsonDeserializer<Date> {

    companion object {
        private const val LOG_PREFIX = "DateAdapter::"
    }

    override fun serialize(date: Date, type: Type?, context: JsonSerializationContext?): JsonElement {
        return JsonPrimitive(dateFormat.format(date))
    }

    /**
     * Reads the element as a string and parses it with the shared format. Only ParseException is
     * caught and logged here; an error from reading a non-string element as a string is not caught
     * and propagates unchanged.
     */
    override fun deserialize(jsonElement: JsonElement, type: Type?, context: JsonDeserializationContext?): Date {
        try {
            return dateFormat.parse(jsonElement.asString)
                ?: throw JsonParseException("Can't parse date $jsonElement")
        } catch (parseException: ParseException) {
            WFDLog.e("${LOG_PREFIX}Deserialization error: ${parseException.message}")
            // Rethrown as JsonParseException, Gson's own failure type; the Get Punch Info handler
            // then resumes with Failure.
            throw JsonParseException(parseException)
        }
    }
}
