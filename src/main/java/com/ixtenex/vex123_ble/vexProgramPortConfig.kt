package com.ixtenex.vex123_ble

class vexProgramPortConfig {

    /**
     * Takes type, flags and settings for ports 1 to 4 in that order, and each triple fills the
     * matching PortN fields.
     */
    private constructor(
        type1: vexPortDeviceID, flags1: UByte, settings1: UByteArray,
        type2: vexPortDeviceID, flags2: UByte, settings2: UByteArray,
        type3: vexPortDeviceID, flags3: UByte, settings3: UByteArray,
        type4: vexPortDeviceID, flags4: UByte, settings4: UByteArray
    ) {
        this.Port1DeviceType = type1
        this.Port1DeviceFlags = flags1
        // The array is kept by reference, so later writes to it by the caller show up here.
        this.Port1DeviceSettings = settings1

        this.Port2DeviceType = type2
        this.Port2DeviceFlags = flags2
        this.Port2DeviceSettings = settings2

        this.Port3DeviceType = type3
        this.Port3DeviceFlags = flags3
        this.Port3DeviceSettings = settings3

        this.Port4DeviceType = type4
        this.Port4DeviceFlags = flags4
        this.Port4DeviceSettings = settings4
    }

    var Port1DeviceType: vexPortDeviceID
    var Port1DeviceFlags: UByte
    var Port1DeviceSettings: UByteArray

    var Port2DeviceType: vexPortDeviceID
    var Port2DeviceFlags: UByte
    var Port2DeviceSettings: UByteArray

    var Port3DeviceType: vexPortDeviceID
    var Port3DeviceFlags: UByte
    var Port3DeviceSettings: UByteArray

    var Port4DeviceType: vexPortDeviceID
    var Port4DeviceFlags: UByte
    var Port4DeviceSettings: UByteArray
}
