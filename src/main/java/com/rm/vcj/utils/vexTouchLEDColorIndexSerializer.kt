/*
 * Converts vexTouchLEDColorIndex to a bare JSON number taken from its rawValue, and builds it back
 * from such a number.
 */
package com.rm.vcj.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.ixtenex.vex123_ble.vexTouchLEDColorIndex

import java.lang.reflect.Type

object vexTouchLEDColorIndexSerializer: JsonSerializer<vexTouchLEDColorIndex>, JsonDeserializer<vexTouchLEDColorIndex> {
    override fun serialize(
        src: vexTouchLEDColorIndex,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        // Written as a plain integer rather than an object, so the JSON holds only the index
        // value.
        return JsonPrimitive(src.rawValue.toInt())
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): vexTouchLEDColorIndex {
        val d = json.asJsonPrimitive.asNumber
        // toUByte keeps only the low 8 bits, so 256 reads back as 0 and -1 as 255. toInt truncates
        // fractions, so 2.7 becomes 2.
        return vexTouchLEDColorIndex(d.toInt().toUByte())
    }
}
