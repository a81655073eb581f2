/*
 * Names the four connection stages, Off through Connected, by raw byte.
 */
package com.ixtenex.vex123_ble

enum class vexConnectionState(val rawValue: UByte) {
    Off((0x0000).toUByte()),
    Scanning((0x0001).toUByte()),
    Connecting((0x0002).toUByte()),
    Connected((0x0003).toUByte())
}
