package com.ixtenex.vex123_ble

/**
 * analogReading is unsigned, 0 to 65535, while power is a signed byte.
 */
class vexProgramBumperPortStatus : vexProgramPortStatus() {
    var analogReading: UShort = 0u
    var flags: UByte = 0u
    var power: Byte = 0
}
