package com.ixtenex.vexRobotLink

import java.io.Serializable

/**
 * Every field starts at zero. productID is a raw byte that vexProductTypes.fromValue can map.
 */
class vexSystemVersion : Serializable {
    // The major version of the firmware.
    var major: UByte = 0u
    // The minor version of the firmware.
    var minor: UByte = 0u
    // The build version of the firmware.
    var build: UByte = 0u
    // The hardware version.
    var hardware: UByte = 0u
    // The beta version of the firmware.
    var beta: UByte = 0u
    // The product id.
    var productID: UByte = 0u
    // The product flags.
    var flags: UByte = 0u
}
