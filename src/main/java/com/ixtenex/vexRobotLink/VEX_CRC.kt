/*
 * Computes table-driven, most-significant-bit-first CRC32 (polynomial 0x04C11DB7) and CRC16
 * (polynomial 0x1021) values over unsigned byte arrays. Each 256-entry table is built by its
 * GenTable method on the first checksum call that finds it empty, and the instance keeps it
 * afterwards. The caller passes the starting register value, and the result has no final XOR, so
 * it can be passed back in to continue over more data.
 */
package com.ixtenex.vexRobotLink

class VEX_CRC {
    private var _crc32_table = uintArrayOf()
    private var _crc16_table = ushortArrayOf()
    private val POLYNOMIAL_CRC32: UInt = 0x04C11DB7u
    private val POLYNOMIAL_CRC16: UShort = 0x1021u

    public fun crc32(buf: UByteArray, initvalue: UInt): UInt {
        var initvalue = initvalue
        val size = buf.size

        if (_crc32_table.isEmpty()) {
            crc32GenTable()
        }

        for (i in 0 until size) {
            // The index is the top register byte XOR the data byte, and shl 8 on a UInt drops the
            // old top byte. An empty buffer returns initvalue unchanged.
            initvalue =
                (initvalue shl 8) xor _crc32_table[((initvalue shr 24 xor (0xFFu and buf[i].toUInt())) and 0xFFu).toInt()]
        }

        return initvalue
    }

    /**
     * Appends to the table, so it expects an empty one. For example, i=1 starts at 0x01000000 and
     * reaches bit 31 after 7 shifts; the 8th shift gives 0 XOR the polynomial, so table[1] =
     * 0x04C11DB7.
     */
    public fun crc32GenTable() {
        var i: Int
        var j: Int
        var c: UInt

        i = 0
        while (i < 0x100) {
            // For i of 0x80 or more the Int result is negative, but toUInt keeps the same bits.
            c = (i shl 24).toUInt()
            j = 0
            while (j < 8) {
                c = if ((c and 0x80000000u) != 0u) c shl 1 xor POLYNOMIAL_CRC32 else c shl 1
                j++
            }

            _crc32_table += c
            i++
        }
    }


    public fun crc16(buf: UByteArray, initvalue: UShort): UShort {
        var initvalue = initvalue
        val size = buf.size

        if (_crc16_table.isEmpty()) {
            crc16GenTable()
        }

        for (i in 0 until size) {
            // The UInt shift can exceed 16 bits, and toUShort cuts it back. The index, which is
            // the high register byte XOR the data byte, stays within 0..255.
            initvalue = ((initvalue.toUInt() shl 8) xor
                _crc16_table[((initvalue.toUInt() shr 8) xor (buf[i] and 0xFFu).toUInt()).toInt()]
                    .toUInt()).toUShort()
        }
        return initvalue and 0xFFFFu
    }

    public fun crc16GenTable() {
        var c: UShort
        var i: Int
        var j: Int

        i = 0
        while (i < 0x100) {
            c = (i shl 8).toUShort()
            j = 0
            while (j < 8) {
                c = if ((c.toInt() and 0x8000) != 0) ((c.toInt() shl 1).toUShort()
                    xor POLYNOMIAL_CRC16) else (c.toInt() shl 1).toUShort()
                j++
            }

            _crc16_table += c
            i++
        }
    }
}
