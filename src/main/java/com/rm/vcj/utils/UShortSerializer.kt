/*
 * Serves as a Gson adapter that writes a UShort, or a Short reinterpreted as unsigned, as a JSON
 * number from 0 to 65535, and reads a JSON int back as a UShort.
 */
package com.rm.vcj.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

object UShortSerializer : TypeAdapter<Any>() {
    override fun write(writer: JsonWriter, value: Any) {
        val unwrappedValue = when (value) {
            is UShort -> value

            is Short -> value.toUShort()
            else -> throw RuntimeException("cannot recognize ${value::class.qualifiedName}")
        }
        // Widening to Int keeps the unsigned value, so Short -1 is written as 65535.
        writer.value(unwrappedValue.toInt())
    }

    override fun read(reader: JsonReader): Any {
        return reader.nextInt().toUShort()
    }

}
