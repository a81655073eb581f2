/*
 * Names the sensor modes 0 through 4. invoke maps any other byte to SENSOR_MODE_OFF.
 */
package com.ixtenex.vex123_ble

enum class vexDeviceSensorMode(val rawValue: UByte) {
    SENSOR_MODE_OFF(0x00u),
    SENSOR_MODE_COLOR_ONLY(0x01u),
    SENSOR_MODE_COLOR_PROX(0x02u),
    SENSOR_MODE_GESTURE(0x03u),
    SENSOR_MODE_PROX_ONLY(0x04u);

    companion object {
        operator fun invoke(rawValue: UByte) = values().firstOrNull { it.rawValue == rawValue } ?: SENSOR_MODE_OFF
    }
}
