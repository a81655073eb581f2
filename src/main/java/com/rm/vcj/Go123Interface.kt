/*
 * Connects a Bluetooth LE device manager to a web-page interface. Public methods turn page
 * requests into bleManager commands. As the manager's delegate, the class receives scan,
 * connection, update, settings and ack events and forwards them as bleInterface calls. Most
 * requests refuse to start while another operation's boolean target flag is set; each flag is
 * cleared by an ack handler, a delayed Handler post, or a complete/cleanup method. Replies arrive
 * through single-slot callback fields that the delegate methods invoke, so a newer request
 * replaces a pending one. Firmware and bootloader updates first reboot the device into the other
 * mode on java.util.Timer threads, and a 15 s mode-change timeout fails the update if the next
 * Connected state does not arrive in time.
 */
package com.rm.vcj

import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.rm.vcj.utils.AppVariant
import com.rm.vcj.utils.Logger
import com.rm.vcj.webapp.ble.GOBLEInterface
import com.ixtenex.vex123_ble.CoderUserSettings
import com.ixtenex.vex123_ble.SetSensorMode
import com.ixtenex.vex123_ble.VEXBLEDeviceManager
import com.ixtenex.vex123_ble.VEXBLEDeviceManagerDelegate
import com.ixtenex.vex123_ble.VEXFirmwareVersion
import com.ixtenex.vex123_ble.VEXProgrammerUtils
import com.ixtenex.vex123_ble.vex123RobotUserSettings
import com.ixtenex.vex123_ble.vexAckValue
import com.ixtenex.vex123_ble.vexBotCommandStatus
import com.ixtenex.vex123_ble.vexBotStatus
import com.ixtenex.vex123_ble.vexButtonValues
import com.ixtenex.vex123_ble.vexCoderCommandState
import com.ixtenex.vex123_ble.vexCoderStatus
import com.ixtenex.vex123_ble.vexConnectionState
import com.ixtenex.vex123_ble.vexDevice
import com.ixtenex.vex123_ble.vexDeviceInfo
import com.ixtenex.vex123_ble.vexDeviceMode
import com.ixtenex.vex123_ble.vexDeviceSensorMode
import com.ixtenex.vex123_ble.vexDriveStickType
import com.ixtenex.vex123_ble.vexFWUpdateStatus
import com.ixtenex.vex123_ble.vexFirmwareType
import com.ixtenex.vex123_ble.vexGyroDetails
import com.ixtenex.vex123_ble.vexPortDetails
import com.ixtenex.vex123_ble.vexPortDeviceID
import com.ixtenex.vex123_ble.vexPortNumber
import com.ixtenex.vex123_ble.vexPowerState
import com.ixtenex.vex123_ble.vexProductTypes
import com.ixtenex.vex123_ble.vexProgramPortConfig
import com.ixtenex.vex123_ble.vexProgramSensorStatus
import com.ixtenex.vex123_ble.vexProgramState
import com.ixtenex.vex123_ble.vexProgramStatus
import com.ixtenex.vex123_ble.vexRobotConfigPreset
import com.ixtenex.vex123_ble.vexSensorRegValue
import com.ixtenex.vex123_ble.vexSensorStatus
import com.ixtenex.vex123_ble.vexUserSettingsUpdateStatus
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule

class Go123Interface(private val activity: AppCompatActivity): VEXBLEDeviceManagerDelegate {
    /**
     * Built on first use from the application's jsI, so constructing this class does not touch
     * jsI. The cast throws ClassCastException if the application object is not a VCAApplication.
     */
    private val bleInterface: GOBLEInterface by lazy {
        val app = activity.application as VCAApplication
        val jsI = app.jsI
        GOBLEInterface(jsI.mWebView, jsI.activity)
    }

    /**
     * Chosen once from AppVariant.flavor. didDiscoverDevice ignores every advertised device whose
     * productType differs from this value.
     */
    private val productType = if (AppVariant.flavor == "vex123") vexProductTypes.VEX_123_Puck else vexProductTypes.VEX_GO

    /**
     * Firmware channel used for server version lookups and by startFirmwareUpdate. Only
     * setFirmwareChannel changes it, and the Timer task reads it when the transfer begins, not
     * when the update is requested.
     */
    private var fwVersion = vexFirmwareType.Development
    // MARK: - BLE Properties
    internal var bleManager: VEXBLEDeviceManager
    /**
     * Devices already reported to the page through onDeviceDiscovered. Scan start, stop and
     * restart replace the list rather than clearing it in place, and pruneOldDevices rebuilds it
     * from recent sightings.
     */
    private var discoveredDevices = arrayListOf<vexDevice>()
    /**
     * Device ID the user asked to connect to. While non-null, pruning keeps that device,
     * rediscovery of it triggers a reconnect, and an Off state restarts scanning. Null disables
     * all three.
     */
    private var connectionTarget: UInt? = null
    /**
     * True from updateDeviceFirmware until completeFirmwareUpdate or cleanupFirmwareUpdate runs.
     * While true, didUpdateState drives the reboot into Update mode and the start of the transfer
     * on each connect, and other requests are refused.
     */
    private var updateConnectionTarget = false
    /**
     * Bootloader counterpart of updateConnectionTarget. It also routes progress and completion
     * events to the BL variants of the bleInterface calls.
     */
    private var updateBootloaderConnectionTarget = false
    private var renameConnectionTarget = false
    /**
     * Set by locateDevice and cleared by its 3 s Handler post, or by startScanning and
     * stopScanning.
     */
    private var locateConnectionTarget = false
    private var setControllerButtonsOnTarget = false
    private var setControllerSticksOnTarget = false
    /**
     * Set by saveControllerSettings until its ack arrives. While set, button, stick and save
     * requests are refused.
     */
    private var savingControllerSettings = false
    /**
     * Taken from connectToDevice. On connect, sensor and port status streams are enabled only when
     * this is true and the device is not in Update mode.
     */
    private var useSubscriptions = false
    /**
     * Set by changeCoderTimeout until CoderTimeoutCallback or the 4 s fallback clears it. Other
     * requests check it and are refused while it is set.
     */
    internal var updateTimeoutConnectionTarget = false
    /**
     * Set by change123UserSettings until Change123UserSettingsCallback or the 4 s fallback clears
     * it.
     */
    internal var updateVolumeConnectionTarget = false
    /**
     * True from the moment the Timer task starts a transfer until progress reaches 100 or a
     * complete/cleanup method runs. Only while it is true does sendDeviceDisconnected report a
     * disconnect during an update as failure code 2.
     */
    private var runningLowLevelUpdate = false
    /**
     * Guards startFirmwareUpdate against a second transfer. While it is true, pruneOldDevices
     * returns without touching the list.
     */
    private var updatingFirmware = false
    /**
     * Guards startBootloaderUpdate against a second transfer. Unlike updatingFirmware, it does not
     * pause pruning.
     */
    private var updatingBootloader = false
    /**
     * Name after truncation to seven characters. checkForCompletedRename compares the device info
     * name against it.
     */
    private var newRobotName: String = ""
    /**
     * Set by a 3 s post during rename polling. Once true, the next poll that still sees the old
     * name reports failure.
     */
    private var renameTimeout = false
    /**
     * ID of a connection waiting on DelayedConnectionTask. While it is non-null,
     * scheduleDelayedConnectionTo refuses every new connection, including immediate ones.
     */
    internal var setToConnectToDevice: UInt? = null
    /**
     * Previous connection state. didUpdateState compares against it to detect leaving Connected
     * and updates it as its last step.
     */
    private var lastState = vexConnectionState.Off
    /**
     * Holds whichever stage of the scan restart is pending, so cancelScanningRestart can cancel
     * either stage. A non-null value blocks a new restart.
     */
    internal var scanRestartTimer: TimerTask? = null
    internal var connectionTimer: TimerTask? = null
    /**
     * Pending 15 s mode-change timeout. When it fires, onModeChangeTimeoutClosure runs.
     */
    private var modeChangeTimeoutTimer: TimerTask? = null
    /**
     * Pending reboot into application mode. It is nulled when it fires, so a later reboot can be
     * scheduled.
     */
    private var enterAppTimer: TimerTask? = null
    /**
     * Pending reboot into bootload mode, handled the same way as enterAppTimer.
     */
    private var enterBootloadTimer: TimerTask? = null
    private var enteringApplicationMode = false
    private var enteringBootloadMode = false
    private var pruningTimer: TimerTask? = null
    /**
     * Counts connects that arrive in Update mode while a bootloader update is pending. The third
     * such connect makes the count exceed 2 and fails the update.
     */
    private var enterNormalModeRetryCount = 0
    /**
     * Counts connects that arrive outside Update mode while a firmware update is pending. The
     * third such connect fails the update, because 1 and 2 reschedule and 3 > 2 fails.
     */
    private var enterBootloadModeRetryCount = 0
    /**
     * Last progress value forwarded to the page. Repeated values are dropped, so a first report of
     * 0 is forwarded and a first report of 100 is not.
     */
    private var lastFirmwareUpdateProgress = 100.toUByte()
    /**
     * Failure action for the current update. It runs when the mode-change timer fires, or when
     * setModeChangeTimeoutClosure installs a replacement.
     */
    private var onModeChangeTimeoutClosure: (() -> Unit)? = null
    /**
     * Pending rename result. It is set only after a successful rename ack and is consumed by
     * checkForCompletedRename or the Coder 3 s post.
     */
    private var onRenameCompletion: ((Boolean) -> Unit)? = null
    /**
     * One-shot hook run by the next didUpdateDeviceInfo. getBrainBootloaderVersion sets it, and it
     * clears itself after running.
     */
    private var onBootloaderVersionUpdate: (() -> Unit)? = null
    /**
     * Current receiver of 123 user-settings results from didUpdateUserSettings. The fallback
     * timers compare it by identity to tell whether their own request is still pending.
     */
    internal var on123UserSettings: ((vex123RobotUserSettings?) -> Unit)? = null
    /**
     * Current receiver of Coder user-settings results, matched by identity in the same way as
     * on123UserSettings.
     */
    internal var onCoderUserSettings: ((CoderUserSettings?) -> Unit)? = null
    /**
     * Single handler for the next ack from didReceiveAckStatus. A command sent before the previous
     * ack arrives overwrites it, so that earlier caller receives no result.
     */
    internal var onAckReceived: ((vexAckValue, Byte) -> Unit)? = null
    /**
     * Receives true when the bootloader transfer begins, or false when it cannot start or the mode
     * change fails.
     */
    internal var onStartBootloaderUpdate: ((Boolean) -> Unit)? = null
    internal var onStartFirmwareUpdate: ((Boolean) -> Unit)? = null
    /**
     * Time in milliseconds of the last sensor update forwarded. It starts at 0, so the first
     * update always passes the 100 ms throttle.
     */
    private var lastSensorUpdateTime = 0L
    private var lastPortUpdateTime = 0L

