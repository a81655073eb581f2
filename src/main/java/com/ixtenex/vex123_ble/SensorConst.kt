/*
 * Holds one-byte sensor command codes as UByte constants in a companion object, grouped by leading
 * hex digit.
 */
package com.ixtenex.vex123_ble

class SensorConst {
    companion object {
        val CMD_SET_SENSOR_MODE = 0x10.toUByte()
        val CMD_SET_SENSOR_REG = 0x11.toUByte()
        val CMD_SET_SENSOR_LED = 0x12.toUByte()

        val CMD_SET_GYRO_MODE = 0x20.toUByte()
        val CMD_SET_GYRO_REG = 0x21.toUByte()
        val CMD_CAL_GYRO = 0x22.toUByte()

        val CMD_SET_FLOOR_ONTIME = 0x30.toUByte()
        val CMD_SET_RGB = 0x40.toUByte()

        /**
         * 0xA0 and 0xA1 also appear in ProgramConst under other names.
         */
        val CMD_SET_SENS_LED = 0xA0.toUByte()
        val CMD_SET_SENS_PROX = 0xA1.toUByte()
    }
}
