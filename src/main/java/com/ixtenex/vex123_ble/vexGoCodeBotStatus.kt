package com.ixtenex.vex123_ble

/**
 * velocity and position are Int here, unlike the Short fields, so they can exceed the 16-bit
 * range.
 */
internal class vexGoCodeBotStatus : vexBotStatus() {
    var velocity: Int = 0
    var position: Int = 0

    var switchPWM: Byte = 0
    var magnetPWM: Byte = 0
    var switchState: UByte = 0u
    var turnRate: Short = 0
}