    init {
        // The manager is given this object as its delegate, so delegate callbacks can arrive from
        // the time it is constructed.
        bleManager = VEXBLEDeviceManager(activity, this)
    }

    // MARK: - Interactive Methods
    fun init() {
    }

    fun startScanning(): Boolean {
        // Any pending connection, update, mode change and scan restart is cancelled before
        // scanning starts again, so no Timer task from an earlier session fires into the new one.
        stopPruningTimer()
        cancelDelayedConnection()
        cleanupFirmwareUpdate()
        cleanupBootloaderUpdate()
        completeEnterBootloadMode()
        cancelScanningRestart()

        updateConnectionTarget = false
        updateBootloaderConnectionTarget = false
        runningLowLevelUpdate = false
        renameConnectionTarget = false
        locateConnectionTarget = false
        // The previous list is replaced without onDeviceLost calls. This differs from
        // stopScanning, which reports every entry as lost.
        discoveredDevices = arrayListOf()
        bleManager.Start("")

        // The pruning timer runs only if the manager reports it started. Otherwise false is
        // returned and no timer is left running.
        if (bleManager.isStarted()) {
            Logger.debug("started scanning")
            startPruningTimer()
            return true
        }

        return false
    }

    fun stopScanning() {
        stopPruningTimer()

        // Clearing the target before Stop stops the Off-state and rediscovery paths from
        // reconnecting or restarting the scan.
        connectionTarget = null
        bleManager.Stop()
        // Every device the page was told about is reported lost before the list is replaced.
        discoveredDevices.forEach {
            bleInterface.onDeviceLost(it.DeviceIDValue().toInt())
        }
        discoveredDevices = arrayListOf()
        stopPruningTimer()
        cancelDelayedConnection()
        cleanupFirmwareUpdate()
        cleanupBootloaderUpdate()
        completeEnterBootloadMode()
        cancelScanningRestart()

        updateConnectionTarget = false
        updateBootloaderConnectionTarget = false
        renameConnectionTarget = false
        locateConnectionTarget = false
    }

    fun connectToDevice(deviceId: UInt, withSubscriptions: Boolean=true): Boolean {
        // Searches the manager's own device list, not discoveredDevices, so a device pruned from
        // the page list can still be connected. Returns true when the ID is found, even if
        // scheduleDelayedConnectionTo refused because a delayed connection was pending.
        bleManager.GetDevices().forEach {
            if (it.DeviceIDValue() == deviceId) {
                scheduleDelayedConnectionTo(it, 0.0)
                connectionTarget = deviceId
                useSubscriptions = withSubscriptions
                return true
            }
        }

        return false
    }

    fun disconnectFromDevice() {
        // With the target cleared, the following pruneOldDevices drops the device if it has not
        // been seen in the last 15 s, and the Off branch of didUpdateState does not restart
        // scanning.
        connectionTarget = null
        bleManager.Disconnect()
        cancelDelayedConnection()
        cleanupFirmwareUpdate()
        cleanupBootloaderUpdate()
        completeEnterBootloadMode()

        updateConnectionTarget = false
        updateBootloaderConnectionTarget = false
        runningLowLevelUpdate = false
        renameConnectionTarget = false

        pruneOldDevices()
        // A 0.1 s delay stops the scan after 100 ms and runs ScanningRestartTask after a further
        // 50 ms.
        scheduleScanningRestart(0.1)
    }

    fun setFirmwareChannel(channel: UByte): Boolean {
        // The parameter is shadowed by the lookup result. lastOrNull picks the last enum constant
        // whose type matches. An unknown value returns false and leaves fwVersion unchanged.
        val channel = vexFirmwareType.values().lastOrNull { it.type == channel }
        if (channel != null) {
            this.fwVersion = channel
            return true
        }
        return false
    }

    fun updateDeviceFirmware(onCompletion: (UpdateStatus) -> Unit) {
        Logger.info("updateDeviceFirmware")
        // The connection is checked before the busy flags here, so a disconnected caller gets
        // NotConnected even while another operation's flag is still set.
        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Logger.warn("not connected to a device...")
            onCompletion(UpdateStatus.NotConnected)
            return
        }

