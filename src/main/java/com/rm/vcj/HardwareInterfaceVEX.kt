/*
 * Connects the web app to VEX brains through a VEXBrainManager. Brains are found by scanning,
 * filtered by targetDeviceTypes and kept in a list of unique device IDs that a 5 s timer prunes,
 * and the web app is told about discoveries, losses, connects, disconnects, lock state, download
 * progress and user data through IQBLEInterface. Commands go out through brainManager and their
 * results come back later on the delegate callbacks. So each command stores a one-shot completion
 * field, and the matching callback invokes and clears it. connectionTarget is shared by
 * connecting, pruning, rediscovery and scan restarts, and timers run on java.util.Timer threads
 * while lock and info follow-ups are posted to the main looper.
 */
package com.rm.vcj

import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import com.rm.vcj.utils.Logger
import com.rm.vcj.webapp.ble.IQBLEInterface
import com.ixtenex.vexRobotLink.VEXBrainManager
import com.ixtenex.vexRobotLink.VEXBrainManagerDelegate
import com.ixtenex.vexRobotLink.VEXCommandTypes
import com.ixtenex.vexRobotLink.VEX_DataConnectionState
import com.ixtenex.vexRobotLink.VEX_JSConnectionState
import com.ixtenex.vexRobotLink.cdcDownloadStatus
import com.ixtenex.vexRobotLink.cdcMessageStatus
import com.ixtenex.vexRobotLink.usbConnectionState
import com.ixtenex.vexRobotLink.vexConnectionState
import com.ixtenex.vexRobotLink.vexDevice
import com.ixtenex.vexRobotLink.vexDeviceInfo
import com.ixtenex.vexRobotLink.vexDeviceMode
import com.ixtenex.vexRobotLink.vexFileEntry
import com.ixtenex.vexRobotLink.vexProductTypes
import java.util.Timer
import java.util.TimerTask

/**
 * Subclasses override deviceTypeName and targetDeviceTypes. With the default empty array,
 * didDiscoverDevice ignores every brain. Passing this to the manager makes this instance the
 * receiver of all manager callbacks.
 */
open class HardwareInterfaceVEX(private val activity: AppCompatActivity) : VEXBrainManagerDelegate {
    /**
     * Lazy, so the application's jsI is read only on the first report to the web app. The cast
     * throws ClassCastException if the application is not a VCAApplication.
     */
    private val webappReturnInterface: IQBLEInterface by lazy {
        IQBLEInterface((activity.application as VCAApplication).jsI.mWebView, (activity.application as VCAApplication).jsI.activity)
    }

    open val deviceTypeName: String = "GENERIC"
    open val targetDeviceTypes: Array<vexProductTypes> = arrayOf()

    /**
     * Replaced rather than cleared on every reset. Reads and writes in stopScanning,
     * pruneOldDevices and didDiscoverDevice share the instance monitor.
     */
    private var discoveredDevices = ArrayList<vexDevice>()

    /**
     * Starts true and is set back to true on every disconnect report, so a new connection counts
     * as locked until didReadlock reads otherwise.
     */
    private var deviceLocked = true

    /**
     * Makes the placeholder connect report and the lock read in didUpdateDataConnected run once
     * per admin connection. It is cleared on any non-admin state.
     */
    private var isAlreadyConnected = false

    /**
     * Built with this as delegate at construction; init() swaps in a new instance.
     */
    internal var brainManager = VEXBrainManager(activity, this)

    /**
     * Pending task from scheduleDelayedConnectionTo. It is null once the task has run or been
     * cancelled.
     */
    internal var connectionTimer: TimerTask? = null

    /**
     * Previous vexConnectionState, kept so didUpdateState can detect a change away from Connected.
     */
    private var lastState = vexConnectionState.Off

    /**
     * ID of a brain with a scheduled but not yet run connection. While it is non-null, further
     * scheduling requests are ignored.
     */
    internal var setToConnectToDevice: UInt? = null

    private var pruningTimer: TimerTask? = null

    /**
     * Set by the delayed connect task just before ConnectDevice, so didUpdateState can report the
     * brain once it reaches Connected.
     */
    internal var connectedDevice: vexDevice? = null

    /**
     * ID the user asked to connect to. While set, pruning keeps that brain, rediscovery reconnects
     * to it and an Off state restarts scanning.
     */
    private var connectionTarget: UInt? = null

