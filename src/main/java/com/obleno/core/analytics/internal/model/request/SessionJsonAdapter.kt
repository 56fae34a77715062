/*
 * Converts a Session to and from a JSON object with the keys Id, Duration, StartTimestamp and
 * StopTimestamp, using Moshi. Reading walks the object once and matches each key against a fixed
 * option list. A bit mask records which optional fields appeared, and the Session is then built
 * through its defaults-aware constructor, which is looked up by reflection and cached. Writing
 * emits all four keys in a fixed order, nulls included.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class SessionJsonAdapter(moshi: Moshi) : JsonAdapter<Session>() {
    /**
     * Option indices 0 to 3 are the branch numbers in fromJson, so reordering these names would
     * shift every branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Id", "Duration",
        "StartTimestamp", "StopTimestamp")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "id")

    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter<Long?>(Long::class.javaObjectType, emptySet(), "duration")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(String::class.java, emptySet(), "startTimestamp")

    /**
     * Filled on the first fromJson call; concurrent first calls may each look the constructor up,
     * and the last write stays.
     */
    @Volatile
    private var constructorRef: Constructor<Session>? = null

    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("Session").append(')')
    }

    override fun fromJson(reader: JsonReader): Session {
        var id: String? = null
        var duration: Long? = null
        var startTimestamp: String? = null
        var stopTimestamp: String? = null
        // Bits still set mark constructor arguments that take their default value
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = stringAdapter.fromJson(reader)
                    // An explicit JSON null for Id fails here, while an absent Id fails later with
                    // missingProperty.
                    if (id == null) {
                        throw Util.unexpectedNull("id", "Id", reader)
                    }
                }

                1 -> {
                    duration = nullableLongAdapter.fromJson(reader)
                    // Clearing bit 1 marks duration as supplied even when its JSON value is null,
                    // so the parsed null is used instead of the default; with only Id and Duration
                    // present, bits 2 and 3 stay set and both timestamps take their defaults.
                    mask = mask and 0xfffffffd.toInt()
                }

                2 -> {
                    startTimestamp = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffb.toInt()
                }

                3 -> {
                    stopTimestamp = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffff7.toInt()
                }

                else -> {
                    // Unknown keys are skipped together with their values, so extra fields do not
                    // break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The trailing Int and marker parameters select the constructor that applies defaults for
        // every argument whose mask bit is still set.
        @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<Session> =
            constructorRef ?: Session::class.java.getDeclaredConstructor(String::class.java,
                Long::class.javaObjectType,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                constructorRef = it
            }

        // The final null fills the marker parameter.
        return localConstructor.newInstance(id ?: throw Util.missingProperty("id", "Id", reader),
            duration,
            startTimestamp,
            stopTimestamp,
            mask,
            null)
    }

    override fun toJson(writer: JsonWriter, value: Session?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Id")
        stringAdapter.toJson(writer, value.id)
        writer.name("Duration")
        nullableLongAdapter.toJson(writer, value.duration)
        writer.name("StartTimestamp")
        nullableStringAdapter.toJson(writer, value.startTimestamp)
        writer.name("StopTimestamp")
        nullableStringAdapter.toJson(writer, value.stopTimestamp)
        writer.endObject()
    }
}