        if (updateConnectionTarget) {
            Logger.warn("already set to update device")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (updateBootloaderConnectionTarget) {
            Logger.warn("already set to update bootloader...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (renameConnectionTarget) {
            Logger.warn("already renaming a target...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (locateConnectionTarget) {
            Logger.warn("already locating a target...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (updateTimeoutConnectionTarget) {
            Logger.warn("already setting timeout on device...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (updateVolumeConnectionTarget) {
            Logger.warn("already setting volume on device...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        val device = bleManager.ConnectedDevice
        // The flag is set before any mode change, so the reconnect after the reboot is recognized
        // by didUpdateState as part of this update.
        updateConnectionTarget = true
        // Stored so that startFirmwareUpdate and failedToChangeModeForFirmwareUpdate can report
        // the start result to the caller through UpdateDeviceFirmwareCallback.
        onStartFirmwareUpdate = UpdateDeviceFirmwareCallback(onCompletion, this)
        // This closure runs if the 15 s mode-change timer fires. It also runs if
        // setModeChangeTimeoutClosure is later called with a replacement while this update is
        // still pending.
        setModeChangeTimeoutClosure {
            this.onStartFirmwareUpdate = null
            onCompletion(UpdateStatus.ModeChangeTimeout)
            cleanupFirmwareUpdate()
            sendDeviceDisconnected()
        }
        // Firmware is written in Update mode. A device in any other mode is rebooted into
        // bootload, and didUpdateState calls startFirmwareUpdate after the next connect.
        if (device.deviceMode == vexDeviceMode.Update) {
            startFirmwareUpdate()
        } else {
            scheduleEnterBootloadMode()
        }
    }

    /**
     * The bootloader is written from application mode, the opposite of firmware. A device in
     * Update mode is first rebooted into the application. updateBootloaderConnectionTarget is set
     * before the support check and cleared again when the device cannot update its bootloader.
     */
    fun updateDeviceBootloader(onCompletion: (UpdateStatus) -> Unit) {
        Logger.info("updateDeviceBootloader")
        // Unlike updateDeviceFirmware, the busy flags are checked before the connection state, so
        // a busy state wins over NotConnected here.
        if (updateConnectionTarget) {
            Logger.warn("already set to update device")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (updateBootloaderConnectionTarget) {
            Logger.warn("already set to update bootloader...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (renameConnectionTarget) {
            Logger.warn("already renaming a target...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (locateConnectionTarget) {
            Logger.warn("already locating a target...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Logger.warn("not connected to a device...")
            onCompletion(UpdateStatus.NotConnected)
            return
        }

        if (updateTimeoutConnectionTarget) {
            Logger.warn("already setting timeout on device...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        if (updateVolumeConnectionTarget) {
            Logger.warn("already setting volume on device...")
            onCompletion(UpdateStatus.InProgress)
            return
        }

        updateBootloaderConnectionTarget = true
        // Support is decided by the manager for the connected device. Only when supported are the
        // callback and timeout closure installed.
        if (bleManager.CanUpdateBootloader()) {
            val device = bleManager.ConnectedDevice
            // UpdateDeviceBootloaderCallback receives the start result from startBootloaderUpdate
            // or failedToChangeModeForBootloaderUpdate.
            onStartBootloaderUpdate = UpdateDeviceBootloaderCallback(onCompletion, this)
            setModeChangeTimeoutClosure {
                this.onStartBootloaderUpdate = null
                onCompletion(UpdateStatus.ModeChangeTimeout)
                cleanupBootloaderUpdate()
                sendDeviceDisconnected()
            }
            if (device.deviceMode == vexDeviceMode.Update) {
                scheduleEnterAppMode()
            } else {
                startBootloaderUpdate()
            }
        } else {
            updateBootloaderConnectionTarget = false
            onCompletion(UpdateStatus.BootloaderUnsupported)
        }
    }

    fun renameDevice(name: String, onCompletion: (Boolean) -> Unit) {
        if (updateConnectionTarget) {
            Logger.warn("already set to update device")
            onCompletion(false)
            return
        }

        if (updateBootloaderConnectionTarget) {
            Logger.warn("already set to update bootloader...")
            onCompletion(false)
            return
        }

        if (renameConnectionTarget) {
            Logger.warn("already renaming a target...")
            onCompletion(false)
            return
        }

        if (locateConnectionTarget) {
            Logger.warn("already locating a target...")
            onCompletion(false)
            return
        }

        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Logger.warn("not connected to a device...")
            onCompletion(false)
            return
        }

        if (updateTimeoutConnectionTarget) {
            Logger.warn("already setting timeout on device...")
            onCompletion(false)
            return
        }

        if (updateVolumeConnectionTarget) {
            Logger.warn("already setting volume on device...")
            onCompletion(false)
            return
        }

        // Names longer than seven characters keep their first seven. For example, "ABCDEFGHI"
        // becomes "ABCDEFG".
        if (name.length > 7) {
            val nameEnd = name.substring(0, 7)
            Logger.debug("new name: ${nameEnd}")
            newRobotName = nameEnd
        } else {
            Logger.debug("new name: ${name}")
            newRobotName = name
        }
        Logger.info("set name to: $newRobotName")
        // Success requires a success ack for command 0x40. Any other ack, including one meant for
        // another command, reports failure. The handler removes itself after the first ack.
        onAckReceived = { ackStatus, commandId ->
            if (ackStatus == vexAckValue.success && commandId == 0x40.toByte()) {
                // The completion is handed to the polling loop only after the device confirms the
                // command, so rename success is judged by the name the device reports.
                onRenameCompletion = onCompletion
                checkForCompletedRename()
            } else {
                onCompletion(false)
            }
            onAckReceived = null
        }
        // Reset so that a timeout left over from an earlier rename does not end this one on its
        // first poll.
        renameTimeout = false
        bleManager.SetRobotName(newRobotName)
        // For a VEX_Coder device, the rename is reported as successful 3 s after sending.
        // onRenameCompletion is cleared so the polling loop no longer reports for it.
        Handler(Looper.getMainLooper()).postDelayed({
            val deviceInfo = bleManager.GetDeviceInfo()
            if (deviceInfo.productType == vexProductTypes.VEX_Coder) {
                onRenameCompletion = null
                onCompletion(true)
            }
        }, 3000.toLong())
    }

    fun locateDevice(duration: UInt, onCompletion: (Boolean) -> Unit) {
        if (updateConnectionTarget) {
            Logger.warn("already set to update device")
            onCompletion(false)
            return
        }

        if (updateBootloaderConnectionTarget) {
            Logger.warn("already set to update bootloader...")
            onCompletion(false)
            return
        }

        if (renameConnectionTarget) {
            Logger.warn("already renaming a target...")
            onCompletion(false)
            return
        }

        if (locateConnectionTarget) {
            Logger.warn("already locating a target...")
            onCompletion(false)
            return
        }

        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Logger.warn("not connected to a device...")
            onCompletion(false)
            return
        }

        if (updateTimeoutConnectionTarget) {
            Logger.warn("already setting timeout on device...")
            onCompletion(false)
            return
        }

        if (updateVolumeConnectionTarget) {
            Logger.warn("already setting volume on device...")
            onCompletion(false)
            return
        }

        // The flag blocks other requests until the 3 s post below. startScanning or stopScanning
        // can clear it sooner.
        locateConnectionTarget = true
        // toUByte keeps only the low 8 bits. For example, 300u becomes 44.
        bleManager.LocateRobot(duration.toUByte())
        // The result is true after a fixed 3 s, whatever duration was requested. No ack from the
        // device is consulted.
        Handler(Looper.getMainLooper()).postDelayed({
            Logger.info("locate complete")
            locateConnectionTarget = false
            onCompletion(true)
        }, 3000.toLong())
    }

    fun setControllerButtonCommand(buttonID: vexButtonValues, command: String, whenPressed: Boolean=true, onCompletion: (Boolean) -> Unit) {
        if (updateConnectionTarget) {
            Logger.warn("already updating a target...")
            onCompletion(false)
            return
        }

        if (updateBootloaderConnectionTarget) {
            Logger.warn("already set to update bootloader...")
            onCompletion(false)
            return
        }

        if (renameConnectionTarget) {
            Logger.warn("already renaming a target...")
            onCompletion(false)
            return
        }

        if (locateConnectionTarget) {
            Logger.warn("already locating a target...")
            onCompletion(false)
            return
        }

        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Logger.debug("not connected to a device...")
            onCompletion(false)
            return
        }

        if (updateTimeoutConnectionTarget) {
            Logger.warn("already setting timeout on device...")
            onCompletion(false)
            return
        }

        if (updateVolumeConnectionTarget) {
            Logger.warn("already setting volume on device...")
            onCompletion(false)
            return
        }

        // savingControllerSettings is checked here, so button changes wait until a pending save
        // has been acknowledged.
        if (savingControllerSettings) {
            Logger.warn("already saving controller config...")
            onCompletion(false)
            return
        }

        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Logger.warn("not connected to a device...")
            onCompletion(false)
            return
        }
        setControllerButtonsOnTarget = true

        // scriptLineToCommand returns 0 for text it cannot convert, and this method treats 0 as
        // invalid without sending anything.
        val hexCommand = VEXProgrammerUtils.scriptLineToCommand(command)
        if (hexCommand != 0u) {
            Logger.debug("String command: ${command} Hex Command: ${hexCommand}")
            bleManager.SetControlButtonCommand(buttonID, whenPressed, hexCommand)
            // The ack must be a success for command 0xa0. commandId arrives as a signed Byte, so
            // it is compared after toUByte, where -96 maps back to 0xa0.
            onAckReceived = { ackStatus, commandId ->
                setControllerButtonsOnTarget = false
                if (ackStatus == vexAckValue.success && commandId.toUByte() == 0xa0.toUByte()) {
                    Logger.debug("Set button")
                    onCompletion(true)
                } else {
                    Logger.debug("Failed to set button")
                    onCompletion(false)
                }
                onAckReceived = null
            }
        } else {
            Logger.warn("Invalid command: $command")
            setControllerButtonsOnTarget = false
            onCompletion(false)
        }
    }

    /**
     * Drive and turn sensitivity default to 50 and 25 when the caller omits them.
     */
    fun setControllerStickType(newType: vexDriveStickType, driveSensi: UByte=50.toUByte(), turnSensi: UByte=25.toUByte(), onCompletion: (Boolean) -> Unit) {
        if (updateConnectionTarget) {
            Logger.warn("already updating a target...")
            onCompletion(false)
            return
        }

        if (updateBootloaderConnectionTarget) {
            Logger.warn("already set to update bootloader...")
            onCompletion(false)
            return
        }

        if (renameConnectionTarget) {
            Logger.warn("already renaming a target...")
            onCompletion(false)
            return
        }

        if (locateConnectionTarget) {
            Logger.warn("already locating a target...")
            onCompletion(false)
            return
        }

        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Logger.debug("not connected to a device...")
            onCompletion(false)
            return
        }

        if (updateTimeoutConnectionTarget) {
            Logger.warn("already setting timeout on device...")
            onCompletion(false)
            return
        }

        if (updateVolumeConnectionTarget) {
            Logger.warn("already setting volume on device...")
            onCompletion(false)
            return
        }

        if (savingControllerSettings) {
            Logger.warn("already saving controller config...")
            onCompletion(false)
            return
        }

        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Logger.warn("not connected to a device...")
            onCompletion(false)
            return
        }
        setControllerSticksOnTarget = true

        bleManager.SetControlDriveStickType(newType, driveSensi, turnSensi)
        // Expects a success ack for command 0xa3. The flag is cleared on either outcome before the
        // caller is notified.
        onAckReceived = { ackStatus, commandId ->
            if (ackStatus == vexAckValue.success && commandId.toUByte() == 0xa3.toUByte()) {
                setControllerSticksOnTarget = false
                Logger.debug("Set Joystick mode")
                onCompletion(true)
            } else {
                setControllerSticksOnTarget = false
                Logger.warn("Failed to set joystick mode")
                onCompletion(false)
            }
            onAckReceived = null
        }
    }

    fun saveControllerSettings(onCompletion: (Boolean) -> Unit) {
        if (updateConnectionTarget) {
            Logger.warn("already updating a target...")
            onCompletion(false)
            return
        }

        if (updateBootloaderConnectionTarget) {
            Logger.warn("already set to update bootloader...")
            onCompletion(false)
            return
        }

        if (renameConnectionTarget) {
            Logger.warn("already renaming a target...")
            onCompletion(false)
            return
        }

        if (locateConnectionTarget) {
            Logger.warn("already locating a target...")
            onCompletion(false)
            return
        }

        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Logger.debug("not connected to a device...")
            onCompletion(false)
            return
        }

        if (updateTimeoutConnectionTarget) {
            Logger.warn("already setting timeout on device...")
            onCompletion(false)
            return
        }

        if (updateVolumeConnectionTarget) {
            Logger.warn("already setting volume on device...")
            onCompletion(false)
            return
        }

        if (savingControllerSettings) {
            Logger.warn("already saving controller config...")
            onCompletion(false)
            return
        }

        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Logger.warn("not connected to a device...")
            onCompletion(false)
            return
        }
        // Set before the save command is sent, so button and stick changes are refused until the
        // ack handler clears it.
        savingControllerSettings = true

        Logger.debug("Saving controller config...")
        bleManager.SaveControlSettings()
        // Expects a success ack for command 0xa2. Any other ack counts as failure and also clears
        // the flag.
        onAckReceived = { ackStatus, commandId ->
            if (ackStatus == vexAckValue.success && commandId.toUByte() == 0xa2.toUByte()) {
                savingControllerSettings = false
                Logger.debug("Saved controller config")
                onCompletion(true)
            } else {
                savingControllerSettings = false
                Logger.warn("Failed to save controller config")
                onCompletion(false)
            }
            onAckReceived = null
        }
    }

    fun setControllerValues(leftX: UByte=127.toUByte(),
                            leftY: UByte=127.toUByte(),
                            rightX: UByte=127.toUByte(),
                            rightY: UByte=127.toUByte(),
                            buttons: Array<Boolean>): Boolean {
        // Only the connection is checked. The busy flags of other operations do not block live
        // control values.
        if (!bleManager.IsConnected()) {
            Logger.warn("Failed to send command, no Brain connected")
            return false
        }

        // Buttons are packed into one byte by index, and the command is sent without waiting for
        // an ack, so the result only reflects the connection check.
        val buttonsBitMap = getButtonBitMap(buttons)
        bleManager.SetControlControlValues(leftX, leftY, rightX, rightY, buttonsBitMap, 0u)
        return true
    }

    @Throws(IOException::class)
    fun getCurrentFirmwareVersion(): String {
        return bleManager.GetVersionFromServer(this.fwVersion).toStringFormat()
    }

    @Throws(IOException::class)
    fun getCurrentFirmwareVersion(product: vexProductTypes): String {
        return bleManager.GetVersionForVEXProduct(product, this.fwVersion).toStringFormat()
    }

    @Throws(IOException::class)
    fun getCurrentBootloaderVersion(): String {
        return bleManager.GetVersionFromServer(vexFirmwareType.Bootloader).toStringFormat()
    }

    /**
     * Only VEX_GO is looked up on the server. Every other product receives the fixed string
     * "0.0.0b0".
     */
    @Throws(IOException::class)
    fun getCurrentBootloaderVersion(product: vexProductTypes): String {
        return if (product == vexProductTypes.VEX_GO) {
            bleManager.GetVersionForVEXProduct(product, vexFirmwareType.Bootloader).toStringFormat()
        } else {
            "0.0.0b0"
        }
    }

    fun getBrainBootloaderVersion(onCompletion: (String) -> Unit) {
        // When not connected, the caller receives an empty string at once and no request is sent.
        if (!bleManager.IsConnected()) {
            Logger.warn("not connected to a device...")
            onCompletion("")
            return
        }
        // The hook runs on the next didUpdateDeviceInfo of any kind and reads bootVersion from the
        // manager's device info at that moment.
        onBootloaderVersionUpdate = {
            val ver = bleManager.GetDeviceInfo().bootVersion.toStringFormat()
            Logger.debug("bootloader version: ${ver}")
            onCompletion(ver)
            onBootloaderVersionUpdate = null
        }
        bleManager.RequestBootloaderVersion()
    }

    fun get123UserSettings(onCompletion: (vex123RobotUserSettings?) -> Unit) {
        if (!bleManager.IsConnected()) {
            Logger.warn("not connected to a device...")
            return
        }
        Logger.debug("get123UserSettings")
        // The timeout below ends only this request, not one started after it has finished.
        val callback = Get123UserSettingsCallback(onCompletion, this)
        on123UserSettings = callback
        bleManager.Get123UserSettings()
        Handler(Looper.getMainLooper()).postDelayed({
            if (on123UserSettings === callback) {
                on123UserSettings = null
                onCompletion(null)
                Logger.info("timeout get123UserSettings complete")
            }
        }, 1000.toLong())
    }

    fun getCoderUserSettings(onCompletion: (CoderUserSettings?) -> Unit) {
        if (!bleManager.IsConnected()) {
            Logger.warn("not connected to a device...")
            return
        }
        Logger.debug("getCoderUserSettings")
        // The timeout below ends only this request, not one started after it has finished.
        val callback = GetCoderUserSettingsCallback(onCompletion, this)
        onCoderUserSettings = callback
        bleManager.GetCoderUserSettings()
        Handler(Looper.getMainLooper()).postDelayed({
            if (onCoderUserSettings === callback) {
                onCoderUserSettings = null
                onCompletion(null)
                Logger.info("timeout getCoderUserSettings complete")
            }
        }, 1000.toLong())
    }

    fun getBrainFirmwareVersion(): String {
        if (!bleManager.IsConnected()) {
            Logger.warn("not connected to a device...")
            return ""
        }
        val ver = bleManager.GetDeviceInfo().appVersion.toStringFormat()
        Logger.debug("firmware version: ${ver}")
        return ver
    }

    fun getBrainInfo(): vexDeviceInfo? {
        if (!bleManager.IsConnected()) {
            Logger.warn("not connected to a device...")
            return null
        }

        return bleManager.GetDeviceInfo()
    }

    fun change123UserSettings(volume: UByte, timeout: UInt, onCompletion: (Boolean) -> Unit) {
        if (updateConnectionTarget) {
            Logger.warn("already set to update device")
            onCompletion(false)
            return
        }

        if (updateBootloaderConnectionTarget) {
            Logger.warn("already set to update bootloader...")
            onCompletion(false)
            return
        }

        if (renameConnectionTarget) {
            Logger.warn("already renaming a target...")
            onCompletion(false)
            return
        }

        if (locateConnectionTarget) {
            Logger.warn("already locating a target...")
            onCompletion(false)
            return
        }

        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Logger.warn("not connected to a device...")
            onCompletion(false)
            return
        }

        if (updateTimeoutConnectionTarget) {
            Logger.warn("already setting timeout on device...")
            onCompletion(false)
            return
        }

        // The volume flag stays set until Change123UserSettingsCallback or the fallback below
        // clears it.
        updateVolumeConnectionTarget = true
        Logger.info("changing volume and timeout")
        // The timeout below ends only this request, not one started after it has finished.
        val callback = Change123UserSettingsCallback(timeout, volume, this, onCompletion)
        on123UserSettings = callback
        bleManager.Set123RobotUserSettings(timeout, volume, true)
        Handler(Looper.getMainLooper()).postDelayed({
            bleManager.Get123UserSettings()
            Handler(Looper.getMainLooper()).postDelayed({
                if (on123UserSettings === callback) {
                    on123UserSettings = null
                    updateVolumeConnectionTarget = false
                    onCompletion(false)
                    Logger.info("set user settings timeout elapsed")
                }
            }, 3000.toLong())
        }, 1000.toLong())
    }

    fun changeCoderTimeout(timeout: UInt, onCompletion: (Boolean) -> Unit) {
        if (updateConnectionTarget) {
            Logger.warn("already set to update device")
            onCompletion(false)
            return
        }

        if (updateBootloaderConnectionTarget) {
            Logger.warn("already set to update bootloader...")
            onCompletion(false)
            return
        }

        if (renameConnectionTarget) {
            Logger.warn("already renaming a target...")
            onCompletion(false)
            return
        }

        if (locateConnectionTarget) {
            Logger.warn("already locating a target...")
            onCompletion(false)
            return
        }

        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Logger.warn("not connected to a device...")
            onCompletion(false)
            return
        }

        if (updateVolumeConnectionTarget) {
            Logger.warn("already setting volume on device...")
            onCompletion(false)
            return
        }

        // The timeout flag stays set until CoderTimeoutCallback or the fallback below clears it.
        updateTimeoutConnectionTarget = true
        Logger.info("change coder timeout")
        // The timeout below ends only this request, not one started after it has finished.
        val callback = CoderTimeoutCallback(timeout, this, onCompletion)
        onCoderUserSettings = callback
        bleManager.SetCoderUserSettings(vexCoderCommandState.Nothing, false, timeout, true)
        Handler(Looper.getMainLooper()).postDelayed({
            bleManager.GetCoderUserSettings()
            Handler(Looper.getMainLooper()).postDelayed({
                if (onCoderUserSettings === callback) {
                    onCoderUserSettings = null
                    updateTimeoutConnectionTarget = false
                    onCompletion(false)
                    Logger.info("set coder timeout elapsed")
                }
            }, 3000.toLong())
        }, 1000.toLong())
    }

    fun stopScriptEngine() {
        // Sent without a connection check or an ack handler.
        bleManager.SendProgramStateCommand(vexProgramState.Stop)
    }

    fun sendCommand(goCommand: String, waitForAck: Boolean = false, onCompletion: (Boolean) -> Unit) {
        if (!bleManager.IsConnected()) {
            Logger.warn("Failed to send command, no Brain connected")

            onCompletion(false)
            return
        }

        val command = VEXProgrammerUtils.scriptLineToCommand(goCommand)
        if (command != 0u) {
            Logger.debug("String command: (${goCommand}) Hex Command: (${command.toString(16)})")
            // The handler is installed before the command is sent, so an ack that arrives
            // immediately still finds it.
            onAckReceived = SendCommandCallback(onCompletion, this)
            bleManager.SendExecuteSingleCommand(command)
        } else {
            Logger.debug("Invalid command: (${goCommand})")
            onCompletion(false)
        }
    }

    fun sendMultipleCommands(commandStrings: Array<String>): Boolean {
        if (!bleManager.IsConnected()) {
            Logger.warn("Failed to send commands, no Brain connected")
            return false
        }
        val commands = arrayListOf<UInt>()
        // Conversion is all-or-nothing. For example, ["a", "bad"] returns false at "bad" and
        // nothing is sent, even though "a" converted.
        commandStrings.forEach {
            val command = VEXProgrammerUtils.scriptLineToCommand(it)
            if (command != 0u) {
                Logger.debug("multi - String command: (${it}) Hex Command: (${command.toString(16).uppercase()})")
                commands.add(command)
            } else {
                Logger.debug("multi - Invalid command: (${it})")
                return false
            }
        }


        // An empty input array reaches this check and returns false without sending.
        if (commands.size == 0) {
            Logger.info("0 commands to send")
            return false
        }

        bleManager.SendExecuteMultiCommand(commands.toUIntArray())
        return true
    }

    fun sendPresetConfig(configPreset: UByte, onCompletion: (Boolean) -> Unit) {
        if (!bleManager.IsConnected()) {
            Logger.warn("Failed to send config, no Brain connected")
            onCompletion(false)
            return
        }

        val config = vexRobotConfigPreset(configPreset)
        // The ack handler is installed before the preset is sent.
        onAckReceived = SendPresetConfigCallback(onCompletion, this)
        bleManager.SetRobotConfigPreset(config)
    }

    fun sendRobotConfig(portNum: UByte, deviceType: UByte, motorFlag: UByte, limitPct: UByte, limitMax: UShort, onCompletion: (Boolean) -> Unit) {
        if (!bleManager.IsConnected()) {
            Logger.warn("Failed to send config, no Brain connected")
            onCompletion(false)
            return
        }

        // The port is matched by rawValue. An unknown number returns false before any ack handler
        // is installed or any command is sent.
        val port = vexPortNumber.values().find { it.rawValue == portNum }

        val type = vexPortDeviceID(deviceType)

        if (port == null) {
            Logger.debug("Invalid device config")
            onCompletion(false)
            return
        }

        onAckReceived = SendRobotConfigCallback(onCompletion, this)
        bleManager.SetPortConfig(port, type, motorFlag, limitPct, limitMax)
    }

    fun clearPortEvents(port: UByte, onCompletion: (Boolean) -> Unit) {
        if (!bleManager.IsConnected()) {
            Logger.warn("Failed to clear port events, no Brain connected")
            onCompletion(false)
            return
        }

        // The parameter is shadowed by the looked-up enum. Only ports that match a vexPortNumber
        // rawValue are cleared, and the raw value is passed back to the manager.
        val port = vexPortNumber.values().find { it.rawValue == port }

        if (port == null) {
            Logger.debug("Invalid device config")
            onCompletion(false)
            return
        }

        onAckReceived = ClearPortEventsCallback(onCompletion, this)
        bleManager.ClearPortEvents(port.rawValue)
    }

    fun sendSensorMode(newModeStr: UByte): Boolean {
        // Any exception from building the mode or sending it turns into a false return. Only a
        // fixed message is logged, not the exception.
        try {
            bleManager.SetSensorMode(vexDeviceSensorMode(newModeStr))
            return true
        } catch (err: Exception) {
            Logger.error("Sensor mode could not be sent")
            return false
        }
    }

    /**********************************************************************************************
    ** PRIVATE FUNCTIONS
    **********************************************************************************************/

    private fun startPruningTimer() {
        // Any existing timer is cancelled first, so only one pruning timer runs. The first prune
        // runs 5 s after start, then every 5 s on the Timer's thread.
        stopPruningTimer()
        pruningTimer = Timer().schedule(delay = 5000L, period = 5000L) {
            pruneOldDevices()
        }
    }

    private fun stopPruningTimer() {
        if (pruningTimer != null) {
            pruningTimer?.cancel()
            pruningTimer = null
        }
    }

    /**
     * Pruning is skipped while firmware is being written. The list is rebuilt from devices the
     * manager has seen in the last 15 s, and the connection target is always kept. Every device
     * dropped is reported through onDeviceLost. Synchronized with discovery, which reports on the
     * manager's threads while this runs on the timer's.
     */
    @Synchronized
    private fun pruneOldDevices() {
        if (updatingFirmware) return
        // Recency is judged by the manager over a 15 s window. An entry in discoveredDevices that
        // the manager has not seen in that window is dropped unless it is the connection target.
        val recentDevices = bleManager.GetDevicesRecent(15.0).map { it.DeviceIDValue() }
        val newDevices = arrayListOf<vexDevice>()
        val removedDevices = arrayListOf<vexDevice>()
        val foundDevices = arrayListOf<vexDevice>()

        // Drop duplicates, keeping the first entry for each ID
        foundDevices.addAll(discoveredDevices.distinctBy {
            // Duplicates removed here are not counted as removed. For example, with [A, B, A']
            // where only A is recent and B is the target, the result is [A, B] and no onDeviceLost
            // call is made.
            it.DeviceIDValue()
        })

        foundDevices.forEach {
            if (recentDevices.contains(it.DeviceIDValue())) {
                newDevices.add(it)
            } else {
                if (connectionTarget == null) {
                    removedDevices.add(it)
                } else if (connectionTarget != it.DeviceIDValue()) {
                    removedDevices.add(it)
                } else {
                    newDevices.add(it)
                }
            }
        }
        // The list is replaced before notifying the page, so a device reported lost is no longer
        // in discoveredDevices when the page reacts.
        discoveredDevices = newDevices
        removedDevices.forEach {
            bleInterface.onDeviceLost(it.DeviceIDValue().toInt())
        }
    }

    /**
     * Code 2 tells the page the transfer was cut off by a disconnect. didCompleteFWUpdateWith uses
     * 0 for success and 1 for other results. Firmware takes precedence when both flags are set.
     */
    private fun disconnectDuringLowLevelUpdate() {
        if (updateConnectionTarget) {
            Logger.debug("firmware update failed due to disconnect during update")

            bleInterface.onDeviceFWUpdateComplete(2)
            disconnectDuringFirmwareUpdate()
        } else if (updateBootloaderConnectionTarget) {
            Logger.debug("bootloader update failed due to disconnect during update")

            bleInterface.onDeviceBLUpdateComplete(2)

            disconnectDuringBootloaderUpdate()
        }
    }

    private fun startBootloaderUpdate(): Boolean {
        Logger.info("startBootloaderUpdate")
        // Each refusal reports false through onStartBootloaderUpdate but leaves the update flags
        // set. Clearing them is left to cleanup or the mode-change timeout.
        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Logger.debug("Unable to update, no brain connected")
            onStartBootloaderUpdate?.invoke(false)
            return false
        }

        if (updatingBootloader) {
            Logger.debug("already updating bootloader")
            onStartBootloaderUpdate?.invoke(false)

            return false
        }

        updatingBootloader = true
        Logger.debug("scheduled bootloader update")
        // The transfer starts 1 s later on a Timer thread. The caller is told true before the
        // manager's update call is made.
        Timer().schedule(1000.toLong()) {
            Logger.info("starting bootloader update")
            runningLowLevelUpdate = true

            onStartBootloaderUpdate?.invoke(true)

            bleManager.UpdateDeviceFirmware(vexFirmwareType.Bootloader)
        }
        return true
    }

