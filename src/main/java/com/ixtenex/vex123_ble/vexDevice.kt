/*
 * Holds one discovered device's identity, firmware version bytes, mode and radio details, and
 * orders devices by their numeric device ID. The init block copies the constructor arguments into
 * mutable fields and sets activeConnections and batteryPercent to 0, lastRSSI to -99 and
 * discoverTime to the current clock. Version bundles the four version bytes into a
 * VEXFirmwareVersion. The companion compares such versions field by field, major first, and ranks
 * a beta of 0 as a release above any beta.
 */
package com.ixtenex.vex123_ble

import java.io.Serializable

class vexDevice(name: String?, productType: vexProductTypes, versionMajor: UByte, versionMinor: UByte, versionBuild: UByte, versionBeta: UByte, deviceID: UByteArray, deviceMode: vexDeviceMode) : Serializable, Comparable<vexDevice> {
    var name: String?
    var productType: vexProductTypes
    var activeConnections: UByte
    var versionMajor: UByte
    var versionMinor: UByte
    var versionBuild: UByte
    var versionBeta: UByte
    var deviceID: UByteArray
    var deviceMode: vexDeviceMode
    var lastRSSI: Byte
    var batteryPercent: UByte
    /**
     * Wall-clock milliseconds taken when this object was built.
     */
    var discoverTime: Long

    /**
     * Numeric form of deviceID, used for ordering in compareTo.
     */
    fun DeviceIDValue(): UInt = PuckUtils.byteToUInt32(deviceID)

    fun Version(): VEXFirmwareVersion = VEXFirmwareVersion(versionMajor, versionMinor, versionBuild, versionBeta)

    /**
     * Sorts ascending by DeviceIDValue. Two devices with the same ID compare as 0 even when their
     * other fields differ.
     */
    override operator fun compareTo(other: vexDevice): Int {
        return if (other.DeviceIDValue() > DeviceIDValue()) {
            -1
        } else if (other.DeviceIDValue() < DeviceIDValue()) {
            1
        } else 0
    }

    companion object {
        fun equalsTo(lhs: VEXFirmwareVersion, rhs: VEXFirmwareVersion): Boolean {
            return lhs.major == rhs.major &&
                    lhs.minor == rhs.minor &&
                    lhs.build == rhs.build &&
                    lhs.beta == rhs.beta
        }

        fun lessThan(lhs: VEXFirmwareVersion, rhs: VEXFirmwareVersion): Boolean {
            // Each field decides only when it differs, e.g. 1.2.9 against 1.3.0 is settled by
            // minor, 2 < 3, and returns true.
            if (lhs.major != rhs.major) return lhs.major.toInt() and 0xff < rhs.major.toInt() and 0xff
            if (lhs.minor != rhs.minor) return lhs.minor.toInt() and 0xff < rhs.minor.toInt() and 0xff
            if (lhs.build != rhs.build) return lhs.build.toInt() and 0xff < rhs.build.toInt() and 0xff
            if (lhs.beta != rhs.beta) {
                // a beta of 0 marks a release, which ranks above any beta
                if (lhs.beta == 0.toUByte()) return false
                // A release on the right outranks any beta on the left, e.g. beta 5 against beta 0
                // returns true.
                if (rhs.beta == 0.toUByte()) return true
                if (lhs.beta.toInt() and 0xff < rhs.beta.toInt() and 0xff) return true
            }
            // Equal versions reach here, so lessThan is strict and returns false for them.
            return false
        }

        /**
         * When only beta differs, a release lhs (beta 0) exceeds any beta, and a release rhs is
         * never exceeded.
         */
        fun greaterThan(lhs: VEXFirmwareVersion, rhs: VEXFirmwareVersion): Boolean {
            if (lhs.major != rhs.major) return lhs.major.toInt() and 0xff > rhs.major.toInt() and 0xff
            if (lhs.minor != rhs.minor) return lhs.minor.toInt() and 0xff > rhs.minor.toInt() and 0xff
            if (lhs.build != rhs.build) return lhs.build.toInt() and 0xff > rhs.build.toInt() and 0xff
            if (lhs.beta != rhs.beta) {
                if (lhs.beta == 0.toUByte()) return true
                if (rhs.beta == 0.toUByte()) return false
                if (lhs.beta.toInt() and 0xff > rhs.beta.toInt() and 0xff) return true
            }
            return false
        }
    }

    init {
        this.name = name
        this.productType = productType
        this.versionMajor = versionMajor
        this.versionMinor = versionMinor
        this.versionBuild = versionBuild
        this.versionBeta = versionBeta
        this.deviceID = deviceID
        activeConnections = 0u
        this.deviceMode = deviceMode
        lastRSSI = -99
        batteryPercent = 0u
        discoverTime = System.currentTimeMillis()
    }
}
