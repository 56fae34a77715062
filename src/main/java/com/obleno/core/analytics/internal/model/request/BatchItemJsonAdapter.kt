/*
 * Reads and writes BatchItem as a JSON object with a single "BatchItem" field, and hands the map
 * of EventsBatch values to an adapter taken from the supplied Moshi. Reading matches names against
 * a prebuilt options table, skips unknown fields, and fails if the map is null or absent. Writing
 * rejects a null BatchItem.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class BatchItemJsonAdapter(moshi: Moshi) : JsonAdapter<BatchItem>() {

    /**
     * Index 0 is the only name fromJson recognizes; selectName returns -1 for every other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("BatchItem")

    private val mapOfStringEventsBatchAdapter: JsonAdapter<Map<String, EventsBatch>> =
        moshi.adapter(
            Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                EventsBatch::class.java
            ), emptySet(), "eventsBatchMap"
        )

    override fun fromJson(reader: JsonReader): BatchItem? {
        var eventsBatchMap: Map<String, EventsBatch>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null fails here, separately from the missing-field check after
                // the loop.
                0 -> eventsBatchMap = mapOfStringEventsBatchAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("eventsBatchMap", "BatchItem", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Reaching this point with eventsBatchMap still null means the key never appeared, so the
        // object cannot be built.
        return BatchItem(
            eventsBatchMap
                ?: throw Util.missingProperty("eventsBatchMap", "BatchItem", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: BatchItem?) {
        if (value == null) {
            // A null BatchItem cannot be written directly; callers must wrap this adapter with
            // nullSafe().
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("BatchItem")
        mapOfStringEventsBatchAdapter.toJson(writer, value.eventsBatchMap)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(BatchItem)"
}