    /**
     * Called once the manager reports a result. Clearing the timeout closure stops it from
     * reporting a mode-change failure for an update that already finished.
     */
    private fun completeBootloaderUpdate() {
        runningLowLevelUpdate = false
        updatingBootloader = false
        updateBootloaderConnectionTarget = false

        clearModeChangeTimeoutClosure()
        onStartBootloaderUpdate = null
    }

    private fun cleanupBootloaderUpdate() {
        runningLowLevelUpdate = false
        updatingBootloader = false
        updateBootloaderConnectionTarget = false

        clearModeChangeTimeoutClosure()
        onStartBootloaderUpdate = null
    }

    /**
     * Only the transfer guard is cleared. updateBootloaderConnectionTarget stays set, so the next
     * Connected state in application mode calls startBootloaderUpdate again and passes its guard.
     */
    private fun disconnectDuringBootloaderUpdate() {
        updatingBootloader = false
    }

    /**
     * The caller is told false first, then all bootloader update state is cleared.
     */
    private fun failedToChangeModeForBootloaderUpdate() {
        onStartBootloaderUpdate?.invoke(false)

        cleanupBootloaderUpdate()
    }

    private fun startFirmwareUpdate(): Boolean {
        Logger.info("startFirmwareUpdate")
        if (bleManager.ConnectionState != vexConnectionState.Connected) {
            Logger.debug("Unable to update, no brain connected")
            onStartFirmwareUpdate?.invoke(false)

            return false
        }

        if (updatingFirmware) {
            Logger.debug("already updating FW")
            onStartFirmwareUpdate?.invoke(false)

            return false
        }

        updatingFirmware = true
        Logger.debug("scheduled FW update")
        // The transfer starts 1 s later on a Timer thread. Here the manager's update call is made
        // before the caller is told true, the reverse of the bootloader order.
        Timer().schedule(1000.toLong()) {
            Logger.info("starting FW update")
            runningLowLevelUpdate = true
            bleManager.UpdateDeviceFirmware(fwVersion)

            onStartFirmwareUpdate?.invoke(true)
        }

        return true
    }