    /**
     * Holds the stop stage and then the start stage of a scan restart. Non-null means a restart is
     * in progress.
     */
    internal var scanRestartTimer: TimerTask? = null

    private var updateConnectionTarget = false
    private var renameConnectionTarget = false
    private var locateConnectionTarget = false

    /**
     * One-shot wrapper around the downloadFile caller's completion, invoked and cleared by
     * didCompleteDownload.
     */
    private var onDownloadComplete: ((Boolean) -> Unit)? = null

    /**
     * Last status stored by didCompleteDownload. downloadFile's local val of the same name shadows
     * it.
     */
    private var downloadResult = cdcDownloadStatus.downloadAborted

    /**
     * Progress reports are forwarded only when the value changes. Starting at 100 means a first
     * report of 100 is not forwarded.
     */
    private var lastDownloadUpdateProgress: UByte = 100u
    /**
     * Remembered so didCompleteDownload can send a final update with the latest quality.
     */
    private var lastQuality: UByte = 0u
    /**
     * While true, the private requestDeviceInfo returns early, which also stops the device-info
     * retry loop.
     */
    private var isDownloading = false

    private var displayingLockCode = false

    /**
     * Resolved with true or false by didReadlock, and with false when sendLockCode replaces it.
     */
    private var unlockCompletion: ((Boolean) -> Unit)? = null
    private var showLockCompletion: (() -> Unit)? = null

    /**
     * Set by getFileMetadata after its request is sent, then invoked by didReadMetadata. A later
     * call overwrites an earlier pending one without invoking it.
     */
    internal var onFileMetadataRead: ((vexFileEntry?) -> Unit)? = null

    /**
     * Replaces brainManager with a new manager bound to this delegate. It does not reset the
     * lists, flags or timers held here.
     */
    fun init() {
        brainManager = VEXBrainManager(activity, this)
    }

    /**
     * Cancels the pruning, connect and restart timers before the manager starts, so no old task
     * runs against the new scan. The list is cleared without sending lost reports, unlike
     * stopScanning.
     */
    fun startScanning() {
        Logger.debug("startScanning on $deviceTypeName")
        stopPruningTimer()
        cancelDelayedConnection()
        cancelScanningRestart()
        discoveredDevices = ArrayList<vexDevice>()
        brainManager.Start("", true, true)
        startPruningTimer()
    }

    /**
     * Shares the monitor with pruneOldDevices and didDiscoverDevice. Clearing connectionTarget
     * first means the Off state that follows the Stop does not schedule a scan restart. Every
     * listed brain is reported lost before the list is dropped.
     */
    @Synchronized
    fun stopScanning() {
        Logger.debug("stopScanning on $deviceTypeName")
        stopPruningTimer()
        connectionTarget = null
        brainManager.Stop()
        discoveredDevices.forEach { device ->
            sendDeviceLost(device)
        }
        discoveredDevices = ArrayList<vexDevice>()
        stopPruningTimer()
        cancelDelayedConnection()
        cancelScanningRestart()
        updateConnectionTarget = false
        renameConnectionTarget = false
        locateConnectionTarget = false
    }

    /**
     * Searches the manager's own device list rather than discoveredDevices and returns true at the
     * first matching ID, or false if none matches. With a delay of 0.0 the connection still runs
     * asynchronously on a timer thread. If a connection is already pending, that one stays, but
     * connectionTarget still changes to deviceId.
     */
    fun connectToDevice(deviceId: UInt): Boolean {
        connectedDevice = null
        Logger.debug("connectToDevice target: $deviceId")

        brainManager.GetDevices().forEach {
            val id = it.DeviceIDValue()
            if (id == deviceId) {
                Logger.debug("Connecting to: $deviceId")
                scheduleDelayedConnectionTo(it, 0.0)
                connectionTarget = deviceId
                return true
            }
        }

        return false
    }

    /**
     * Clears connectionTarget before disconnecting, so the following Off state neither restarts
     * scanning nor keeps the brain through pruning.
     */
    fun disconnectFromDevice() {
        connectionTarget = null
        connectedDevice = null
        brainManager.DisconnectDevice()
        stopPruningTimer()
        cancelDelayedConnection()
    }

    fun isDeviceLocked(): Boolean {
        return deviceLocked
    }

