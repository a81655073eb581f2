package com.ixtenex.vex123_ble

/**
 * flags can be tested against the vexMotorPortFlagConst masks.
 */
internal class vexPortCommandMotorStatus : vexPortCommandStatus() {
    var position: Int = 0

    var velocity: Short = 0
    var current: Short = 0
    var modeBits: UByte = 0u
    var flags: UByte = 0u
}
