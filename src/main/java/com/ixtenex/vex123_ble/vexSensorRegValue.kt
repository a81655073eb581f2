package com.ixtenex.vex123_ble

class vexSensorRegValue {
    var deviceAddress: UByte = 0u
    var registerAddress: UByte = 0u
    var dataLen: UByte = 0u
    var flags: UByte = 0u
    /**
     * Starts empty, and nothing here keeps dataLen equal to the size of data.
     */
    var data: UByteArray = ubyteArrayOf()
}