    /**
     * An unlocked brain completes at once. Otherwise all four lock bytes are 0xFF to show the code
     * and 0x00 to hide it. After the write, a 100 ms delay on the main thread first resolves any
     * earlier pending show request. The new completion is then stored before ReadLockDevice, so
     * the didReadlock that follows finds and clears it.
     */
    fun showLockCode(show: Boolean, onCompletion: () -> Unit) {
        if (!deviceLocked) {
            onCompletion()
            return
        }

        val code = if (show) 0xff.toUByte() else 0x00.toUByte()

        brainManager.SendLockCode(code, code, code, code) {
            Logger.debug("completed lock code write")
            Handler(Looper.getMainLooper()).postDelayed({
                if (showLockCompletion != null) {
                    showLockCompletion?.let { it() }
                }
                showLockCompletion = onCompletion

                Logger.debug("about to ReadLockDevice after show/hide lock code")
                brainManager.ReadLockDevice()
            }, 100)
        }
    }

    /**
     * Each character is parsed as its own decimal number, so "4071" becomes bytes 4, 0, 7, 1. A
     * non-digit throws NumberFormatException, fewer than four characters throw
     * IndexOutOfBoundsException, and characters after the fourth are ignored. An earlier pending
     * unlock is answered false first, so its caller is not left waiting.
     */
    fun sendLockCode(lockCode: String, onCompletion: (Boolean) -> Unit) {
        val codeArr = lockCode.toCharArray().map { it.toString().toByte().toUByte() }
        Logger.debug(codeArr.toString())
        if (unlockCompletion != null) {
            unlockCompletion!!(false)
            unlockCompletion = null
        }

        unlockCompletion = onCompletion

        brainManager.SendLockCode(
            codeArr[0],
            codeArr[1],
            codeArr[2],
            codeArr[3]
        ) {
            // 100 ms after the write, the lock read lets didReadlock resolve unlockCompletion. 100
            // ms later, a device-info request makes didUpdateBotInfo report the brain's real name
            // and version. This calls the manager directly, so the isDownloading check of the
            // private wrapper does not apply.
            Handler(Looper.getMainLooper()).postDelayed({
                Logger.debug("about to ReadLockDevice after sending unlock code")
                brainManager.ReadLockDevice()
                Handler(Looper.getMainLooper()).postDelayed({
                    Logger.debug("about to request device info after sending lock code")
                    brainManager.requestDeviceInfo()
                }, 100)
            }, 100)
        }
    }

    /**
     * The web app's slot is zero-based and the manager's is one-based, so slot 0 plays slot 1.
     * Since the sum is a UInt, slot 255 gives 256, which toUByte wraps to 0.
     */
    fun runProgram(slot: UByte): Boolean {
        if (!isDataConnected()) {
            Logger.debug("Unable to run program as there is no connected device")
            return false
        }

        return brainManager.PlayProgramSlot( (slot + 1u).toUByte() )
    }

    fun runSystemProgram(slot: UByte): Boolean {
        if (!isDataConnected()) {
            Logger.debug("Unable to run system program as there is no connected device")
            return false
        }

        return false
    }

    fun stopProgram(): Boolean {
        if (!isDataConnected()) {
            Logger.debug("Unable to stop program as there is no connected device")
            return false
        }

        return brainManager.StopUserProgram();
    }

    fun downloadFile(binDataStr: String, name: String, ext: String, extType: UByte? = null,
                     loadAddress: UInt? = null, linkFileVID: UByte? = null,
                     linkFileName: String? = null, downloadTarget: UByte? = null,
                     fileVID: UByte? = null, version: UInt? = null,
                     onCompletion: (Boolean) -> Unit) {
        // The name is joined with the extension: name "prog" and ext "bin" give "prog.bin".
        val fileName = "$name.$ext"

        // Returns early for a missing admin connection or empty data. In both cases the completion
        // is called at once with false and onDownloadComplete is left unset.
        if (!isDataConnected()) {
            onCompletion(false)
            return
        }

        // Download the file encoded in base64 to the brain.
        val binData = Base64.decode(binDataStr, Base64.DEFAULT).asUByteArray()

        Logger.debug("filename: $fileName")

        Logger.debug("downloading ${binData.size} bytes")
        if (binData.isEmpty()) {
            onCompletion(false)
            return
        }

        // Here this is only whether the manager accepted the request. The transfer's real outcome
        // arrives later in didCompleteDownload.
        val downloadResult: Boolean
        // A non-null extType selects the full overload, which needs linkFileVID, loadAddress,
        // fileVID, version and downloadTarget to be non-null, or the !! throws
        // NullPointerException. linkFileName alone may be null.
        if (extType != null) {
            Logger.debug("downloading a raw file $extType")
            downloadResult = brainManager.DownloadFile(binData, 0xF0u, fileName, ext, linkFileVID!!,
                linkFileName, loadAddress!!, fileVID!!, version!!, extType, downloadTarget!!)
        } else {
            Logger.debug("downloading a generic file...")
            downloadResult = brainManager.DownloadFile(binData, 0xF0u, fileName, ext)
        }

        if (!downloadResult) {
            Logger.debug("Unable to download file ($fileName)?")
            onCompletion(false)
            return
        }

        Logger.debug("started download ($fileName)?")
        isDownloading = true
        // The wrapper clears isDownloading and itself before calling the caller.
        // didCompleteDownload clears both again after invoking it, so the state is reset either
        // way.
        onDownloadComplete = { success ->
            isDownloading = false
            onDownloadComplete = null
            Logger.debug("in async thing success: $success")
            onCompletion(success)
        }
    }

