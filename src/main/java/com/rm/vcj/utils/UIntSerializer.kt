/*
 * Serves as a Gson adapter that writes a UInt, or an Int reinterpreted as unsigned, as a
 * non-negative JSON number, and reads a JSON long back as a UInt.
 */
package com.rm.vcj.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

object UIntSerializer : TypeAdapter<Any>() {
    override fun write(writer: JsonWriter, value: Any) {
        val unwrappedValue = when (value) {
            is UInt -> value

            is Int -> value.toUInt()
            else -> throw RuntimeException("cannot recognize ${value::class.qualifiedName}")
        }
        // A Long is needed to stay positive, since Int -1 becomes 4294967295.
        writer.value(unwrappedValue.toLong())
    }

    override fun read(reader: JsonReader): Any {
        return reader.nextLong().toUInt()
    }

}
