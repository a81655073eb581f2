/*
 * Four connection phases, from Off through Scanning and Connecting to Connected.
 */
package com.ixtenex.vexRobotLink

enum class VEX_JSConnectionState {
    Off,
    Scanning,
    Connecting,
    Connected
}
