package com.ixtenex.vex123_ble

/**
 * AnalogReading is unsigned, 0 to 65535, while Power is a signed byte.
 */
class vexProgramBumperPortStatus : vexProgramPortStatus() {
    var AnalogReading: UShort = 0u
    var Flags: UByte = 0u
    var Power: Byte = 0
}
