package com.ixtenex.vex123_ble

/**
 * Flags can be tested against the vexMotorPortFlagConst masks. ColorIndex starts as Off.
 */
internal class vexPortCommand123BotStatus : vexPortCommandStatus() {
    var Position: Int = 0

    var Heading: Short = 0
    var Velocity: Short = 0
    var Flags: UByte = 0u
    var ColorIndex: vexTouchLEDColorIndex = vexTouchLEDColorIndex.Off
    var ButtonState: UByte = 0u
    var PressedEvents: UByte = 0u
    var ReleasedEvents: UByte = 0u
}
