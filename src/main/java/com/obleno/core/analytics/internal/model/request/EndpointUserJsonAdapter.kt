/*
 * Converts EndpointUser to and from a JSON object with one required UserId string, skipping any
 * other keys while reading.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/** The JSON serializer/deserializer for the [EndpointUser] domain type. */
class EndpointUserJsonAdapter(moshi: Moshi) : JsonAdapter<EndpointUser>() {
    private val options: JsonReader.Options = JsonReader.Options.of("UserId")

    /**
     * This adapter is non-nullable, so a JSON null under UserId throws Moshi's unexpected-null
     * error naming both the property and the JSON key.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "userId")

    override fun fromJson(reader: JsonReader): EndpointUser {
        // This stays null until UserId is read; if the key never appears, the construction below
        // throws a missing-property error instead of creating the user.
        var userId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // If UserId appears twice, the later value is kept.
            when (reader.selectName(options)) {
                0 -> userId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("userId", "UserId", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return EndpointUser(
                userId = userId ?: throw Util.missingProperty("userId", "UserId", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: EndpointUser?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("UserId")
        // No null check is made here, because userId is non-nullable in EndpointUser.
        stringAdapter.toJson(writer, value.userId)
        writer.endObject()
    }

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("EndpointUser").append(')')
    }
}