    /**
     * Same pattern as downloadFile. A missing connection or a rejected request answers null at
     * once; otherwise the answer waits for didReadMetadata, where null stands for a failed read.
     */
    fun getFileMetadata(
        fileName: String, folderVID: UByte, onCompletion: (vexFileEntry?) -> Unit) {
        if (!isDataConnected()) {
            Logger.debug("Unable to read file metadata ($fileName, $folderVID) as there is no connected device")
            onCompletion(null)
            return
        }

        val sent = brainManager.GetFileMetadata(fileName, folderVID)
        if (!sent) {
            Logger.warn("Unable to get file metadata ($fileName, $folderVID)")
            onCompletion(null)
            return
        }

        onFileMetadataRead = { result ->
            if (result != null) {
                Logger.debug("got file metadata")
            } else {
                Logger.debug("failed to read file metadata")
            }

            onCompletion(result)
            onFileMetadataRead = null
        }
    }

    fun enableAprilTagDetection(onCompletion: () -> Unit) {

    }

    fun isProgramRunning(onCompletion: () -> Unit) {

    }

    /**
     * Calls stopPruningTimer first so only one pruning task is held. The first run comes 5000 ms
     * after start and repeats every 5000 ms.
     */
    private fun startPruningTimer() {
        stopPruningTimer()

        val timer = Timer()

        val task: TimerTask = object : TimerTask() {
            override fun run() {
                pruneOldDevices()
            }
        }

        timer.schedule(task, 5000L, 5000L)

        pruningTimer = task
    }

    private fun stopPruningTimer() {
        if (pruningTimer != null) {
            pruningTimer?.cancel()
            pruningTimer = null
        }
    }

    /**
     * Keeps the first entry per device ID. A device missing from the recent list is dropped and
     * reported lost, unless its ID is connectionTarget, which is always kept. Synchronized with
     * discovery, which reports on the manager's threads while this runs on the timer's.
     */
    @Synchronized
    private fun pruneOldDevices() {
        // Passed to GetDevicesRecent as the age window. Only brains that the manager still lists
        // within it survive.
        val prunableTime = 15.0 // How old entries to be pruned
        var validDevices = ArrayList<vexDevice>()
        val validDeviceIDs = ArrayList<UInt>()

        var oldDevices = ArrayList<vexDevice>()
        var devices = brainManager.GetDevicesRecent(prunableTime)
        val recentDeviceIDs = devices.map { it.DeviceIDValue() }
        var uniqueDeviceIDs = ArrayList<UInt>()
        var uniqueDevices = ArrayList<vexDevice>()
        discoveredDevices.forEach { device ->
            if (!uniqueDeviceIDs.contains(device.DeviceIDValue())) {
                uniqueDeviceIDs.add(device.DeviceIDValue())
                uniqueDevices.add(device)
            }
        }
        // Example: discoveredDevices [A, B, A2] where A2 shares A's ID, recent IDs [A] and
        // connectionTarget B. Unique devices are [A, B]: A stays because it is recent, B stays
        // because it is the target, and A2 is dropped silently. With no target, B would be
        // reported lost.
        uniqueDevices.forEach { device ->
            if (!recentDeviceIDs.contains(device.DeviceIDValue())) {
                if (connectionTarget == null) {
                    oldDevices.add(device)
                } else if (connectionTarget!! == device.DeviceIDValue()) {
                    validDevices.add(device)
                } else {
                    oldDevices.add(device)
                }
            } else {
                validDevices.add(device)
            }
        }

        // Brains that are recent but were never added through didDiscoverDevice are not added
        // here. The list is replaced before the lost reports, which are sent while the monitor is
        // still held.
        discoveredDevices = validDevices

        oldDevices.forEach { device -> sendDeviceLost(device) }
    }

