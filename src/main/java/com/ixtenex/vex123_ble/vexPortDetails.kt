package com.ixtenex.vex123_ble

/**
 * valueType holds one of the vexPortDetailIDs bytes.
 */
open class vexPortDetails {
    var deviceID: UByte = 0u
    var portNumber: UByte = 0u
    var portFlags: UByte = 0u
    var valueType: UByte = 0u
}
