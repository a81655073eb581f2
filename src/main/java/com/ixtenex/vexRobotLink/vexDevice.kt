/*
 * Holds one discovered device's name, product type, mode, ID bytes, brain and radio firmware
 * version bytes, battery and signal values as a Serializable record. The constructor fills every
 * property except battPercent, lastRSSI and discoverTime, which start at 100, -99 and the creation
 * time. The two version methods build a new VEXFirmwareVersion from their four bytes on each call,
 * so later assignments to those fields show up in the next result.
 */
package com.ixtenex.vexRobotLink

import java.io.Serializable

class vexDevice : Serializable {
    constructor(name:String?,productType:vexProductTypes,brainVersionMajor:UByte,brainVersionMinor:UByte,brainVersionBuild:UByte,brainVersionBeta:UByte,radioVersionMajor:UByte,radioVersionMinor: UByte,radioVersionBuild:UByte,radioVersionBeta:UByte,deviceID:UByteArray,deviceMode: vexDeviceMode){
        this.name = name
        this.productType = productType
        this.brainVersionMajor = brainVersionMajor
        this.brainVersionMinor = brainVersionMinor
        this.brainVersionBuild = brainVersionBuild
        this.brainVersionBeta = brainVersionBeta
        this.radioVersionMajor = radioVersionMajor
        this.radioVersionMinor = radioVersionMinor
        this.radioVersionBuild = radioVersionBuild
        this.radioVersionBeta = radioVersionBeta
        this.deviceID = deviceID
        this.deviceMode = deviceMode
    }
    var deviceID : UByteArray
    var deviceMode: vexDeviceMode
    var battPercent:UByte = 100u
    /**
     * Nullable: the constructor and later assignments may pass a null name.
     */
    var name : String?
    var productType:vexProductTypes
    var brainVersionMajor:UByte
    var brainVersionMinor:UByte
    var brainVersionBuild:UByte
    var brainVersionBeta:UByte
    var radioVersionMajor:UByte
    var radioVersionMinor:UByte
    var radioVersionBuild:UByte
    var radioVersionBeta:UByte
    /**
     * Signed byte, so values range from -128 to 127; -99 stays until a caller assigns a reading.
     */
    var lastRSSI:Byte = -99
    /**
     * Wall-clock milliseconds taken when the object is constructed; nothing in this class updates
     * it.
     */
    var discoverTime: Long = System.currentTimeMillis()
    /**
     * Converts the whole deviceID array on each call, so the result follows later changes to
     * deviceID.
     */
    fun DeviceIDValue(): UInt {
        return CDCUtils.byteToUInt32(deviceID)
    }

    fun RadioVersion(): com.ixtenex.vexRobotLink.VEXFirmwareVersion {
        return com.ixtenex.vexRobotLink.VEXFirmwareVersion(radioVersionMajor,radioVersionMinor,radioVersionBuild,radioVersionBeta)
    }

    fun BrainVersion(): com.ixtenex.vexRobotLink.VEXFirmwareVersion {
        return com.ixtenex.vexRobotLink.VEXFirmwareVersion(brainVersionMajor,brainVersionMinor,brainVersionBuild,brainVersionBeta)
    }
}
