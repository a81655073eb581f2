/*
 * Lists the kinds of operation a BLECommand can hold.
 */
package com.ixtenex.vexRobotLink

enum class BLECommandTypes(private val preset: Int) {
    WRITE(10),
    READ(11),
    NOTIFY(12),
    READ_RSSI(13)
}
