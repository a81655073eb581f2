package com.ixtenex.vex123_ble

/**
 * A plain holder with every field mutable and no defaults, so callers must supply all sixteen
 * values.
 */
class vexSensorStatus(
    var Red: UShort,
    var Green: UShort,
    var Blue: UShort,
    var Clear: UShort,
    var Hue: UShort,
    var Proximity: UByte,
    var ProxUp: UByte,
    var ProxDown: UByte,
    var ProxLeft: UByte,
    var ProxRight: UByte,
    var Pitch: Short,
    var Roll: Short,
    var Yaw: Short,
    var AbsHeading: Int,
    var SensorFlags: UByte,
    var FloorSensorVal: UShort
)
