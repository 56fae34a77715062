/*
 * Converts AnalyticsEvent to and from JSON with Moshi. fromJson matches each field name against a
 * fixed option list and hands each value to a per-type adapter. It records in a bit mask whether
 * customParams appeared, then builds the event through a cached reflective constructor that
 * applies the Kotlin defaults. toJson writes the five constructor fields in order and never writes
 * timestamp.
 */
package com.ad.core.analytics

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AnalyticsEventJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AnalyticsEvent>() {
  /**
   * This order fixes the indices that selectName returns below: 0 for id through 4 for
   * customParams, and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id",
      "category", "level", "params", "customParams")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val levelAdapter: JsonAdapter<AnalyticsCollector.Level> =
      moshi.adapter(AnalyticsCollector.Level::class.java, emptySet(), "level")

  /**
   * The value type Any makes Moshi use its generic object adapter, so numbers come back as Double
   * after a round trip.
   */
  private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any?>> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "params")

  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "customParams")

  /**
   * The constructor is looked up on the first decode and reused after that. Volatile makes the
   * cached value visible to other threads.
   */
  @Volatile
  private var constructorRef: Constructor<AnalyticsEvent>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("AnalyticsEvent").append(')')
  }

  override fun fromJson(reader: JsonReader): AnalyticsEvent {
    var id: String? = null
    var category: String? = null
    var level: AnalyticsCollector.Level? = null
    var params: Map<String, Any?>? = null
    var customParams: Map<String, Any>? = null
    // Bit set per constructor parameter that should take its default value
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for a required field throws here, before the later check for
        // missing fields.
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> category = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("category", "category", reader)
        2 -> level = levelAdapter.fromJson(reader) ?: throw Util.unexpectedNull("level", "level", reader)
        3 -> params = mapOfStringAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("params", "params", reader)
        4 -> {
          customParams = nullableMapOfStringAnyAdapter.fromJson(reader)
          // 0xffffffef clears bit 4, so a customParams value that is present, even null, is used
          // instead of the default.
          mask0 = mask0 and 0xffffffef.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This is the Kotlin defaults constructor: the five fields, then the Int mask, then a marker
    // type.
    val localConstructor: Constructor<AnalyticsEvent> = this.constructorRef
        ?: AnalyticsEvent::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            AnalyticsCollector.Level::class.java, Map::class.java, Map::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Any required field that is still null here was absent from the JSON and throws
    // missingProperty. The trailing null fills the marker argument.
    return localConstructor.newInstance(
        id ?: throw Util.missingProperty("id", "id", reader),
        category ?: throw Util.missingProperty("category", "category", reader),
        level ?: throw Util.missingProperty("level", "level", reader),
        params ?: throw Util.missingProperty("params", "params", reader),
        customParams,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: AnalyticsEvent?) {
    // Null values are rejected, so callers that need null support wrap the adapter with
    // nullSafe().
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)

    writer.name("category")
    stringAdapter.toJson(writer, value.category)

    writer.name("level")
    levelAdapter.toJson(writer, value.level)

    writer.name("params")
    mapOfStringAnyAdapter.toJson(writer, value.params)

    writer.name("customParams")
    nullableMapOfStringAnyAdapter.toJson(writer, value.customParams)

    writer.endObject()
  }
}
