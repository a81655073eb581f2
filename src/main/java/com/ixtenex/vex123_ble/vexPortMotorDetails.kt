package com.ixtenex.vex123_ble

/**
 * Velocity and Position are Int. The target and error fields are Short, limited to -32768..32767.
 */
class vexPortMotorDetails : vexPortDetails() {
    var Timestamp: UInt = 0u
    var MotorMode: UByte = 0u
    var CommandVelocity: Short = 0
    var VelocityError: Short = 0
    var Velocity: Int = 0
    var TargetVelocity: Short = 0
    var PWM: Byte = 0
    var MotorI: Short = 0
    var PositionError: Short = 0
    var Position: Int = 0
    var TargetPosition: Short = 0
}
