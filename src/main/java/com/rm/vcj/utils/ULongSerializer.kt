/*
 * Serves as a Gson adapter that writes a ULong, or a Long reinterpreted as unsigned, as a decimal
 * JSON string, because values above Long.MAX_VALUE have no signed form.
 */
package com.rm.vcj.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

object ULongSerializer : TypeAdapter<Any>() {
    override fun write(writer: JsonWriter, value: Any) {
        val unwrappedValue = when (value) {
            is ULong -> value.toString()

            is Long -> value.toULong().toString()
            else -> throw RuntimeException("cannot recognize ${value::class.qualifiedName}")
        }
        writer.value(unwrappedValue)
    }

    override fun read(reader: JsonReader): Any {
        val str = reader.nextString()
        // Throws NumberFormatException for negative, fractional or non-numeric text.
        return str.toULong()
    }

}
