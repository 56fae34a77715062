/*
 * Converts EventsBatch to and from a JSON object with Endpoint and Events keys, handing each part
 * to adapters obtained from Moshi; both keys are required on read and always written.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class EventsBatchJsonAdapter(moshi: Moshi) : JsonAdapter<EventsBatch>() {
  private val options: JsonReader.Options = JsonReader.Options.of("Endpoint", "Events")

  private val endpointAdapter: JsonAdapter<Endpoint> = moshi.adapter(Endpoint::class.java,
      emptySet(), "endpoint")

  /**
   * Each map value goes through the Event adapter Moshi supplies, so every event obeys the same
   * rules as a single Event.
   */
  private val mapOfStringEventAdapter: JsonAdapter<Map<String, Event>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Event::class.java), emptySet(), "events")

  override fun fromJson(reader: JsonReader): EventsBatch {
    var endpoint: Endpoint? = null
    var events: Map<String, Event>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // A JSON null for either key throws at once; an absent key throws when the batch is built
        // below.
        0 -> endpoint = endpointAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endpoint",
            "Endpoint", reader)
        1 -> events = mapOfStringEventAdapter.fromJson(reader) ?: throw Util.unexpectedNull("events",
            "Events", reader)
      }
    }
    reader.endObject()
    // Neither property has a default, so the constructor is called directly, with no bitmask or
    // reflection.
    return EventsBatch(
        endpoint = endpoint ?: throw Util.missingProperty("endpoint", "Endpoint", reader),
        events = events ?: throw Util.missingProperty("events", "Events", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: EventsBatch?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Endpoint")
    endpointAdapter.toJson(writer, value.endpoint)

    writer.name("Events")
    mapOfStringEventAdapter.toJson(writer, value.events)

    writer.endObject()
  }

  override fun toString(): String {
    // 33 is the length of GeneratedJsonAdapter(EventsBatch): 21 + 11 + 1.
    return buildString(33) {
      append("GeneratedJsonAdapter(").append("EventsBatch").append(')')
    }
  }
}
