package com.ixtenex.vexRobotLink

import java.io.Serializable

// Encapsulates the information of a device response.
class vexDeviceInfo : Serializable {
    // Name of the device.
    var name: String? = ""



    // Major version number of the robot.
    var versionMajor: UByte = 0u
    // Minor version number of the robot.
    var versionMinor: UByte = 0u
    // Build version number of the robot.
    var versionBuild: UByte = 0u
    // Beta number of the robot version.
    var versionBeta: UByte = 0u
    // ID number of the device.
    var deviceID: UByteArray = byteArrayOf(0,0,0,0).toUByteArray()
    // Identity of the active program slot.
    var activeProgram: UByte = 0u
    // Hardware version number.
    var hardwareVersion: UByte = 0u
    // System status flags.
    var sysStatusFlags: UInt = 0u
    // Battery level.
    var batteryLevel: UByte = 0u


    /**
     * Packs deviceID the same way as vexDevice.DeviceIDValue, so the two give comparable numbers.
     */
    fun DeviceIDValue(): UInt {
        return CDCUtils.byteToUInt32(deviceID)
    }
}
