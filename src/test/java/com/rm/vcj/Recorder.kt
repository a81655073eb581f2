/*
 * Records every report a VEXBLEDeviceManager makes to its delegate so tests can inspect them
 * afterwards. Discovery and connection state keep only the latest value, while the other reports
 * are appended to events in arrival order, and last<T>() fetches the newest of one type. Rssi,
 * update progress, coder register reads and device info are accepted and dropped.
 */
package com.rm.vcj

import com.ixtenex.vex123_ble.VEXBLEDeviceManager
import com.ixtenex.vex123_ble.VEXBLEDeviceManagerDelegate
import com.ixtenex.vex123_ble.vexAckValue
import com.ixtenex.vex123_ble.vexBotCommandStatus
import com.ixtenex.vex123_ble.vexBotStatus
import com.ixtenex.vex123_ble.vexCoderStatus
import com.ixtenex.vex123_ble.vexConnectionState
import com.ixtenex.vex123_ble.vexDevice
import com.ixtenex.vex123_ble.vexDeviceInfo
import com.ixtenex.vex123_ble.vexFWUpdateStatus
import com.ixtenex.vex123_ble.vexGyroDetails
import com.ixtenex.vex123_ble.vexPortDetails
import com.ixtenex.vex123_ble.vexProgramPortConfig
import com.ixtenex.vex123_ble.vexProgramSensorStatus
import com.ixtenex.vex123_ble.vexProgramStatus
import com.ixtenex.vex123_ble.vexSensorRegValue
import com.ixtenex.vex123_ble.vexSensorStatus
import com.ixtenex.vex123_ble.vexUserSettingsUpdateStatus
import java.util.concurrent.CopyOnWriteArrayList

/** A delegate that keeps every report of the manager, in order. */
class Recorder : VEXBLEDeviceManagerDelegate {
    /**
     * Copy-on-write, so callbacks can add entries while another thread iterates the list.
     */
    val events = CopyOnWriteArrayList<Any>()
    /**
     * Volatile because callbacks and the test may run on different threads; each discovery
     * overwrites the previous one.
     */
    @Volatile var found: vexDevice? = null
    @Volatile var state: vexConnectionState? = null

    /**
     * Matches on runtime type, so generic arguments are erased: last<Triple<vexAckValue, UByte,
     * UInt>>() finds acks only because acks are the only Triples added, and port details are found
     * as Array<vexPortDetails>.
     */
    inline fun <reified T> last(): T? = events.filterIsInstance<T>().lastOrNull()

    override fun didDiscoverDevice(deviceMgr: VEXBLEDeviceManager, device: vexDevice) { found = device }
    override fun didUpdateState(deviceMgr: VEXBLEDeviceManager, state: vexConnectionState) { this.state = state }
    override fun didUpdatePortDetails(deviceMgr: VEXBLEDeviceManager, data: Array<vexPortDetails>) { events.add(data) }
    override fun didUpdateRssi(deviceMgr: VEXBLEDeviceManager, rssi: Byte) {}
    override fun didCompleteFWUpdateWith(deviceMgr: VEXBLEDeviceManager, status: vexFWUpdateStatus) { events.add(status) }
    override fun showUpdateProgress(deviceMgr: VEXBLEDeviceManager, progress: UByte) {}
    override fun didUpdateGyro(deviceMgr: VEXBLEDeviceManager, data: vexGyroDetails) { events.add(data) }
    override fun didUpdateProgramStatus(deviceMgr: VEXBLEDeviceManager, status: vexProgramStatus) { events.add(status) }
    override fun didUpdateProgramBotStatus(deviceMgr: VEXBLEDeviceManager, status: vexBotStatus) { events.add(status) }
    override fun didUpdateProgramSensor(deviceMgr: VEXBLEDeviceManager, status: vexProgramSensorStatus) { events.add(status) }
    override fun didUpdateCoderStatus(deviceMgr: VEXBLEDeviceManager, status: vexCoderStatus) { events.add(status) }
    override fun didUpdatePortCommand(deviceMgr: VEXBLEDeviceManager, status: vexBotCommandStatus) { events.add(status) }
    override fun didReceiveAckStatus(deviceMgr: VEXBLEDeviceManager, ackStatus: vexAckValue, commandID: UByte, ackData: UInt) {
        // Ack status, command id and data are kept together as one Triple.
        events.add(Triple(ackStatus, commandID, ackData))
    }
    override fun didUpdateSensor(deviceMgr: VEXBLEDeviceManager, status: vexSensorStatus) { events.add(status) }
    override fun didUpdateSensorReg(deviceMgr: VEXBLEDeviceManager, regValue: vexSensorRegValue) { events.add(regValue) }
    override fun didReadCoderReg(deviceMgr: VEXBLEDeviceManager, addr: UByte, values: UByteArray) {}
    override fun didUpdateDeviceInfo(deviceMgr: VEXBLEDeviceManager, deviceInfo: vexDeviceInfo) {}
    override fun didReadRobotConfig(deviceMgr: VEXBLEDeviceManager, config: vexProgramPortConfig) { events.add(config) }
    override fun didUpdateUserSettings(deviceMgr: VEXBLEDeviceManager, status: vexUserSettingsUpdateStatus) { events.add(status) }
}
