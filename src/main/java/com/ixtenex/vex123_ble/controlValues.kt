/*
 * Mutable snapshot of four stick axes and two button bit bytes, all starting at 0.
 */
package com.ixtenex.vex123_ble

public class controlValues {
    var leftX: UByte = 0u
    var leftY: UByte = 0u
    var rightX: UByte = 0u
    var rightY: UByte = 0u
    var buttons1: UByte = 0u
    var buttons2: UByte = 0u
}
