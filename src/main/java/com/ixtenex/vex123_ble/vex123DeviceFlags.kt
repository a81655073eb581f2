/*
 * One-bit flag values (1, 2, 4, 8), tested with a bitwise and against a device flags byte.
 */
package com.ixtenex.vex123_ble

class vex123DeviceFlags {
    companion object {
        val NOTHING         = 0.toUByte()
        val LOW_BATTERY     = 1.toUByte()
        val CRASH_DETECTED  = 2.toUByte()
        val LINE_DETECTED   = 4.toUByte()
        val SHAKE_DETECTED  = 8.toUByte()
    }
}
