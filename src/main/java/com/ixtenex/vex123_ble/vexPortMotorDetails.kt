package com.ixtenex.vex123_ble

/**
 * velocity and position are Int. The target and error fields are Short, limited to -32768..32767.
 */
class vexPortMotorDetails : vexPortDetails() {
    var timestamp: UInt = 0u
    var motorMode: UByte = 0u
    var commandVelocity: Short = 0
    var velocityError: Short = 0
    var velocity: Int = 0
    var targetVelocity: Short = 0
    var PWM: Byte = 0
    var motorI: Short = 0
    var positionError: Short = 0
    var position: Int = 0
    var targetPosition: Short = 0
}
