/*
 * Holds one-bit sensor mode flags (1, 2, 4) that can be ORed into one byte.
 */
package com.ixtenex.vex123_ble

class SensorFlagsConst {
    companion object {
        val SENSOR_FLAG_COLORMODE = 1.toUByte()
        val SENSOR_FLAG_PROXMODE = 2.toUByte()
        val SENSOR_FLAG_GESTMODE = 4.toUByte()
    }
}
