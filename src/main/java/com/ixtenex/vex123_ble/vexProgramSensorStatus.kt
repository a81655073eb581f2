package com.ixtenex.vex123_ble

/**
 * Gyro, acceleration and orientation fields are signed; the others are unsigned; all start at
 * zero.
 */
class vexProgramSensorStatus {
    var GyroX: Short = 0
    var GyroY: Short = 0
    var GyroZ: Short = 0
    var AccX: Short = 0
    var AccY: Short = 0
    var AccZ: Short = 0
    var Roll: Short = 0
    var Pitch: Short = 0
    var Yaw: Short = 0
    var Proximity: UByte = 0u
    var Brightness: UByte = 0u
    var Hue: UShort = 0u
    var Floor: UShort = 0u
}
