package com.ixtenex.vex123_ble

/**
 * UByte fields, so each holds 0..255 and defaults to 0.
 */
open class vexPortCommandStatus {
    var ActiveCommand: UByte = 0u
    var UpdateCounter: UByte = 0u
    var DeviceID: UByte = 0u
    var PortNumber: UByte = 0u
}
