/*
 * Holds the device type, flag byte and settings bytes for each of four ports, and the constructor
 * sets all twelve fields. Every field stays mutable after construction, and the settings arrays
 * are kept by reference.
 */
package com.ixtenex.vex123_ble

class vexProgramPortConfig {

    /**
     * Arguments repeat type, flags, settings once per port in port order, so swapping groups
     * silently configures the wrong port.
     */
    constructor(
        type1: vexPortDeviceID, flags1: UByte, settings1: UByteArray,
        type2: vexPortDeviceID, flags2: UByte, settings2: UByteArray,
        type3: vexPortDeviceID, flags3: UByte, settings3: UByteArray,
        type4: vexPortDeviceID, flags4: UByte, settings4: UByteArray
    ) {
        this.port1DeviceType = type1
        this.port1DeviceFlags = flags1
        this.port1DeviceSettings = settings1

        this.port2DeviceType = type2
        this.port2DeviceFlags = flags2
        this.port2DeviceSettings = settings2

        this.port3DeviceType = type3
        this.port3DeviceFlags = flags3
        this.port3DeviceSettings = settings3

        this.port4DeviceType = type4
        this.port4DeviceFlags = flags4
        this.port4DeviceSettings = settings4
    }

    var port1DeviceType: vexPortDeviceID
    var port1DeviceFlags: UByte
    var port1DeviceSettings: UByteArray

    var port2DeviceType: vexPortDeviceID
    var port2DeviceFlags: UByte
    var port2DeviceSettings: UByteArray

    var port3DeviceType: vexPortDeviceID
    var port3DeviceFlags: UByte
    var port3DeviceSettings: UByteArray

    var port4DeviceType: vexPortDeviceID
    var port4DeviceFlags: UByte
    var port4DeviceSettings: UByteArray
}
