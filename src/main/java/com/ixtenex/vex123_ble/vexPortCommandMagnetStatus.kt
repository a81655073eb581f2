package com.ixtenex.vex123_ble

/**
 * Flags can be tested against the vexMotorPortFlagConst masks.
 */
internal class vexPortCommandMagnetStatus : vexPortCommandStatus() {
    var Flags: UByte = 0u
    var PWM: Byte = 0
}
