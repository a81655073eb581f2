package com.ixtenex.vex123_ble

/**
 * Position is Int while Heading and Velocity are Short.
 */
internal class vexPortCommandDriveStatus : vexPortCommandStatus() {
    var Position: Int = 0

    var Heading: Short = 0
    var Velocity: Short = 0
    var Flags: UByte = 0u
}