    /**
     * Called once the manager reports a firmware result. It clears the flags and the pending
     * timeout closure.
     */
    private fun completeFirmwareUpdate() {
        runningLowLevelUpdate = false
        updatingFirmware = false
        updateConnectionTarget = false

        clearModeChangeTimeoutClosure()
        onStartFirmwareUpdate = null
    }

    private fun cleanupFirmwareUpdate() {
        runningLowLevelUpdate = false
        updatingFirmware = false
        updateConnectionTarget = false

        clearModeChangeTimeoutClosure()
        onStartFirmwareUpdate = null
    }

    /**
     * Leaves updateConnectionTarget set, so a reconnect in Update mode lets didUpdateState start
     * the firmware transfer again.
     */
    private fun disconnectDuringFirmwareUpdate() {
        updatingFirmware = false
    }

    /**
     * The caller is told false, then firmware update state is cleared.
     */
    private fun failedToChangeModeForFirmwareUpdate() {
        onStartFirmwareUpdate?.invoke(false)

        cleanupFirmwareUpdate()
    }

    private fun scheduleDelayedConnectionTo(device: vexDevice, delay: Double = 0.0) {
        // A pending delayed connection blocks every request, including immediate ones. A delay of
        // 0.0 connects on the caller's thread, and any other value schedules DelayedConnectionTask
        // after delay × 1000 ms, for example 1.5 gives 1500 ms.
        if (setToConnectToDevice == null) {
            if (delay == 0.0) {
                Logger.debug(String.format("connecting to target %d", device.DeviceIDValue().toLong()))
                bleManager.Connect(device)
                connectionTimer = null
                setToConnectToDevice = null
            } else {
                setToConnectToDevice = device.DeviceIDValue()
                Logger.debug(String.format("schedule connection to %d in %f seconds", device.DeviceIDValue().toLong(), delay))
                connectionTimer = DelayedConnectionTask(device, this).also { Timer().schedule(it, (delay * 1000).toLong()) }
            }
        } else {
            Logger.debug("already set to connect")
        }
    }

