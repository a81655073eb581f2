/*
 * Converts between unsigned byte arrays and 32-bit integers, reading in either byte order and
 * writing little-endian through ByteBuffer.
 */
package com.ixtenex.vex123_ble

import java.nio.ByteBuffer
import java.nio.ByteOrder

@ExperimentalUnsignedTypes
class PuckUtils {
    companion object {

        // Big-endian: the first byte is the most significant
        fun byteToUInt32(bytes: UByteArray): UInt {
            var result = 0u
            for (i in 0 until bytes.size) {
                // For [0x01, 0x02] this gives 0x0102 (258); an empty array gives 0, and past four
                // bytes the earliest bytes shift out.
                result = (result shl 8) + bytes[i].toUInt()
            }
            return result
        }

        // Little-endian: the first byte is the least significant
        fun byteToInt32(bytes: UByteArray): Int {
            var result = 0
            for (i in 0 until bytes.size) {
                // For [0x02, 0x01] this ORs 0x02 with 0x0100, giving 0x0102 (258).
                result = result or (bytes[i].toInt() shl i * 8)
            }
            return result
        }

        fun UInt32toBytes(value: UInt): UByteArray {
            val buffer = ByteBuffer.allocate(4)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            // 0x01020304 is written as the bytes 04 03 02 01.
            buffer.putInt(value.toInt())
            return buffer.array().toUByteArray()
        }

        fun UInt16toBytes(value: UShort): UByteArray {
            val buffer = ByteBuffer.allocate(4)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            buffer.putShort(value.toShort())
            return buffer.array().toUByteArray()
        }
    }
}
