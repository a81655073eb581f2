package com.ixtenex.vex123_ble

class vexDeviceInfo {
    var Name: String
    var ProductType: vexProductTypes
    var ProductTypeString: String
    var BootVersion // Bootloader version
            : VEXFirmwareVersion
    var AppVersion: VEXFirmwareVersion
    var DeviceID: UByteArray
    var DeviceMode: vexDeviceMode
    var DeviceStatus // dev_status_flags
            : UShort

    fun DeviceIDValue(): UInt = PuckUtils.byteToUInt32(DeviceID)

    /**
     * The low two bits of DeviceStatus give the count, so 0 to 3; e.g. 0x0006 yields 2.
     */
    fun DeviceConnectionCount(): Int = (DeviceStatus and 0x0003u).toInt() and 0xFFFF

    /**
     * Bit 2 (0x0004) flags an update in progress.
     */
    fun DeviceUpdateInProg(): Boolean = (DeviceStatus and 0x0004u) != 0.toUShort()

    init {
        Name = ""
        ProductType = vexProductTypes.Unknown
        ProductTypeString = ""
        BootVersion = VEXFirmwareVersion(0u, 0u, 0u, 0u)
        AppVersion = VEXFirmwareVersion(0u, 0u, 0u, 0u)
        DeviceID = UByteArray(4)
        DeviceMode = vexDeviceMode.Unknown
        DeviceStatus = 0u
    }
}
