package com.ixtenex.vex123_ble

/**
 * Arm status fields start at zero until filled in. The Short positions hold -32768..32767 and the
 * Byte PWM values hold -128..127.
 */
internal class vexGoArmBotStatus : vexBotStatus() {
    var RotationPosition: Short = 0
    var TiltPosition: Short = 0
    var MagnetPWM: Byte = 0
    var SwitchPWM: Byte = 0
    var SwitchState: UByte = 0u
    var TurnRate: Short = 0
}
