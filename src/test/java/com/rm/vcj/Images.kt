/*
 * Builds firmware images for tests: bytes makes a patterned buffer with the type and size stamped
 * where the OAD exchange reads them, and hex wraps any buffer in Intel HEX records.
 */
package com.rm.vcj

/** Firmware images as the server holds them: Intel HEX text of known bytes. */
object Images {
    /** size bytes with the header fields the OAD exchange reads: the image type at 18, the length at 24. */
    fun bytes(size: Int, type: Int = 1, seed: Int = 7): ByteArray = ByteArray(size) { ((it * 31 + seed) and 0xFF).toByte() }.also {
        it[18] = type.toByte()
        // Little-endian: size 0x1234 writes 34 12 00 00 at 24..27; size must be at least 28.
        for (i in 0..3) it[24 + i] = (size shr (8 * i)).toByte()
    }

    fun hex(data: ByteArray, base: Int = 0): String {
        val lines = mutableListOf(record(4, 0, byteArrayOf((base shr 24).toByte(), (base shr 16).toByte())))
        data.toList().chunked(16).forEachIndexed { i, chunk -> lines += record(0, (base + i * 16) and 0xFFFF, chunk.toByteArray()) }
        lines += record(1, 0, byteArrayOf())
        return lines.joinToString("\n")
    }

    private fun record(type: Int, address: Int, bytes: ByteArray): String {
        val all = byteArrayOf(bytes.size.toByte(), (address shr 8).toByte(), address.toByte(), type.toByte()) + bytes
        // Two's complement of the byte sum, low byte only: the end record 00 00 00 01 sums to 1
        // and gets FF, giving :00000001FF.
        val sum = -all.sumOf { it.toInt() and 0xFF } and 0xFF
        return ":" + (all + sum.toByte()).joinToString("") { "%02X".format(it) }
    }
}
