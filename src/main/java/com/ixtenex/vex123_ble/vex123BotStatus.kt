/*
 * Extends vexBotStatus with motion, floor and button fields that the BOT_STATUS_TYPE_PUCK decoder
 * fills.
 */
package com.ixtenex.vex123_ble

class vex123BotStatus: vexBotStatus() {
    var turnRate: Short             = 0
    var position: Short             = 0
    var velocity: Short             = 0
    var floorSensorValue: UShort    = 0u
    var buttonState: UByte          = 0u
    var extraData: UShort           = 0u
};
