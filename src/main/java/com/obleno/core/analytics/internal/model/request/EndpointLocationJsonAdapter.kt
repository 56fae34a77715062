/*
 * Converts EndpointLocation objects to and from JSON objects keyed City, Country, Latitude,
 * Longitude, PostalCode and Region. Reading records each value with a flag saying its key was
 * present. It then creates an EndpointLocation, whose init may already fill fields from the
 * device, and overwrites only the flagged properties. Writing emits all six keys in alphabetical
 * order.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/** The JSON serializer/deserializer for the [EndpointLocation] domain type. */
class EndpointLocationJsonAdapter(moshi: Moshi) : JsonAdapter<EndpointLocation>() {
    /**
     * The numbers in fromJson's when branches refer to this alphabetical index order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("City", "Country", "Latitude",
            "Longitude", "PostalCode", "Region")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "city")

    /**
     * javaObjectType gives the boxed Double, so this adapter can read and write JSON null.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
            emptySet(), "latitude")

    override fun fromJson(reader: JsonReader): EndpointLocation {
        var city: String? = null
        var country: String? = null
        var latitude: Double? = null
        var longitude: Double? = null
        var postalCode: String? = null
        var region: String? = null
        // The flags tell an absent key from one present with null: an explicit null clears a
        // device-derived value, while an absent key keeps it.
        var city_set: Boolean = false
        var country_set: Boolean = false
        var latitude_set: Boolean = false
        var longitude_set: Boolean = false
        var postalCode_set: Boolean = false
        var region_set: Boolean = false
        reader.beginObject()
        while (reader.hasNext()) {
            // Unlike the Endpoint adapter, no key is required and none rejects null, so any subset
            // of keys is accepted; a repeated key keeps its later value.
            when (reader.selectName(options)) {
                0 -> {city = nullableStringAdapter.fromJson(reader) ; city_set = true}
                1 -> {country = nullableStringAdapter.fromJson(reader) ; country_set = true}
                2 -> {latitude = nullableDoubleAdapter.fromJson(reader) ; latitude_set = true}
                3 -> {longitude = nullableDoubleAdapter.fromJson(reader) ; longitude_set = true}
                4 -> {postalCode = nullableStringAdapter.fromJson(reader) ; postalCode_set = true}
                5 -> {region = nullableStringAdapter.fromJson(reader) ; region_set = true}
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return EndpointLocation().apply {
            // For example, with {"City":"Lyon"} only city_set is true, so city becomes Lyon and
            // the other five keep whatever init produced, possibly device coordinates.
            this.city = if (city_set) city else this.city
            this.country = if (country_set) country else this.country
            this.latitude = if (latitude_set) latitude else this.latitude
            this.longitude = if (longitude_set) longitude else this.longitude
            this.postalCode = if (postalCode_set) postalCode else this.postalCode
            this.region = if (region_set) region else this.region
        }
    }

    override fun toJson(writer: JsonWriter, value: EndpointLocation?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("City")
        nullableStringAdapter.toJson(writer, value.city)
        writer.name("Country")
        nullableStringAdapter.toJson(writer, value.country)
        writer.name("Latitude")
        nullableDoubleAdapter.toJson(writer, value.latitude)
        writer.name("Longitude")
        nullableDoubleAdapter.toJson(writer, value.longitude)
        writer.name("PostalCode")
        nullableStringAdapter.toJson(writer, value.postalCode)
        writer.name("Region")
        nullableStringAdapter.toJson(writer, value.region)
        writer.endObject()
    }

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("EndpointLocation").append(')')
    }
}
