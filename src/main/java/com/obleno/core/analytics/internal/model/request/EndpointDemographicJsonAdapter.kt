/*
 * Converts EndpointDemographic to and from a JSON object with seven nullable string fields.
 * fromJson collects whichever fields appear and records which ones it saw in a bit mask. It then
 * calls the synthetic defaults constructor reflectively, so absent fields take the Kotlin defaults
 * computed in EndpointDemographic. The constructor it looks up is cached in a volatile field and
 * reused. toJson writes all seven keys in the same order as the options table.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class EndpointDemographicJsonAdapter(moshi: Moshi) : JsonAdapter<EndpointDemographic>() {

    /**
     * Order matters: selectName returns the position in this list, and the when branches and mask
     * bits in fromJson follow the same indices.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "Make",
        "Model",
        "ModelVersion",
        "Timezone",
        "AppVersion",
        "Platform",
        "PlatformVersion"
    )

    /**
     * One nullable String adapter is shared by all seven fields.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "make")

    /**
     * Volatile so a constructor found on one thread is visible to others; a race only repeats the
     * reflective lookup.
     */
    @Volatile
    private var constructorRef: Constructor<EndpointDemographic>? = null

    override fun fromJson(reader: JsonReader): EndpointDemographic? {
        var make: String? = null
        var model: String? = null
        var modelVersion: String? = null
        var timeZone: String? = null
        var appVersion: String? = null
        var platform: String? = null
        var platformVersion: String? = null
        // Each cleared bit marks a property read from JSON; set bits fall back to the constructor defaults
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null still counts as present, so make becomes null rather
                    // than Build.MANUFACTURER.
                    make = nullableStringAdapter.fromJson(reader)
                    // Example: JSON with only Make and Timezone leaves mask 0xFFFFFFF6, so the
                    // other five fields use their defaults.
                    mask = mask and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    model = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFFD.toInt()
                }
                2 -> {
                    modelVersion = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    timeZone = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFF7.toInt()
                }
                4 -> {
                    appVersion = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFEF.toInt()
                }
                5 -> {
                    platform = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFDF.toInt()
                }
                6 -> {
                    platformVersion = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFBF.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val localConstructor = constructorRef
        // Parameters are the seven Strings, then the int mask and the default-constructor marker,
        // matching the constructor Kotlin emits for default arguments.
        val constructor = localConstructor ?: EndpointDemographic::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }
        // Properties whose mask bit is still set get their default expressions evaluated here, so
        // the Build and package lookups run at parse time.
        return constructor.newInstance(
            make,
            model,
            modelVersion,
            timeZone,
            appVersion,
            platform,
            platformVersion,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: EndpointDemographic?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Null values go to the writer as they are; whether they appear in the output depends on
        // the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("Make")
        nullableStringAdapter.toJson(writer, value.make)
        writer.name("Model")
        nullableStringAdapter.toJson(writer, value.model)
        writer.name("ModelVersion")
        nullableStringAdapter.toJson(writer, value.modelVersion)
        writer.name("Timezone")
        nullableStringAdapter.toJson(writer, value.timeZone)
        writer.name("AppVersion")
        nullableStringAdapter.toJson(writer, value.appVersion)
        writer.name("Platform")
        nullableStringAdapter.toJson(writer, value.platform)
        writer.name("PlatformVersion")
        nullableStringAdapter.toJson(writer, value.platformVersion)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(EndpointDemographic)"
}
