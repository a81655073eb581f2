/*
 * Holds one sensor snapshot: signed 16-bit gyro, accelerometer and roll, pitch, yaw values, plus
 * unsigned light and floor readings, all starting at zero.
 */
package com.ixtenex.vex123_ble

class vexProgramSensorStatus {
    var gyroX: Short = 0
    var gyroY: Short = 0
    var gyroZ: Short = 0
    var accX: Short = 0
    var accY: Short = 0
    var accZ: Short = 0
    var roll: Short = 0
    var pitch: Short = 0
    var yaw: Short = 0
    var proximity: UByte = 0u
    var brightness: UByte = 0u
    var hue: UShort = 0u
    var floor: UShort = 0u
}
