package com.ixtenex.vex123_ble

/**
 * flags can be tested against the vexMotorPortFlagConst masks.
 */
internal class vexPortCommandMagnetStatus : vexPortCommandStatus() {
    var flags: UByte = 0u
    var PWM: Byte = 0
}
