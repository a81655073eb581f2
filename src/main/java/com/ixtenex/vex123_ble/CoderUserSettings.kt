/*
 * Mutable user settings, defaulting to no boot command, a 30000 idle timeout and connectToPair
 * enabled.
 */
package com.ixtenex.vex123_ble

class CoderUserSettings {
    var commandOnBoot: vexCoderCommandState = vexCoderCommandState.Nothing;
    var idleTimeout: UInt = 30000u;
    var connectToPair = true;
}