    /**
     * The delay is in seconds: 1.0 becomes 1000 ms and 0.0 runs the task at once on the timer
     * thread. connectedDevice is set before ConnectDevice so the Connected state can be reported.
     * Both pending fields are cleared afterwards so a new connection can be scheduled.
     */
    private fun scheduleDelayedConnectionTo(device: vexDevice, delay:Double = 1.0) {
        if (setToConnectToDevice == null) {
            setToConnectToDevice = device.DeviceIDValue()
            Logger.debug(String.format("schedule connection to %d in %f seconds", device.DeviceIDValue().toLong(), delay))

            val timer = Timer()
            val task: TimerTask = object : TimerTask() {
                override fun run() {
                    Logger.info(String.format("connecting to target %d", device.DeviceIDValue().toLong()))
                    connectedDevice = device
                    brainManager.ConnectDevice(device)
                    connectionTimer = null
                    setToConnectToDevice = null
                }
            }

            timer.schedule(task, (delay*1000).toLong())

            connectionTimer = task
        } else {
            Logger.debug("already set to connect")
        }
    }

    /**
     * Clears setToConnectToDevice even when no task is held, so the next schedule request is not
     * blocked.
     */
    private fun cancelDelayedConnection() {
        if (connectionTimer != null) {
            connectionTimer?.cancel()
            connectionTimer = null
        }
        setToConnectToDevice = null
    }

    /**
     * Restarts in two stages. After delay seconds the manager stops and the list is dropped
     * without lost reports, and after half that delay it starts again. Example: didUpdateState
     * passes 0.1, so Stop comes at 100 ms and Start 50 ms later. scanRestartTimer stays non-null
     * through both stages, so repeated Off states do not stack restarts.
     */
    private fun scheduleScanningRestart(delay: Double = 1.0) {
        if (scanRestartTimer == null) {
            Logger.debug(String.format("schedule scanning restart in %f seconds", delay))

            val timer = Timer()
            val task: TimerTask = object : TimerTask() {
                override fun run() {
                    Logger.debug("restart scanning - stop")
                    brainManager.Stop()
                    discoveredDevices = ArrayList()

                    val restartTimer = Timer()
                    val restartTask: TimerTask = object : TimerTask() {
                        override fun run() {
                            Logger.debug("restart scanning - start")
                            brainManager.Start("", true, true)
                            scanRestartTimer = null
                        }
                    }

                    restartTimer.schedule(restartTask, (delay*500).toLong())

                    scanRestartTimer = restartTask
                }
            }

            timer.schedule(task, (delay*1000).toLong())

            scanRestartTimer = task
        } else {
            Logger.debug("already set to restart scanning")
        }
    }

    private fun cancelScanningRestart() {
        if (scanRestartTimer != null) {
            scanRestartTimer?.cancel()
            scanRestartTimer = null
        }
    }

    /**
     * Every command here gates on the admin connection, not the user one.
     */
    private fun isDataConnected(): Boolean {
        return brainManager.isAdminConnected()
    }

    /**
     * Used by the retry in didUpdateBotInfo. Returning while disconnected or downloading ends that
     * retry loop.
     */
    private fun requestDeviceInfo() {
        Logger.info("requestDeviceInfo")
        if (!isDataConnected()) {
            return
        }
        if (isDownloading) {
           return
        }
        brainManager.requestDeviceInfo()
    }

    private fun getDeviceVersion(device: vexDevice): String {
        // Example: major 1, minor 2, build 3 and beta 4 give "1.2.3.B4".
        return java.lang.String.format("%s.%s.%s.B%s",
            device.brainVersionMajor.toString(),
            device.brainVersionMinor.toString(),
            device.brainVersionBuild.toString(),
            device.brainVersionBeta.toString())
    }

    private fun getDeviceVersion(device: vexDeviceInfo): String {
        return java.lang.String.format("%s.%s.%s.B%s",
            device.versionMajor.toString(),
            device.versionMinor.toString(),
            device.versionBuild.toString(),
            device.versionBeta.toString())
    }

