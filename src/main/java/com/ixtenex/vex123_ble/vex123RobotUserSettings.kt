/*
 * Local copy of idle timeout and sound volume, filled by Set123RobotUserSettings or a settings
 * reply.
 */
package com.ixtenex.vex123_ble

class vex123RobotUserSettings {
    var idleTimeout: UInt   = 300000u
    var soundVolume: UByte  = 15u
}
