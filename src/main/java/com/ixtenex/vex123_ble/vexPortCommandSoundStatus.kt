/*
 * Sound port status adds a sound ID and a sound type byte.
 */
package com.ixtenex.vex123_ble

internal class vexPortCommandSoundStatus : vexPortCommandStatus() {
    var soundID: UByte = 0u
    var soundType: UByte = 0u
}
