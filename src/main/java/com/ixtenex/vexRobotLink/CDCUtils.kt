/*
 * Companion helpers that format unsigned values as hex or decimal text. They also convert between
 * unsigned integers and byte arrays in little-endian or big-endian order.
 */
package com.ixtenex.vexRobotLink

import java.nio.ByteBuffer
import java.nio.ByteOrder

class CDCUtils {
    companion object {
        /*Byte to hex string*/
        fun hex2(value: UByte): String {
            // Masking with 0xFF keeps only the low byte, so 0x0A prints as "0A".
            return (String.format("%02X", value.toInt() and 0xFF))
        }

        /*Byte array to hex string*/
        fun hex2(arr: UByteArray): String {
            var result: String = ""
            for (b in arr) {
                // Each byte adds two hex digits and a space, so [0x0A, 0xFF] gives "0A FF " with a
                // trailing space. An empty array gives an empty string.
                result += (String.format("%02X ", b.toInt() and 0xFF))
            }
            return result
        }

        fun hex8(value: UInt): String {
            // The value goes in as a signed Int, but %08X prints its bit pattern, so 0xFFFFFFFFu
            // still prints FFFFFFFF.
            return (String.format("%08X", value.toInt()))
        }

        fun dec2(value: UInt): String {

            return (String.format("%02d", value.toInt()))
        }


        fun byteToUInt32(bytes: UByteArray): UInt {
            var i: UInt = 0u
            var j: Int = 0
            for (b in bytes) {
                // Reads little-endian: byte j is shifted left by 8*j bits, so [0x34, 0x12] gives
                // 0x1234. An empty array gives 0.
                i += (b.toUInt()).shl(8 * j++)
            }
            return i

        }

        fun UInt32_2ByteArr(data: UInt, endian: Boolean): UByteArray {
            var bytes: ByteArray
            val buffer: ByteBuffer = ByteBuffer.allocate(4)
            // A true endian flag selects little-endian, so 0x12345678 gives [78, 56, 34, 12];
            // false gives [12, 34, 56, 78].
            if (endian)
                buffer.order(ByteOrder.LITTLE_ENDIAN)
            else
                buffer.order(ByteOrder.BIG_ENDIAN)

            buffer.putInt(data.toInt())
            bytes = buffer.array()
            return bytes.toUByteArray()
        }

        fun UInt16_2ByteArr(data: UShort, endian: Boolean): UByteArray {
            var bytes: ByteArray
            // Two bytes: for example, 0x1234 little-endian gives [34, 12].
            val buffer: ByteBuffer = ByteBuffer.allocate(2)
            if (endian)
                buffer.order(ByteOrder.LITTLE_ENDIAN)
            else
                buffer.order(ByteOrder.BIG_ENDIAN)

            buffer.putShort(data.toShort())
            bytes = buffer.array()
            return bytes.toUByteArray()
        }

        fun byteToUInt16(bytes: UByteArray): UShort {
            // Reads only the first two bytes, low byte first, so [0x34, 0x12, 0xFF] gives 0x1234.
            // Fewer than two bytes throws an index error.
            return ((bytes[0].toInt() and 0xFF).toUShort() + ((bytes[1].toInt() and 0xFF).shl(8).toUShort())).toUShort()

        }
    }
}