    private fun cancelDelayedConnection() {
        // Cancelling also clears setToConnectToDevice, which unblocks scheduleDelayedConnectionTo.
        connectionTimer?.cancel()
        connectionTimer = null
        setToConnectToDevice = null
    }

    private fun checkForCompletedRename() {
        Logger.debug("checking if rename is complete")
        // Success is read from the manager's device info, so the result depends on the device
        // reporting its new name.
        if (bleManager.GetDeviceInfo().name == newRobotName) {
            Logger.info("rename is complete. calling completion callback")
            this.onRenameCompletion?.invoke(true)
            this.onRenameCompletion = null
        } else if (bleManager.ConnectionState == vexConnectionState.Connected && !renameTimeout) {
            // schedule new check
            Handler(Looper.getMainLooper()).postDelayed({
                checkForCompletedRename()
            }, 250.toLong())

            Handler(Looper.getMainLooper()).postDelayed({
                renameTimeout = true
            }, 3000.toLong())
        } else {
            // Reached when the connection is gone or the timeout has fired. The stored completion
            // receives false and is cleared.
            this.onRenameCompletion?.invoke(false)
            this.onRenameCompletion = null
        }
    }

    private fun setModeChangeTimeoutClosure(desiredClosure: (() -> Unit)) {
        // called from start updates or mode change start (NOT UPDATE COMPLETE METHODS)
        stopModeChangeTimeout()
        this.onModeChangeTimeoutClosure?.invoke()
        this.onModeChangeTimeoutClosure = desiredClosure
    }

    /**
     * Used by the complete and cleanup paths, so neither the timer nor a stale closure can report
     * after the update ends.
     */
    private fun clearModeChangeTimeoutClosure() {
        stopModeChangeTimeout()
        this.onModeChangeTimeoutClosure = null
    }

    private fun startModeChangeTimeout() {
        // Started only after the reboot command is sent. A timer already running is kept, so the
        // 15 s count is not restarted.
        if (modeChangeTimeoutTimer == null) {
            Logger.debug("schedule mode change timeout for 15 seconds")
            // When this fires on the Timer thread, it runs the closure and clears both the closure
            // and the timer reference.
            modeChangeTimeoutTimer = Timer().schedule(15000.toLong()) {
                Logger.debug("mode change timeout elapsed")
                onModeChangeTimeoutClosure?.invoke()
                onModeChangeTimeoutClosure = null
                modeChangeTimeoutTimer = null
            }
        } else {
            Logger.debug("mode change timeout is already set...")
        }
    }

    private fun stopModeChangeTimeout() {
        modeChangeTimeoutTimer?.cancel()
        modeChangeTimeoutTimer = null
    }

    private fun cancelModeChangeTimeout() {
        modeChangeTimeoutTimer?.cancel()
        modeChangeTimeoutTimer = null
        onModeChangeTimeoutClosure = null
    }

    /**
     * The delay is in milliseconds, with 1000 by default. The reboot command and the start of the
     * mode-change timeout both run on the Timer thread.
     */
    private fun scheduleEnterAppMode(delay: Long = 1000) {
        if (enterAppTimer == null) {
            Logger.debug("schedule enter app mode in ${delay} milliseconds")
            enteringApplicationMode = true

            enterAppTimer = Timer().schedule(delay) {
                Logger.debug("entering app mode")
                bleManager.PowerOffDevice(vexPowerState.Reboot)
                startModeChangeTimeout()

                enterAppTimer = null
            }
        } else {
            Logger.debug("already set to enter app")
        }
    }

    /**
     * Called on every Connected state. It stops the mode-change timer but keeps the closure, so a
     * later setModeChangeTimeoutClosure can still run it.
     */
    private fun completeEnterApplicationMode() {
        stopModeChangeTimeout()

        enterAppTimer?.cancel()
        enterAppTimer = null

        enteringApplicationMode = false
    }

