package com.ixtenex.vex123_ble

/**
 * New instances default to no boot command and connecting to pair.
 */
class CoderUserSettings {
    var CommandOnBoot: vexCoderCommandState = vexCoderCommandState.Nothing;
    var IdleTimeout: UInt = 30000u;
    var ConnectToPair = true;
}
