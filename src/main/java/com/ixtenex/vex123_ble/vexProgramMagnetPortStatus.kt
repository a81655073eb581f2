package com.ixtenex.vex123_ble

/**
 * power and boostPowerSetting are signed bytes, -128 to 127, while onTime is unsigned 32-bit.
 */
class vexProgramMagnetPortStatus : vexProgramPortStatus() {
    var power: Byte = 0
    var onTime: UInt = 0u
    var boostPowerSetting: Byte = 0
    var flags: UByte = 0u
}
