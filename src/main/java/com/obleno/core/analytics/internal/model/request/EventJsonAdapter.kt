/*
 * Converts Event to and from a JSON object. fromJson gathers each known key into a local and
 * records in a bitmask which optional keys appeared. It then builds the Event through a cached
 * reflective constructor that applies Kotlin defaults for the rest. toJson writes all ten keys in
 * a fixed order through the same sub-adapters.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class EventJsonAdapter(moshi: Moshi) : JsonAdapter<Event>() {
  /**
   * Order matters: selectName returns the index of the matched name, and the when branches in
   * fromJson depend on these positions.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("EventType", "Attributes",
      "Metrics", "Timestamp", "ClientSdkVersion", "AppPackageName", "AppTitle", "AppVersionCode",
      "SdkName", "Session")

  /**
   * Shared by EventType and Timestamp; fromJson rejects a null result from it.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "eventType")

  /**
   * One adapter serves both Attributes and Metrics.
   */
  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any?>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "attributes")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "clientSdkVersion")

  private val nullableSessionAdapter: JsonAdapter<Session?> = moshi.adapter(Session::class.java,
      emptySet(), "session")

  @Volatile
  private var constructorRef: Constructor<Event>? = null

  override fun fromJson(reader: JsonReader): Event {
    var eventType: String? = null
    var attributes: Map<String, Any?>? = null
    var metrics: Map<String, Any?>? = null
    var timestamp: String? = null
    var clientSdkVersion: String? = null
    var appPackageName: String? = null
    var appTitle: String? = null
    var appVersionCode: String? = null
    var sdkName: String? = null
    var session: Session? = null
    // All bits set means every parameter takes its default, and each optional key that appears
    // clears its bit. Attributes is parameter 1, so 0xfffffffd clears bit 1 (value 2); Session is
    // parameter 9 and clears 0x200.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // Duplicate keys are not rejected; a later value overwrites an earlier one.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null fails here, and a missing key is caught after the loop; no mask bit
          // changes because eventType has no default.
          eventType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventType",
              "EventType", reader)
        }
        1 -> {
          attributes = nullableMapOfStringAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          metrics = nullableMapOfStringAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> timestamp = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
            "Timestamp", reader)
        4 -> {
          clientSdkVersion = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          appPackageName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          appTitle = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          appVersionCode = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          sdkName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          session = nullableSessionAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
      }
    }
    reader.endObject()
    // The parameter types must match Event's constructor order, followed by the Int mask and the
    // marker type, or the lookup throws.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<Event> = this.constructorRef ?: Event::class.java.getDeclaredConstructor(String::class.java,
        Map::class.java, Map::class.java, String::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, String::class.java,
        Session::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    // The trailing null fills the marker parameter; a required value still null here means its key
    // never appeared.
    return localConstructor.newInstance(
        eventType ?: throw Util.missingProperty("eventType", "EventType", reader),
        attributes,
        metrics,
        timestamp ?: throw Util.missingProperty("timestamp", "Timestamp", reader),
        clientSdkVersion,
        appPackageName,
        appTitle,
        appVersionCode,
        sdkName,
        session,
        mask0,
        null
    )
  }

  /**
   * Every key is written whatever its value, so null optional fields go through the nullable
   * adapters and the writer's null setting decides their output.
   */
  override fun toJson(writer: JsonWriter, value: Event?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("EventType")
    stringAdapter.toJson(writer, value.eventType)

    writer.name("Attributes")
    nullableMapOfStringAnyAdapter.toJson(writer, value.attributes)

    writer.name("Metrics")
    nullableMapOfStringAnyAdapter.toJson(writer, value.metrics)

    writer.name("Timestamp")
    stringAdapter.toJson(writer, value.timestamp)

    writer.name("ClientSdkVersion")
    nullableStringAdapter.toJson(writer, value.clientSdkVersion)

    writer.name("AppPackageName")
    nullableStringAdapter.toJson(writer, value.appPackageName)

    writer.name("AppTitle")
    nullableStringAdapter.toJson(writer, value.appTitle)

    writer.name("AppVersionCode")
    nullableStringAdapter.toJson(writer, value.appVersionCode)

    writer.name("SdkName")
    nullableStringAdapter.toJson(writer, value.sdkName)

    writer.name("Session")
    nullableSessionAdapter.toJson(writer, value.session)

    writer.endObject()
  }

  override fun toString(): String {
    // 27 is the length of GeneratedJsonAdapter(Event): 21 + 5 + 1.
    return buildString(27) {
      append("GeneratedJsonAdapter(").append("Event").append(')')
    }
  }
}