    /**
     * Same pattern as scheduleEnterAppMode, but the device is powered off with
     * vexPowerState.Bootload.
     */
    private fun scheduleEnterBootloadMode(delay: Long = 1000) {
        if (enterBootloadTimer == null) {
            Logger.debug("schedule enter bootload in ${delay} milliseconds")
            enteringBootloadMode = true
            enterBootloadTimer = Timer().schedule(delay) {
                Logger.debug("entering booload mode")
                bleManager.PowerOffDevice(vexPowerState.Bootload)
                startModeChangeTimeout()

                enterBootloadTimer = null
            }
        } else {
            Logger.debug("already set to enter bootload")
        }
    }

    /**
     * Also called from scan start and stop and from disconnectFromDevice to drop a pending
     * bootload reboot.
     */
    private fun completeEnterBootloadMode() {
        stopModeChangeTimeout()

        enterBootloadTimer?.cancel()
        enterBootloadTimer = null

        enteringBootloadMode = false
    }

    /**
     * The delay is in seconds. Scanning stops after delay and restarts through ScanningRestartTask
     * after a further half delay, for example 0.1 gives 100 ms then 50 ms.
     */
    private fun scheduleScanningRestart(delay: Double = 1.0) {
        if (scanRestartTimer == null) {
            Logger.debug(String.format("schedule scanning restart in %f seconds", delay))
            scanRestartTimer = Timer().schedule((delay * 1000).toLong()) {
                Logger.debug("restart scanning - stop")
                bleManager.Stop()
                // The list is replaced without onDeviceLost calls, so the page keeps its entries
                // until they are rediscovered.
                discoveredDevices = arrayListOf()
                scanRestartTimer = ScanningRestartTask(this@Go123Interface).also { Timer().schedule(it, (delay * 500).toLong()) }

            }
        } else {
            Logger.debug("already set to restart scanning")
        }
    }

    private fun cancelScanningRestart() {
        scanRestartTimer?.cancel()
        scanRestartTimer = null
    }

    /**
     * Built from the version fields carried by the discovered device, not from a query to the
     * connected device.
     */
    private fun getDeviceVersion(device: vexDevice): String {
        return VEXFirmwareVersion(
            device.versionMajor,
            device.versionMinor,
            device.versionBuild,
            device.versionBeta,
        ).toStringFormat()
    }

    private fun sendDeviceDiscovered(device: vexDevice) {
        // The UInt ID is passed as a signed Int with the same bits, so 0x80000000u reaches the
        // page as -2147483648.
        bleInterface.onDeviceDiscovered(
            device.name.toString(),
            device.DeviceIDValue().toInt(),
            device.productType.rawValue,
            device.deviceMode.rawValue,
            getDeviceVersion(device),
            device.lastRSSI,
            device.batteryPercent,
        )
    }


    private fun sendDeviceConnected(device: vexDevice) {
        // The final argument is true when the device is connected in Update mode.
        bleInterface.onDeviceConnected(
            device.name.toString(),
            device.DeviceIDValue().toInt(),
            getDeviceVersion(device),
            device.deviceMode == vexDeviceMode.Update,
        )
    }

    private fun sendDeviceDisconnectedRaw() {
        bleInterface.onDeviceDisconnected()
    }

    private fun sendDeviceDisconnected() {
        // While an update flag is set, the page hears of a disconnect only during a running
        // transfer. Disconnects caused by the mode-change reboots are not reported.
        if (updateConnectionTarget || updateBootloaderConnectionTarget) {
            if (runningLowLevelUpdate) {
                disconnectDuringLowLevelUpdate()
                sendDeviceDisconnectedRaw()
            }
        } else {
            sendDeviceDisconnectedRaw()
        }

    }

    private fun newDeviceChecks(device: vexDevice) {
        // The manager state is checked so that a device seen again while a connect is in progress
        // does not start a second one.
        val deviceID = device.DeviceIDValue()
        val foundOldDevice = checkForOldID(device)
        if (connectionTarget != null) {
            if ((connectionTarget == deviceID || foundOldDevice) && bleManager.ConnectionState != vexConnectionState.Connecting) {
                Logger.info("found connection target!")
                scheduleDelayedConnectionTo(device, 0.0)
            }
        }
    }

    private fun checkForOldID(device: vexDevice): Boolean {
        val deviceID = device.DeviceIDValue()
        // A different ID can still match the target, but only for devices that pass
        // checkOldBootloader, and then only when CheckAlternateID confirms the pairing.
        if (connectionTarget != null && (connectionTarget != deviceID)) {
            if (checkOldBootloader(device)) {
                return bleManager.CheckAlternateID(
                    device.DeviceIDValue(),
                    connectionTarget!!
                )
            }
        } else if (connectionTarget == deviceID){
            return true
        }

        return false
    }

    private fun checkOldBootloader(device: vexDevice): Boolean {
        // True for major ≤ 1, minor 0, in Update mode. For example, 1.0 and 0.0 in Update mode
        // pass, while 1.1 does not.
        return device.versionMajor.toUInt() <= 1u &&
                device.versionMinor.toUInt() < 1u &&
                device.deviceMode == vexDeviceMode.Update
    }

    /**********************************************************************************************
     * Start Go Specific Code
     **********************************************************************************************/

    fun getButtonBitMap(bitArr: Array<Boolean>): UByte {
        // Element i sets bit i. For example, [true, false, true] gives 0b101 = 5. toUByte keeps
        // only bits 0 to 7, so a ninth entry is lost.
        var bitmap = 0
        bitArr.forEachIndexed({index: Int, element: Boolean ->
            bitmap = bitmap or ((if (element) 1 else 0) shl index)
        })
        Logger.debug("BUTTON BITMAP: ${bitmap}")
        return bitmap.toUByte()
    }
    /**********************************************************************************************
     * End Go Specific Code
     **********************************************************************************************/

    /**********************************************************************************************
     * UPDATE EVENT METHODS
     **********************************************************************************************/
    @Synchronized
    override fun didDiscoverDevice(deviceMgr: VEXBLEDeviceManager, device: vexDevice) {
        // Synchronized with pruneOldDevices because both replace or modify discoveredDevices from
        // different threads. Discoveries of other product types, and all discoveries while
        // connected, are ignored.
        Logger.debug("didDiscoverDevice")
        if (device.productType == productType) {
            val name = device.name
            val serial = device.DeviceIDValue()
            val version = getDeviceVersion(device)
            if (bleManager.ConnectionState != vexConnectionState.Connected) {
                val index = discoveredDevices.indexOfFirst {
                    it.DeviceIDValue() == device.DeviceIDValue()
                }
                if (index >= 0) {
                    val oldDevice = discoveredDevices[index]
                    // check mode
                    // if different mode or the new one was seen more than 3 seconds
                    // update existing
                    sendDeviceDiscovered(device)
                    val deviceID = oldDevice.DeviceIDValue()
                    if (connectionTarget != null) {
                        if (deviceID == connectionTarget) {
                            // An existing entry for the target triggers a new connection check
                            // only if its mode changed, or if it was rediscovered at least 3 s
                            // after the stored entry. Plain re-advertisements are ignored.
                            if (oldDevice.deviceMode != device.deviceMode) {
                                Logger.debug("update existing Brain due to mode: ${name} - ${serial} - ${version}")
                                newDeviceChecks(device)
                            } else if (oldDevice.discoverTime + 3000 <= device.discoverTime) {
                                Logger.debug("update existing Brain due to rediscover: ${name} - ${serial} - ${version}")
                                newDeviceChecks(device)
                            }
                        }
                    }

                    // The entry is replaced by the newest sighting, so the 3000 gap test compares
                    // consecutive discoveries. Sightings at 0, 1000 and 2000 trigger nothing,
                    // while a next one at 5000 does.
                    discoveredDevices[index] = device
                } else {
                    Logger.debug("found new Brain: ${name} - ${serial} - ${version}")
                    sendDeviceDiscovered(device)
                    discoveredDevices.add(device)

                    // A device seen for the first time is checked against the connection target at
                    // once.
                    newDeviceChecks(device)
                }
            }
        }
    }

