/*
 * Callbacks that each receive the VEXBLEDeviceManager involved and report one event. The events
 * are connection state, RSSI, data and joystick connection state, admin bytes sent or received,
 * user bytes received, a discovered device or a lock read.
 */
package com.ixtenex.vexRobotLink

/**
 * Most parameters are nullable, so implementations must handle null managers, data and devices.
 */
interface VEXBLEDeviceManagerDelegate {
    fun didUpdateState(deviceMgr: VEXBLEDeviceManager?,
                       state: vexConnectionState?)

    /**
     * rssi is a non-null signed Byte, unlike most other parameters.
     */
    fun didUpdateRssi(deviceMgr: VEXBLEDeviceManager?, rssi: Byte)
    fun didUpdateDataConnected(
        deviceMgr: VEXBLEDeviceManager?,
        state: VEX_DataConnectionState
    )

    fun didUpdateJSConnected(deviceMgr: VEXBLEDeviceManager?,
                             state: VEX_JSConnectionState)
    fun didTXAdmin(deviceMgr: VEXBLEDeviceManager?, data: UByteArray?)
    fun didRXAdmin(deviceMgr: VEXBLEDeviceManager?, data: UByteArray?)
    fun didRXUser(deviceMgr: VEXBLEDeviceManager?, data: UByteArray?)

    fun didDiscoverDevice(deviceMgr: VEXBLEDeviceManager?, device: vexDevice?)

    fun didReadlock(deviceMgr: VEXBLEDeviceManager?, data: UByteArray?)
}