    private fun sendDeviceDiscovered(device: vexDevice) {
        // and(0xff) keeps the low eight bits of the product type, so a value read as -2 is sent as
        // 254.
        webappReturnInterface.onVexDeviceDiscovered(device.name.toString(), getDeviceVersion(device),
            device.DeviceIDValue(), device.productType.type.toInt().and(0xff).toUInt(), device.lastRSSI)
    }

    private fun sendDeviceLost(device: vexDevice) {
        webappReturnInterface.onVexDeviceLost(device.DeviceIDValue())
    }

    private fun sendDeviceConnected(device: vexDevice) {
        Logger.warn("sendDeviceConnected from device instance")
        webappReturnInterface.onVexDeviceConnect(device.name.toString(), device.DeviceIDValue(), getDeviceVersion(device),
            deviceLocked, device.deviceMode)
    }

    private fun sendDeviceConnected(device: vexDeviceInfo) {
        Logger.warn("sendDeviceConnected from info")
        // Stays Unknown if the manager no longer lists the brain. If several entries share the ID,
        // the last one's mode wins.
        var deviceMode = vexDeviceMode.Unknown
        brainManager.GetDevices().forEach {
            val id = it.DeviceIDValue()
            Logger.debug("Connecting to: $id")
            if (id == device.DeviceIDValue()) {
                deviceMode = it.deviceMode
            }
        }

        webappReturnInterface.onVexDeviceConnect(device.name.toString(), device.DeviceIDValue(), getDeviceVersion(device),
            deviceLocked, deviceMode)
    }

    private fun sendDeviceDisconnected() {
        // Set before notifying, so a later lock check starts from locked.
        deviceLocked = true

        webappReturnInterface.onVexDeviceDisconnect()
    }

    private fun newDeviceChecks(device: vexDevice) {
        // Reconnects only to the current target, and not while the manager is already connecting.
        // It uses the default 1 s delay.
        if (connectionTarget != null && device.DeviceIDValue() == connectionTarget && brainManager.DataConnectionState() != VEX_DataConnectionState.Connecting) {
            scheduleDelayedConnectionTo(device)
        }
    }

    // Called when a Brain is discovered while scanning.
    @Synchronized
    override fun didDiscoverDevice(deviceMgr: VEXBrainManager?, device: vexDevice?) {
        // Discoveries are ignored while any admin or user data connection exists. A known ID is
        // reported again and replaces its stored entry. A new ID is reported, appended and checked
        // against the target.
        if (targetDeviceTypes.contains(device?.productType)) {
            val name = device?.name
            val serial = device?.DeviceIDValue()
            val deviceVersion = getDeviceVersion(device!!)
            val state = brainManager.DataConnectionState()
            Logger.debug("didDiscover - deviceName: $name, serial: $serial, version: $deviceVersion")
            if (state != VEX_DataConnectionState.AdminConnected && state != VEX_DataConnectionState.UserConnected
                && state != VEX_DataConnectionState.BothConnected) {
                val existingDevIndex = discoveredDevices.indexOfFirst { it.DeviceIDValue() == device.DeviceIDValue() }
                if (existingDevIndex != -1) {
                    val existingDev = discoveredDevices[existingDevIndex]
                    sendDeviceDiscovered(device)
                    // The stored entry is replaced on every report, so the 3 s gap is measured
                    // from the previous report, not the first. Only a rediscovered target that
                    // went unseen that long triggers a reconnect.
                    if (connectionTarget != null && existingDev.DeviceIDValue() == connectionTarget
                        && existingDev.discoverTime + 3000 <= device.discoverTime) {
                        Logger.debug("didDiscover - update existing Brain due to rediscover: $name - $serial - $deviceVersion")
                        newDeviceChecks(device)
                    }
                    discoveredDevices[existingDevIndex] = device
                    return
                }
                Logger.debug("didDiscover - found new Brain: $name - $serial - $deviceVersion")
                sendDeviceDiscovered(device)
                discoveredDevices.add(device)
                newDeviceChecks(device)
            }
        }
    }

