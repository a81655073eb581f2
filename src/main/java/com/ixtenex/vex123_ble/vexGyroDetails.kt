package com.ixtenex.vex123_ble

/**
 * One gyro details notification: nine signed 16-bit readings, then the 32-bit heading.
 */
class vexGyroDetails(
    var accX: Short,
    var accY: Short,
    var accZ: Short,
    var gyroX: Short,
    var gyroY: Short,
    var gyroZ: Short,
    var pitch: Short,
    var roll: Short,
    var yaw: Short,
    var absHeading: Int
)
