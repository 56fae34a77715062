package com.obleno.datacollector.internal.model

import java.io.ByteArrayOutputStream
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * A model in the Protocol Buffers wire format, the PROTOBUF data format's body. The code names no .proto: the
 * fields of the model's constructor are numbered from 1 in declaration order; nulls are left out, a list is a
 * repeated field and a model a nested message.
 */
internal fun protoMessage(model: Any): ByteString {
    val out = ByteArrayOutputStream()
    val properties = model::class.memberProperties.associateBy { it.name }
    model::class.primaryConstructor!!.parameters.forEachIndexed { index, parameter ->
        writeField(out, index + 1, properties.getValue(parameter.name!!).getter.call(model))
    }
    return out.toByteArray().toByteString()
}

private fun writeField(out: ByteArrayOutputStream, number: Int, value: Any?) {
    val tag = number.toLong() shl 3
    when (value) {
        null -> Unit
        is List<*> -> value.forEach { writeField(out, number, it) }
        is Boolean -> writeVarints(out, tag, if (value) 1L else 0L)
        is Int -> writeVarints(out, tag, value.toLong())
        is Long -> writeVarints(out, tag, value)
        is Double -> writeFixed(out, tag or 1, value.toRawBits(), 8)
        is Float -> writeFixed(out, tag or 5, value.toRawBits().toLong(), 4)
        else -> {
            val bytes = if (value is String) value.toByteArray() else protoMessage(value).toByteArray()
            writeVarints(out, tag or 2, bytes.size.toLong())
            out.write(bytes)
        }
    }
}

private fun writeVarints(out: ByteArrayOutputStream, vararg values: Long) {
    for (value in values) {
        var rest = value
        while (rest and 0x7FL.inv() != 0L) {
            out.write(((rest and 0x7F) or 0x80).toInt())
            rest = rest ushr 7
        }
        out.write(rest.toInt())
    }
}

private fun writeFixed(out: ByteArrayOutputStream, tag: Long, bits: Long, size: Int) {
    writeVarints(out, tag)
    for (i in 0 until size) out.write((bits ushr (8 * i)).toInt() and 0xFF)
}
