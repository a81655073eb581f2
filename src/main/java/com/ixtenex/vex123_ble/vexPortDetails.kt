package com.ixtenex.vex123_ble

/**
 * ValueType holds one of the vexPortDetailIDs bytes.
 */
open class vexPortDetails {
    var DeviceID: UByte = 0u
    var PortNumber: UByte = 0u
    var PortFlags: UByte = 0u
    var ValueType: UByte = 0u
}
