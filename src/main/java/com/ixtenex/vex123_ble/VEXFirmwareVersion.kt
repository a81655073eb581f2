/*
 * Holds a four-part version; toStringFormat turns 1, 2, 3, 45 into 1.2.3.B45.
 */
package com.ixtenex.vex123_ble

class VEXFirmwareVersion(
    var major: UByte,
    var minor: UByte,
    var build: UByte,
    var beta: UByte
)
{
    fun toStringFormat(): String {
        return "${major.toUByte()}.${minor.toUByte()}.${build.toUByte()}.B${beta.toUByte()}"
    }
}
