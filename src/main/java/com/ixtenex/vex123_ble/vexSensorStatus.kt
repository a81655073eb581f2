/*
 * Plain mutable holder for one set of sensor readings: colour channels, hue, proximity in five
 * directions, orientation angles, heading, flags and a floor value.
 */
package com.ixtenex.vex123_ble

class vexSensorStatus(
    var red: UShort,
    var green: UShort,
    var blue: UShort,
    var clear: UShort,
    var hue: UShort,
    var proximity: UByte,
    var proxUp: UByte,
    var proxDown: UByte,
    var proxLeft: UByte,
    var proxRight: UByte,
    var pitch: Short,
    var roll: Short,
    var yaw: Short,
    var absHeading: Int,
    var sensorFlags: UByte,
    var floorSensorVal: UShort
)
