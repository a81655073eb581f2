/*
 * Declares the callbacks through which VEXBLEDeviceManager reports scan results, connection state,
 * decoded notifications, acks, user settings and firmware update progress. Most decoded data
 * arrives from the manager's scopePool worker threads, while didDiscoverDevice runs on the scan
 * callback thread, didUpdateRssi on the GATT callback thread and didUpdateState on whichever
 * thread changed the state, so UI work has to be moved to the main thread. Several callbacks
 * receive the manager's own cached objects, which later notifications keep changing.
 */
package com.ixtenex.vex123_ble

interface VEXBLEDeviceManagerDelegate {
    fun didDiscoverDevice(deviceMgr: VEXBLEDeviceManager, device: vexDevice)
    fun didUpdatePortDetails(deviceMgr: VEXBLEDeviceManager, data: Array<vexPortDetails>)
    fun didUpdateState(deviceMgr: VEXBLEDeviceManager, state: vexConnectionState)
    fun didUpdateRssi(deviceMgr: VEXBLEDeviceManager, rssi: Byte)
    fun didCompleteFWUpdateWith(deviceMgr: VEXBLEDeviceManager, status: vexFWUpdateStatus)
    fun showUpdateProgress(deviceMgr: VEXBLEDeviceManager, progress: UByte)
    fun didUpdateGyro(deviceMgr: VEXBLEDeviceManager, data: vexGyroDetails)
    fun didUpdateProgramStatus(deviceMgr: VEXBLEDeviceManager, status: vexProgramStatus)
    fun didUpdateProgramBotStatus(deviceMgr: VEXBLEDeviceManager, status: vexBotStatus)
    fun didUpdateProgramSensor(deviceMgr: VEXBLEDeviceManager, status: vexProgramSensorStatus)
    fun didUpdateCoderStatus(deviceMgr: VEXBLEDeviceManager, status: vexCoderStatus)
    fun didUpdatePortCommand(deviceMgr: VEXBLEDeviceManager, status: vexBotCommandStatus)
    fun didReceiveAckStatus(deviceMgr: VEXBLEDeviceManager, ackStatus: vexAckValue, commandID: UByte, ackData: UInt)
    fun didUpdateSensor(deviceMgr: VEXBLEDeviceManager, status: vexSensorStatus)
    fun didUpdateSensorReg(deviceMgr: VEXBLEDeviceManager, regValue: vexSensorRegValue)
    fun didReadCoderReg(deviceMgr: VEXBLEDeviceManager, addr: UByte, values: UByteArray)
    fun didUpdateDeviceInfo(deviceMgr: VEXBLEDeviceManager, deviceInfo: vexDeviceInfo)
    fun didReadRobotConfig(deviceMgr: VEXBLEDeviceManager, config: vexProgramPortConfig)
    fun didUpdateUserSettings(deviceMgr: VEXBLEDeviceManager, status: vexUserSettingsUpdateStatus)
}
