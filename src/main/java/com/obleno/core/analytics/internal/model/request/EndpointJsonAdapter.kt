/*
 * Converts Endpoint objects to and from JSON objects keyed Address, User, Demographic, ChannelType
 * and Location, handing each value to an adapter taken from the given Moshi instance. Reading
 * collects the values into locals and records in a bit mask whether ChannelType was supplied. It
 * then builds the object through Kotlin's synthetic defaults constructor, which it finds by
 * reflection once and caches. Writing emits the same five keys in a fixed order.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/** The JSON serializer/deserializer for the [Endpoint] domain type. */
class EndpointJsonAdapter(moshi: Moshi) : JsonAdapter<Endpoint>() {
    /**
     * selectName returns a key's index in this list, so this order fixes the numbers matched in
     * fromJson: Address is 0 and ChannelType is 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Address", "User", "Demographic",
            "ChannelType", "Location")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "address")

    private val nullableEndpointUserAdapter: JsonAdapter<EndpointUser?> =
            moshi.adapter(EndpointUser::class.java, emptySet(), "user")

    private val nullableEndpointDemographicAdapter: JsonAdapter<EndpointDemographic?> =
            moshi.adapter(EndpointDemographic::class.java, emptySet(), "demographic")

    /**
     * This adapter is non-nullable, so a JSON null under ChannelType makes fromJson throw instead
     * of storing null.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "channelType")

    private val nullableEndpointLocationAdapter: JsonAdapter<EndpointLocation?> =
            moshi.adapter(EndpointLocation::class.java, emptySet(), "location")

    /**
     * Volatile, so a constructor cached by one thread is seen by others; if two threads race, both
     * look it up and either result works.
     */
    @Volatile
    private var constructorRef: Constructor<Endpoint>? = null

    override fun fromJson(reader: JsonReader): Endpoint {
        // All bits start set, which asks the defaults constructor to apply its defaults; if
        // ChannelType never appears, bit 3 stays set and channelType's default is used even though
        // null is passed.
        var mask0 = -1
        var address: String? = null
        var user: EndpointUser? = null
        var demographic: EndpointDemographic? = null
        var channelType: String? = null
        var location: EndpointLocation? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> address = nullableStringAdapter.fromJson(reader)
                1 -> user = nullableEndpointUserAdapter.fromJson(reader)
                2 -> demographic = nullableEndpointDemographicAdapter.fromJson(reader)
                3 -> {
                    channelType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("channelType", "ChannelType", reader)
                    // Clearing bit 3 tells the constructor that channelType was read, so its default is not used.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> location = nullableEndpointLocationAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The signature is the five properties, then the int mask and the marker type that Kotlin
        // adds to constructors with default arguments.
        val localConstructor: Constructor<Endpoint> = this.constructorRef
                ?: Endpoint::class.java.getDeclaredConstructor(String::class.java, EndpointUser::class.java,
                        EndpointDemographic::class.java, String::class.java, EndpointLocation::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // The trailing null fills the marker parameter; only the mask affects which defaults
        // apply.
        return localConstructor.newInstance(
                address,
                user,
                demographic,
                channelType,
                location,
                mask0,
                null
        )
    }

    override fun toJson(writer: JsonWriter, value: Endpoint?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // All five names are written even when values are null; whether a null is actually emitted
        // depends on the writer's serializeNulls setting.
        writer.name("Address")
        nullableStringAdapter.toJson(writer, value.address)
        writer.name("User")
        nullableEndpointUserAdapter.toJson(writer, value.user)
        writer.name("Demographic")
        nullableEndpointDemographicAdapter.toJson(writer, value.demographic)
        writer.name("ChannelType")
        stringAdapter.toJson(writer, value.channelType)
        writer.name("Location")
        nullableEndpointLocationAdapter.toJson(writer, value.location)
        writer.endObject()
    }

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("Endpoint").append(')')
    }
}
