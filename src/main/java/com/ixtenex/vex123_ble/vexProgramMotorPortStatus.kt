package com.ixtenex.vex123_ble

/**
 * position is a signed 32-bit value, while absoluteAngle is unsigned, 0 to 65535.
 */
class vexProgramMotorPortStatus : vexProgramPortStatus() {
    var modeBits: UByte = 0u
    var position: Int = 0
    var velocity: Short = 0
    var current: Short = 0
    var absoluteAngle: UShort = 0u
    var flags: UByte = 0u
}
