package com.ixtenex.vex123_ble

class vexSensorRegValue {
    var DeviceAddress: UByte = 0u
    var RegisterAddress: UByte = 0u
    var DataLen: UByte = 0u
    var Flags: UByte = 0u
    /**
     * Starts empty, and nothing here keeps DataLen equal to the size of Data.
     */
    var Data: UByteArray = ubyteArrayOf()
}