    // Called when a Brain updates its connection state, such as going from Connected to Off.
    override fun didUpdateState(deviceMgr: VEXBrainManager?, state: vexConnectionState?) {
        // Reports a connect on reaching Connected and a disconnect on leaving it. Example: with a
        // target set, going from Connected to Off reports the disconnect and schedules a restart
        // with a 0.1 s delay. Scanning then stops at 100 ms and starts 50 ms later, so rediscovery
        // can reconnect.
        Logger.info("connection state update: " + state)
        if (state == vexConnectionState.Connected) {
            if (connectedDevice != null) {
                sendDeviceConnected(connectedDevice!!)
            } else {
                Logger.warn("conneted without connectedDevice set")
            }
        } else if (lastState == vexConnectionState.Connected && state != vexConnectionState.Connected) {
            sendDeviceDisconnected()
        }

        if (state == vexConnectionState.Off) {
            if (connectionTarget != null) {
                if (lastState == vexConnectionState.Connected && state != vexConnectionState.Connected) {
                    sendDeviceDisconnected()
                }

                // A brief announcement - in order to prompt re-connection to device
                scheduleScanningRestart(0.1)
            }
        }

        // A null state throws here, after the reports above have already been sent.
        lastState = state!!
    }

    // Called when a Brain updates its connection state, such as going from Connected to Off.
    override fun didUpdateState(deviceMgr: VEXBrainManager?, state: usbConnectionState?) {
        Logger.info("didUpdateState")
    }

    // Called when a Brain updates its distance from the Android device.
    override fun didUpdateRssi(deviceMgr: VEXBrainManager?, rssi: Byte) {
        Logger.info("didUpdateRssi")
    }

    override fun ConsoleOutput(deviceMgr: VEXBrainManager?, consoleOutput: String) {
    }

