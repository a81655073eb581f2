package com.ixtenex.vex123_ble

/**
 * Velocity and Position are Int here, unlike the Short fields, so they can exceed the 16-bit
 * range.
 */
internal class vexGoCodeBotStatus : vexBotStatus() {
    var Velocity: Int = 0
    var Position: Int = 0

    var SwitchPWM: Byte = 0
    var MagnetPWM: Byte = 0
    var SwitchState: UByte = 0u
    var TurnRate: Short = 0
}
