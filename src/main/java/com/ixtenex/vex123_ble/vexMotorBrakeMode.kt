/*
 * Motor brake modes, each carrying its own one-byte code.
 */
package com.ixtenex.vex123_ble

enum class vexMotorBrakeMode(val type: UByte) {
    BRAKE(0x01u),
    COAST(0x02u),
    HOLD(0x03u);
}
