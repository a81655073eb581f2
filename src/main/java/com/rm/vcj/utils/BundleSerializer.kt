/*
 * Converts an Android Bundle to and from a flat JSON object through Gson's JsonElement adapter.
 * Writing keeps strings, numbers and booleans as JSON primitives and turns any other value into
 * its toString text. Reading turns each primitive back into a typed Bundle entry. A round trip is
 * exact only for bundles that hold primitives alone; other values come back as strings.
 */
package com.rm.vcj.utils

import android.os.Bundle

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.rm.vcj.webapp.gson

object BundleSerializer : TypeAdapter<Bundle>() {

    /**
     * Lazy, so the shared gson instance is asked for its adapter only on first use.
     */
    val elementAdapter: TypeAdapter<JsonElement> by lazy { gson.getAdapter(JsonElement::class.java) }

    override fun write(writer: JsonWriter, bundle: Bundle) {
        val obj = JsonObject()
        val keys = bundle.keySet()
        for (key in keys) {
            // Null values are skipped, so the key is left out of the JSON rather than written as
            // null.
            when (val v = bundle[key] ?: continue) {
                is String -> obj.addProperty(key, v)
                is Number -> obj.addProperty(key, v)
                is Boolean -> obj.addProperty(key, v)
                else -> obj.addProperty(key, v.toString())
            }
        }
        elementAdapter.write(writer, obj)
    }

    override fun read(reader: JsonReader): Bundle {
        val ret = Bundle()
        val obj = elementAdapter.read(reader) as JsonElement
        val entries = obj.asJsonObject.entrySet()
        for (entry in entries) {
            val key = entry.key
            // asJsonPrimitive throws on an object, array or JSON null, so every value in the input
            // must be a primitive.
            val primitive = entry.value.asJsonPrimitive
            when {
                primitive.isString -> ret.putString(key, primitive.asString)
                primitive.isNumber -> {
                    val number = primitive.asNumber
                    // Numbers without a decimal point are stored as ints, or as longs when they do
                    // not fit an int
                    when (number) {
                        is Double -> ret.putDouble(key, number.toDouble())
                        else -> if (number.toString().contains('.')) {
                            ret.putDouble(key, number.toDouble())
                        } else if (number.toLong() != number.toInt().toLong()) {
                            ret.putLong(key, number.toLong())
                        } else {
                            ret.putInt(key, number.toInt())
                        }
                    }
                }
                primitive.isBoolean -> ret.putBoolean(key, primitive.asBoolean)
                else -> ret.putString(key, primitive.asString)
            }
        }
        return ret
    }

}
