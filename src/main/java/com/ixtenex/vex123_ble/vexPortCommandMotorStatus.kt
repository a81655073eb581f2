package com.ixtenex.vex123_ble

/**
 * Flags can be tested against the vexMotorPortFlagConst masks.
 */
internal class vexPortCommandMotorStatus : vexPortCommandStatus() {
    var Position: Int = 0

    var Velocity: Short = 0
    var Current: Short = 0
    var ModeBits: UByte = 0u
    var Flags: UByte = 0u
}
