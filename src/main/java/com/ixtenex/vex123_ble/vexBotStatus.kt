/*
 * Base for the bot status types, holding the fields every bot status layout decodes from bytes 1
 * to 6; each decoder sets configPreset.
 */
package com.ixtenex.vex123_ble

open class vexBotStatus {
    var batteryVoltage: Double                      = 0.toDouble()
    var heading: Short                              = 0
    var hue: UShort                                 = 0u
    var deviceFlags: UByte                          = 0u
    var proximity: UByte                            = 0u
    open var configPreset: vexRobotConfigPreset     = vexRobotConfigPreset.NO_CONFIG
};
