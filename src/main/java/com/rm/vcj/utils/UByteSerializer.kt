/*
 * Serves as a Gson adapter that writes a UByte, or a Byte reinterpreted as unsigned, as a JSON
 * number from 0 to 255, and reads a JSON int back as a UByte.
 */
package com.rm.vcj.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

object UByteSerializer : TypeAdapter<Any>() {
    override fun write(writer: JsonWriter, value: Any) {
        val unwrappedValue = when (value) {
            is UByte -> value

            is Byte -> value.toUByte()
            else -> throw RuntimeException("cannot recognize ${value::class.qualifiedName}")
        }
        // Widening to Short keeps the unsigned value, so Byte -1 becomes UByte 255 and is written
        // as 255.
        writer.value(unwrappedValue.toShort())
    }

    override fun read(reader: JsonReader): Any {
        return reader.nextInt().toUByte()
    }

}
