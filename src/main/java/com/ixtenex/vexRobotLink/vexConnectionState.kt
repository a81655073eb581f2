/*
 * Four connection phases, Off to Connected, with no values attached.
 */
package com.ixtenex.vexRobotLink

enum class vexConnectionState {
    Off,
    Scanning,
    Connecting,
    Connected,
}
