/*
 * Common port status header that the port-command status classes extend.
 */
package com.ixtenex.vex123_ble

open class vexPortCommandStatus {
    var activeCommand: UByte = 0u
    var updateCounter: UByte = 0u
    var deviceID: UByte = 0u
    var portNumber: UByte = 0u
}
