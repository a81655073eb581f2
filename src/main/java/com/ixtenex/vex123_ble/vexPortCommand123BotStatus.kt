package com.ixtenex.vex123_ble

/**
 * flags can be tested against the vexMotorPortFlagConst masks. colorIndex starts as Off.
 */
internal class vexPortCommand123BotStatus : vexPortCommandStatus() {
    var position: Int = 0

    var heading: Short = 0
    var velocity: Short = 0
    var flags: UByte = 0u
    var colorIndex: vexTouchLEDColorIndex = vexTouchLEDColorIndex.Off
    var buttonState: UByte = 0u
    var pressedEvents: UByte = 0u
    var releasedEvents: UByte = 0u
}