    override fun didUpdateState(deviceMgr: VEXBLEDeviceManager, state: vexConnectionState) {
        Logger.debug("connection state update: ${state.name}")
        if (state == vexConnectionState.Connected) {
            // A device other than the target is only logged, and the same connect handling
            // follows.
            val device = bleManager.ConnectedDevice
            if ((connectionTarget == null) || (device.DeviceIDValue() != connectionTarget)) {
                Logger.debug("connected unexpected device: ${device.DeviceIDValue()}")
            }

            // Status streams are enabled or disabled on every connect, so a device in Update mode
            // never has them enabled.
            val subscribe = useSubscriptions && (device.deviceMode != vexDeviceMode.Update)
            bleManager.EnableProgramSensorStatus(subscribe)
            bleManager.EnableProgramPortCmdStatus(subscribe)

            sendDeviceConnected(device)
            // Any reconnect ends pending mode-change timers before deciding the next update step
            // below.
            completeEnterBootloadMode()
            completeEnterApplicationMode()
            if (updateConnectionTarget) {
                // Firmware needs Update mode. Otherwise the device is sent to bootload again, and
                // the third failed attempt reports failure.
                if (device.deviceMode == vexDeviceMode.Update) {
                    startFirmwareUpdate()
                } else {
                    enterBootloadModeRetryCount += 1
                    if (enterBootloadModeRetryCount > 2) {
                        failedToChangeModeForFirmwareUpdate()
                    } else {
                        scheduleEnterBootloadMode()
                    }
                }
            } else if (updateBootloaderConnectionTarget) {
                // The bootloader is written from application mode. A device still in Update mode
                // is rebooted again, and the third such connect fails the update.
                if (device.deviceMode == vexDeviceMode.Update) {
                    enterNormalModeRetryCount += 1
                    if (enterNormalModeRetryCount > 2) {
                        failedToChangeModeForBootloaderUpdate()
                    } else {
                        scheduleEnterAppMode()
                    }
                } else {
                    startBootloaderUpdate()
                }
            }
        } else if (lastState == vexConnectionState.Connected && state != vexConnectionState.Connected) {
            sendDeviceDisconnected()
            if (updateConnectionTarget) {
                disconnectDuringFirmwareUpdate()
            }
        }

        // An Off state with a target set restarts scanning after 100 ms and clears both transfer
        // guards.
        if (state == vexConnectionState.Off) {
            if (connectionTarget != null) {
                if (lastState == vexConnectionState.Connected && state != vexConnectionState.Connected) {
                    sendDeviceDisconnected()
                }
                if (updateConnectionTarget) {
                    disconnectDuringFirmwareUpdate()
                }
                if (updateBootloaderConnectionTarget) {
                    disconnectDuringBootloaderUpdate()
                }

                scheduleScanningRestart(0.1)
            }
        }

        // Updated last so that every comparison above sees the previous state.
        lastState = state
    }

    override fun showUpdateProgress(deviceMgr: VEXBLEDeviceManager, progress: UByte) {
        Logger.debug("update progress: ${progress}")
        // Progress goes to the bootloader or firmware channel according to
        // updateBootloaderConnectionTarget.
        if (lastFirmwareUpdateProgress != progress) {
            if (updateBootloaderConnectionTarget) {
                bleInterface.onDeviceBLUpdateProgress(progress)
            } else {
                bleInterface.onDeviceFWUpdateProgress(progress)
            }

            lastFirmwareUpdateProgress = progress

            // Reaching 100 clears runningLowLevelUpdate, so a disconnect after that is not
            // reported as a failed transfer.
            if (progress == 100.toUByte()) {
                runningLowLevelUpdate = false
            }
        }
    }

    override fun didCompleteFWUpdateWith(deviceMgr: VEXBLEDeviceManager, status: vexFWUpdateStatus) {
        // A success maps to 0 and any other status to 1. With neither flag set, the result is
        // dropped.
        if (updateConnectionTarget) {
            Logger.debug("firmware update result: ${status.name}")
            bleInterface.onDeviceFWUpdateComplete(if (status == vexFWUpdateStatus.Success) 0 else 1)
            completeFirmwareUpdate()
        } else if (updateBootloaderConnectionTarget) {
            Logger.debug("bootloader update result: ${status.name}")
            bleInterface.onDeviceBLUpdateComplete(if (status == vexFWUpdateStatus.Success) 0 else 1)
            completeBootloaderUpdate()
        }
    }

    override fun didUpdateUserSettings(
        deviceMgr: VEXBLEDeviceManager,
        status: vexUserSettingsUpdateStatus
    ) {
        // Results are routed by the connected device's product type, so a settings update for any
        // other type reaches neither callback.
        if (bleManager.GetDeviceInfo().productType == vexProductTypes.VEX_123_Puck) {
            if (on123UserSettings != null) {
                // On success, the manager's current settings are passed on. On any other status
                // the callback receives null, which the callers' fallbacks also use for failure.
                if (status == vexUserSettingsUpdateStatus.SUCCESS) {
                    val settings = bleManager.Current123RobotUserSettings!!
                    on123UserSettings?.invoke(settings)
                } else {
                    on123UserSettings?.invoke(null)
                }
            }
        } else if (bleManager.GetDeviceInfo().productType == vexProductTypes.VEX_Coder) {
            if (onCoderUserSettings != null) {
                if (status == vexUserSettingsUpdateStatus.SUCCESS) {
                    val settings = bleManager.CurrentCoderUserSettings!!
                    onCoderUserSettings?.invoke(settings)
                } else {
                    onCoderUserSettings?.invoke(null)
                }
            }
        }
        
    }

    override fun didUpdateProgramSensor(
        deviceMgr: VEXBLEDeviceManager,
        status: vexProgramSensorStatus
    ) {
        val currentTime = System.currentTimeMillis()
        // Only forward if at least 0.1 seconds have passed since the last update
        if (currentTime - lastSensorUpdateTime >= 100) {
            lastSensorUpdateTime = currentTime
            bleInterface.onSensorUpdate(status)
        }
    }

    override fun didUpdatePortCommand(deviceMgr: VEXBLEDeviceManager, status: vexBotCommandStatus) {
        val currentTime = System.currentTimeMillis()
        // Port updates are throttled to one per 100 ms with their own timestamp, independent of
        // sensor updates.
        if (currentTime - lastPortUpdateTime >= 100) {
            lastPortUpdateTime = currentTime
            bleInterface.onPortsUpdate(status)
        }
    }

    /**
     * Bot status, program status, port details, coder status, gyro, RSSI, sensor, register and
     * robot config events are accepted and ignored.
     */
    override fun didUpdateProgramBotStatus(deviceMgr: VEXBLEDeviceManager, status: vexBotStatus) {
    }

    override fun didUpdateProgramStatus(
        deviceMgr: VEXBLEDeviceManager,
        status: vexProgramStatus
    ) {
    }

    override fun didUpdateDeviceInfo(deviceMgr: VEXBLEDeviceManager, deviceInfo: vexDeviceInfo) {
        // Every device info update runs the bootloader version hook if one is pending.
        Logger.debug("didUpdateDeviceInfo: ${deviceInfo}")
        this.onBootloaderVersionUpdate?.invoke()
    }

    override fun didUpdatePortDetails(
        deviceMgr: VEXBLEDeviceManager,
        data: Array<vexPortDetails>
    ) {
    }

    override fun didUpdateCoderStatus(deviceMgr: VEXBLEDeviceManager, status: vexCoderStatus) {
    }

    override fun didUpdateGyro(deviceMgr: VEXBLEDeviceManager, data: vexGyroDetails) {
    }

    override fun didUpdateRssi(deviceMgr: VEXBLEDeviceManager, rssi: Byte) {
    }

    override fun didUpdateSensor(
        deviceMgr: VEXBLEDeviceManager,
        status: vexSensorStatus
    ) {
    }

    override fun didUpdateSensorReg(
        deviceMgr: VEXBLEDeviceManager,
        regValue: vexSensorRegValue
    ) {
    }

    override fun didReadCoderReg(
        deviceMgr: VEXBLEDeviceManager,
        addr: UByte,
        values: UByteArray
    ) {
    }

    override fun didReceiveAckStatus(deviceMgr: VEXBLEDeviceManager, ackStatus: vexAckValue, commandID: UByte, ackData: UInt) {
        Logger.debug(String.format("ACK received for %X with status %s, data %X", commandID.toByte(), ackStatus.name, ackData.toInt()))
        // commandID is passed as a signed Byte, so 0xa0 arrives as -96. Handlers either convert
        // back with toUByte or compare against 0x40.toByte().
        onAckReceived?.invoke(ackStatus, commandID.toByte())
    }

    override fun didReadRobotConfig(deviceMgr: VEXBLEDeviceManager, config: vexProgramPortConfig) {
    }

    /**
     * Pass-through queries to the manager's Bluetooth support and enable state.
     */
    fun checkBLESupported(): Boolean {
        return bleManager.hasBLESupport()
    }

    fun checkBLEEnabled(): Boolean {
        return bleManager.isBLEEnabled()
    }

    fun requestBLEEnable() {
        bleManager.requestBluetoothEnable()
    }

    /**
     * Returns the manager's nullable result unchanged.
     */
    fun checkLocationPermissions(): Boolean? {
        return bleManager.hasLocationPermissions()
    }
}
