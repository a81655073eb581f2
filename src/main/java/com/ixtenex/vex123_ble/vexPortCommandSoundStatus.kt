package com.ixtenex.vex123_ble

/**
 * Both IDs are single unsigned bytes, 0..255.
 */
internal class vexPortCommandSoundStatus : vexPortCommandStatus() {
    var SoundID: UByte = 0u
    var SoundType: UByte = 0u
}
