package com.ixtenex.vex123_ble

/**
 * position is Int while heading and velocity are Short.
 */
internal class vexPortCommandDriveStatus : vexPortCommandStatus() {
    var position: Int = 0

    var heading: Short = 0
    var velocity: Short = 0
    var flags: UByte = 0u
}
