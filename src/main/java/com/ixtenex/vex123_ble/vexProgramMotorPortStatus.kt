package com.ixtenex.vex123_ble

/**
 * Position is a signed 32-bit value, while AbsoluteAngle is unsigned, 0 to 65535.
 */
class vexProgramMotorPortStatus : vexProgramPortStatus() {
    var ModeBits: UByte = 0u
    var Position: Int = 0
    var Velocity: Short = 0
    var Current: Short = 0
    var AbsoluteAngle: UShort = 0u
    var Flags: UByte = 0u
}
