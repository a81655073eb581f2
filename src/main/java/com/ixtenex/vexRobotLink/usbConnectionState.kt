/*
 * Three USB states, Attached, Connected and Detached, with no values or methods.
 */
package com.ixtenex.vexRobotLink

enum class usbConnectionState {
    Attached,
    Connected,
    Detached,
}
