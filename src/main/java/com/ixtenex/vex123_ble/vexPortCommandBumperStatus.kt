/*
 * Bumper port status adds PWM, state and flags to the common header.
 */
package com.ixtenex.vex123_ble

internal class vexPortCommandBumperStatus : vexPortCommandStatus() {
    var PWM: Byte = 0
    var state: UByte = 0u
    var flags: UByte = 0u
}
