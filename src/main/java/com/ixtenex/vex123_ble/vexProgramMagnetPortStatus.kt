package com.ixtenex.vex123_ble

/**
 * Power and BoostPowerSetting are signed bytes, -128 to 127, while OnTime is unsigned 32-bit.
 */
class vexProgramMagnetPortStatus : vexProgramPortStatus() {
    var Power: Byte = 0
    var OnTime: UInt = 0u
    var BoostPowerSetting: Byte = 0
    var Flags: UByte = 0u
}
