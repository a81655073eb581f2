/*
 * Holds the arm bot's status values on top of the shared vexBotStatus fields.
 */
package com.ixtenex.vex123_ble

internal class vexGoArmBotStatus : vexBotStatus() {
    var rotationPosition: Short = 0
    var tiltPosition: Short = 0
    var magnetPWM: Byte = 0
    var switchPWM: Byte = 0
    var switchState: UByte = 0u
    var turnRate: Short = 0
}