    // Called when the lock status of the Brain has been read.
    override fun didReadlock(deviceMgr: VEXBrainManager?, data: UByteArray?) {
        // %02X prints a negative byte as its unsigned hex, so -34 becomes "DE". Entries are joined
        // with ", ".
        val dataString = data?.joinToString { String.format("%02X", it.toByte()) }
        Logger.debug("didReadlock - data: $dataString")

        // Only the first four bytes are compared; a reply shorter than four bytes, as from a failed
        // read, counts as locked. DE AD FA CE means locked and FF FF FF FF means the code is on
        // screen; anything else counts as unlocked. Every branch resolves both pending
        // completions, but only the unlocked branch notifies the web app.
        val lockMask = byteArrayOf(0xDE.toByte(), 0xAD.toByte(), 0xFA.toByte(), 0xCE.toByte()).asUByteArray()
        val codeShownMask = byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()).asUByteArray()
        // A null reply throws NullPointerException here, before any pending completion is
        // resolved.
        data!!
        if (data.size < 4 || data[0] == lockMask[0] && data[1] == lockMask[1] && data[2] == lockMask[2] && data[3] == lockMask[3]) {
            Logger.debug("didReadLock - status: LOCKED")
            deviceLocked = true
            displayingLockCode = false
            if (unlockCompletion != null) {
                unlockCompletion!!(false)
                unlockCompletion = null;
            }
            if (showLockCompletion != null) {
                showLockCompletion!!()
                showLockCompletion = null;
            }
        } else if (data[0] == codeShownMask[0] && data[1] == codeShownMask[1] && data[2] == codeShownMask[2] && data[3] == codeShownMask[3]) {
            Logger.debug("didReadLock - status: CODE")
            deviceLocked = true
            displayingLockCode = true
            if (unlockCompletion != null) {
                unlockCompletion!!(false)
                unlockCompletion = null;
            }
            if (showLockCompletion != null) {
                showLockCompletion!!()
                showLockCompletion = null;
            }
        } else {
            Logger.debug("didReadLock - status: UNLOCKED")
            deviceLocked = false
            displayingLockCode = false
            if (unlockCompletion != null) {
                unlockCompletion!!(true)
                unlockCompletion = null;
            }
            if (showLockCompletion != null) {
                showLockCompletion!!()
                showLockCompletion = null;
            }

            webappReturnInterface.onVexDeviceUnlocked()
        }
    }

    // Called when user data has been received from the Brain.
    override fun didRXUser(deviceMgr: VEXBrainManager?, data: UByteArray?) {
        Logger.debug("didRXUser")
        if (data != null) {
            // Passes the same bytes on as a signed array. A null payload is ignored.
            webappReturnInterface.onVEXBLEReceivedUserData(data.asByteArray())
        }
    }

    // Called when the JS connection state changes.
    override fun didUpdateJSConnected(deviceMgr: VEXBrainManager?, state: VEX_JSConnectionState) {
        Logger.info("didUpdateJSConnected")
    }

    // Called by the Brain manager whenever there is an update to a program download taking place.
    override fun didUpdateDownload(deviceMgr: VEXBrainManager?, progress: UByte, quality: UByte) {
        // Quality is always stored, but progress is forwarded only on change. Example: a progress
        // of 37 is sent as 0.37.
        lastQuality = quality
        if (lastDownloadUpdateProgress != progress) {
            lastDownloadUpdateProgress = progress
            webappReturnInterface.onVexDownloadProgressUpdate(progress.toInt().and(0xff) / 100.0, quality)
        }
    }

    // Called by the Brain manager whenever a download operation has completed.
    override fun didCompleteDownload(deviceMgr: VEXBrainManager?, status: cdcDownloadStatus) {
        // The caller's completion runs first, then the shared state is reset. The final 1.0
        // progress is sent even when the download failed.
        val success = status == cdcDownloadStatus.Success
        if (onDownloadComplete != null) {
            onDownloadComplete!!(success)
        }

        downloadResult = status
        isDownloading = false
        onDownloadComplete = null

        webappReturnInterface.onVexDownloadProgressUpdate(1.0, lastQuality)
    }

    // Called by the Brain manager when a reply to an info device request is received.
    override fun didUpdateBotInfo(deviceMgr: VEXBrainManager?, botInfo: vexDeviceInfo?, status: cdcMessageStatus) {
        Logger.info("didUpdateBotInfo")
        // Only NackRX, ErrorTimeout and ErrorMaxRetry are retried, once every 1000 ms while the
        // admin connection lasts. Other failures are dropped, and an acknowledged reply with null
        // info reports nothing.
        if (status != cdcMessageStatus.AckRx) {
            if (isDataConnected() && (status == cdcMessageStatus.NackRX || status == cdcMessageStatus.ErrorTimeout || status == cdcMessageStatus.ErrorMaxRetry)) {
                Handler(Looper.getMainLooper()).postDelayed({
                    // after a period of time, try to fetch again
                    Logger.debug("attempting to fetch brain info again")
                    requestDeviceInfo()
                }, 1000)
            }
            return
        }

        if (botInfo != null) {
            sendDeviceConnected(botInfo)
        }
    }

    // Called by the Brain manager when a reply to a read directory request has been received.
    override fun didReadDirectory(deviceMgr: VEXBrainManager?, fileList: Array<vexFileEntry>?, status: cdcMessageStatus) {
        Logger.info("didReadDirectory")
    }

    // Called by the Brain manager when a reply to a read metadata request has been received.
    override fun didReadMetadata(deviceMgr: VEXBrainManager?, fileMetadata: vexFileEntry?, status: cdcMessageStatus) {
        // The status is ignored. Only a null entry tells the caller that the read failed.
        if (onFileMetadataRead != null) {
            onFileMetadataRead?.let { it(fileMetadata) }
        }
    }

    // Called by the Brain manager when a reply to a generic command message has been received.
    override fun didReceiveCommand(deviceMgr: VEXBrainManager?, command: VEXCommandTypes, status: cdcMessageStatus) {
        Logger.info("didReceiveCommand")
    }

    // Called by the Brain manager when it connects or disconnects to a Brain via BLE, USB, or Networking.
    // The state tells what is connected, if anything.
    override fun didUpdateDataConnected(deviceMgr: VEXBrainManager?, state: VEX_DataConnectionState) {
        Logger.info("didUpdateDataConnected")
        // On the first admin state, a placeholder connect with an empty name, ID 0 and version
        // "0.0.0" is sent. After 1000 ms the lock is read, and 500 ms later the web app is asked
        // for the lock code of connectionTarget, or 0 if none is set. Every non-admin update,
        // repeats included, sends a disconnect.
        if (state.isAdminConnected()) {
            if (!isAlreadyConnected) {
                webappReturnInterface.onVexDeviceConnect("", 0u, "0.0.0",
                    deviceLocked, vexDeviceMode.Unknown)
                isAlreadyConnected = true

                Logger.info("delay read locked device")
                Handler(Looper.getMainLooper()).postDelayed({
                    Logger.info("about to ReadLockDevice on initial connection")
                    brainManager.ReadLockDevice()
                    Handler(Looper.getMainLooper()).postDelayed({
                        Logger.info("ask for lock code")
                        webappReturnInterface.onVEXBLERequestLockCode(connectionTarget ?: 0u)
                    }, 500)
                }, 1000)
            }
        } else {
            isAlreadyConnected = false;
            webappReturnInterface.onVexDeviceDisconnect()
        }
    }

    fun sendUserMessage(message: String) {

    }
}
