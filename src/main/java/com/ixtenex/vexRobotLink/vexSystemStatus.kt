package com.ixtenex.vexRobotLink

import java.io.Serializable

/**
 * Every field starts at zero, so an unfilled status reads as zero battery.
 */
class vexSystemStatus : Serializable {
    // System status flags.
    var systemFlags: UInt = 0u

    // Current screen.
    var currentScreen: UByte = 0u

    // Battery level.
    var batteryLevel: UByte = 0u

    // Radio quality.
    var radioQuality: UByte = 0u

    // Identity of the active program slot.
    var activeSlot: UByte = 0u
}
