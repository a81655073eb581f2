/*
 * Names drive stick layouts 1 to 5. invoke maps any unlisted byte, including 0, to Tank.
 */
package com.ixtenex.vex123_ble

enum class vexDriveStickType(val rawValue: UByte) {
    Tank((0x01).toUByte()),
    Left_Stick((0x02).toUByte()),
    Right_Stick((0x03).toUByte()),
    Split_Stick_Left((0x04).toUByte()),
    Split_Stick_Right((0x05).toUByte());

    companion object {
        operator fun invoke(rawValue: UByte) = values().firstOrNull { it.rawValue == rawValue } ?: Tank
    }
}
