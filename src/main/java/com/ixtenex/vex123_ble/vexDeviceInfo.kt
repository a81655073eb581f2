/*
 * Holds a device's reported name, product type, boot and app versions, ID, mode and status flags
 * as mutable fields that start at empty or unknown defaults.
 */
package com.ixtenex.vex123_ble

class vexDeviceInfo {
    var name: String
    var productType: vexProductTypes
    var productTypeString: String
    var bootVersion // Bootloader version
            : VEXFirmwareVersion
    var appVersion: VEXFirmwareVersion
    var deviceID: UByteArray
    var deviceMode: vexDeviceMode
    var deviceStatus // dev_status_flags
            : UShort

    fun DeviceIDValue(): UInt = PuckUtils.byteToUInt32(deviceID)

    /**
     * The low two bits of deviceStatus give the count, so 0 to 3; e.g. 0x0006 yields 2.
     */
    fun DeviceConnectionCount(): Int = (deviceStatus and 0x0003u).toInt() and 0xFFFF

    /**
     * True when bit 0x0004 of deviceStatus is set, separate from the two count bits, e.g. 0x0006
     * gives true.
     */
    fun DeviceUpdateInProg(): Boolean = (deviceStatus and 0x0004u) != 0.toUShort()

    init {
        name = ""
        productType = vexProductTypes.Unknown
        productTypeString = ""
        bootVersion = VEXFirmwareVersion(0u, 0u, 0u, 0u)
        appVersion = VEXFirmwareVersion(0u, 0u, 0u, 0u)
        deviceID = UByteArray(4)
        deviceMode = vexDeviceMode.Unknown
        deviceStatus = 0u
    }
}
