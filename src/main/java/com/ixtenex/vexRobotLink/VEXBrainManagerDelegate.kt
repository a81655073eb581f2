/*
 * Callbacks that each receive the VEXBrainManager involved. They cover discovery, BLE and USB
 * connection state, RSSI, data and joystick state, user data, lock reads, device info, commands,
 * downloads, directory listings, file metadata and console text. Device info, directory listings
 * and metadata pair a nullable value with a status, so the value may be null even when a status
 * arrives.
 */
package com.ixtenex.vexRobotLink

interface VEXBrainManagerDelegate {

    fun didDiscoverDevice(deviceMgr: VEXBrainManager?, device: vexDevice?)

    fun didUpdateState(deviceMgr: VEXBrainManager?, state: vexConnectionState?)
    /**
     * This overload differs from the one above only in the type of state, so a call with a bare
     * null state is ambiguous. Callers must pass a typed value or cast it.
     */
    fun didUpdateState(deviceMgr: VEXBrainManager?, state: usbConnectionState?)

    fun didUpdateRssi(deviceMgr: VEXBrainManager?, rssi: Byte)

    fun didUpdateDataConnected(
        deviceMgr: VEXBrainManager?,
        state: VEX_DataConnectionState
    )

    fun didUpdateJSConnected(
        deviceMgr: VEXBrainManager?,
        state: VEX_JSConnectionState
    )

    /**
     * data is passed on as the BLE delegate received it, so it may be null.
     */
    fun didRXUser(deviceMgr: VEXBrainManager?, data: UByteArray?)

    fun didReadlock(deviceMgr: VEXBrainManager?, data: UByteArray?)

    fun didUpdateBotInfo(
        deviceMgr: VEXBrainManager?,
        botInfo: vexDeviceInfo?,
        status: cdcMessageStatus
    )

    fun didReceiveCommand(
        deviceMgr: VEXBrainManager?,
        command: VEXCommandTypes,
        status: cdcMessageStatus
    )

    fun didCompleteDownload(deviceMgr: VEXBrainManager?, status: cdcDownloadStatus)
    /**
     * progress and quality arrive as unsigned bytes, ranging from 0 to 255.
     */
    fun didUpdateDownload(
        deviceMgr: VEXBrainManager?,
        progress: UByte,
        quality: UByte
    )

    fun didReadDirectory(
        deviceMgr: VEXBrainManager?,
        fileList: Array<vexFileEntry>?,
        status: cdcMessageStatus
    )

    /**
     * Console text arrives as a non-null String, unlike the nullable byte data of the other
     * callbacks.
     */
    fun ConsoleOutput(deviceMgr: VEXBrainManager?, consoleOutput: String)

    fun didReadMetadata(
        deviceMgr: VEXBrainManager?,
        fileMetadata: vexFileEntry?,
        status: cdcMessageStatus
    )
}
