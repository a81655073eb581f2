/*
 * Port detail value types. rawValue returns the same byte as type, written in decimal, so
 * VALUE_TYPE_DRIVE_DETAIL (0xA0) gives 160.
 */
package com.ixtenex.vex123_ble

enum class vexPortDetailIDs(val type: UByte) {

    VALUE_TYPE_MOTOR_DETAIL(0x01u),
    VALUE_TYPE_POT_DETAIL(0x02u),
    VALUE_TYPE_SWITCH_DETAIL(0x03u),
    VALUE_TYPE_DRIVE_DETAIL(0xA0u);

    companion object {
        fun rawValue(value: vexPortDetailIDs): UByte{
            return when(value)
            {
                VALUE_TYPE_MOTOR_DETAIL -> 1u
                VALUE_TYPE_POT_DETAIL -> 2u
                VALUE_TYPE_SWITCH_DETAIL ->3u
                VALUE_TYPE_DRIVE_DETAIL -> 160u
            }
        }
    }
}
