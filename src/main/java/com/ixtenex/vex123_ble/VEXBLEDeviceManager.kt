/*
 * Drives one robot connection from discovery to teardown: Start checks permissions and scans,
 * onScanResult keeps devices that parseAdvData accepts, Connect opens GATT, and
 * onServicesDiscovered stores each known characteristic and queues its reads, subscriptions and an
 * MTU request. Every GATT operation is a Runnable in commandQueue; nextCommand runs only the head
 * on the queue thread, and a callback or failure path must call completedCommand once to drop it
 * and start the next. Characteristic fields stay null until discovery and are cleared on
 * disconnect, so senders test them. OAD updates advance through downloadState as OAD notifications
 * arrive.
 */
package com.ixtenex.vex123_ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import com.ixtenex.vex123_ble.Device.Companion.DevInfoFirmwareChar
import com.ixtenex.vex123_ble.Device.Companion.DevInfoHardwareRevChar
import com.ixtenex.vex123_ble.Device.Companion.DevInfoLogChar
import com.ixtenex.vex123_ble.Device.Companion.DevInfoModelNumberChar
import com.ixtenex.vex123_ble.Device.Companion.DevInfoSerialNumberChar
import com.ixtenex.vex123_ble.Device.Companion.DevInfoSoftwareChar
import com.ixtenex.vex123_ble.Device.Companion.DevInfoStatusChar
import com.ixtenex.vex123_ble.Device.Companion.DevInfoSystemIDChar
import com.ixtenex.vex123_ble.Device.Companion.NewResetCharacteristic
import com.ixtenex.vex123_ble.Device.Companion.OADImgBlockChar
import com.ixtenex.vex123_ble.Device.Companion.OADImgBlockCharV2
import com.ixtenex.vex123_ble.Device.Companion.OADImgCtrlChar
import com.ixtenex.vex123_ble.Device.Companion.OADImgCtrlCharV2
import com.ixtenex.vex123_ble.Device.Companion.OADImgIDChar
import com.ixtenex.vex123_ble.Device.Companion.OADImgIDCharV2
import com.ixtenex.vex123_ble.Device.Companion.VEXCoderCommandChar
import com.ixtenex.vex123_ble.Device.Companion.VEXCoderStatusChar
import com.ixtenex.vex123_ble.Device.Companion.VEXProgramBotConfigChar
import com.ixtenex.vex123_ble.Device.Companion.VEXProgramBotStatusChar
import com.ixtenex.vex123_ble.Device.Companion.VEXProgramCommandChar
import com.ixtenex.vex123_ble.Device.Companion.VEXProgramPortCmdStausChar
import com.ixtenex.vex123_ble.Device.Companion.VEXProgramSensorStatusChar
import com.ixtenex.vex123_ble.Device.Companion.VEXProgramStatusChar
import com.ixtenex.vex123_ble.Device.Companion.VEXRFTestCmdChar
import com.ixtenex.vex123_ble.Device.Companion.VEXSensorGryoCMDChar
import com.ixtenex.vex123_ble.Device.Companion.VEXSensorGyroDetailsChar
import com.ixtenex.vex123_ble.Device.Companion.VEXSensorPortDetailsChar
import com.ixtenex.vex123_ble.Device.Companion.VEXSensorRegWriteChar
import com.ixtenex.vex123_ble.Device.Companion.VEXSensorStatusShortChar
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

private const val PER_TAG = "Peripheral"

/**
 * The BLE manager for VEX GO, 123 and Coder robots: scanning, connection, the GATT command queue,
 * program, controller and coder commands, and firmware (OAD) updates. It decodes GATT
 * notifications by characteristic, caches the latest decoded value per kind in the last* fields,
 * and forwards each one to the delegate off the callback thread.
 */
open class VEXBLEDeviceManager(activity: Activity, deleg: VEXBLEDeviceManagerDelegate) :
    BluetoothGattCallback() {

    private companion object {
        const val TAG = "VEXBLEDeviceManager"
        const val REQUEST_ENABLE_BT = 1
        const val ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION"
        /**
         * Request code passed with both permission requests, the one in checkBluetoothPermission
         * and the location one in Start.
         */
        const val REQUEST_ACCESS_FINE_LOCATION = 0x45
        const val CONTROLLER_DATA_UPDATE_DT = 50
    }

    /**
     * Updated locally by Set123RobotUserSettings before the robot answers, refilled from a
     * GET_USER_SETTINGS reply in processProgramCommandAck, and set to null when such a reply is
     * too short, has the wrong version or too small an argument count.
     */
    var Current123RobotUserSettings: vex123RobotUserSettings? = null
    /**
     * Same pattern fed by SetCoderUserSettings and CODER_CMD_GET_USER_SETTINGS replies; set to
     * null after a failed set answer or a reply whose version byte or length byte does not pass
     * the checks in onCharacteristicChanged.
     */
    var CurrentCoderUserSettings: CoderUserSettings? = null
    /**
     * Percent of the OAD image sent: 0 when the size request goes out, at most 99 while blocks are
     * sent, and 100 only once doDownload finds no block left.
     */
    var UpdateProgress: UByte = 0u

    private var bleProcessing: Boolean = false
    /**
     * The single open GATT connection, null when there is none; writeCharacteristic,
     * readCharacteristic, registerNotify, readRSSI and requestMTU refuse to enqueue while it is
     * null.
     */
    private var mGatt: BluetoothGatt? = null
    private var peripheral: Peripheral? = null
    /**
     * True from the moment nextCommand posts the head command until completedCommand or
     * queueCleanup clears it; while true, nextCommand posts nothing, which keeps one GATT
     * operation in flight at a time.
     */
    private var commandQueueBusy: Boolean = false
    private var dataBuffer: ByteBuffer? = null

    // BLE Stack Specific BLE Services/Characteristics:
    private var devInfoStatusChar: BluetoothGattCharacteristic? = null
    private var devInfoFirmwareChar: BluetoothGattCharacteristic? = null
    private var resetChar: BluetoothGattCharacteristic? = null
    private var programErrorChar: BluetoothGattCharacteristic? = null
    /**
     * Main channel for program, control and settings packets; null until onServicesDiscovered
     * finds it and again after resetCharacteristics, so the senders in this class test it before
     * writing.
     */
    internal var programCommandChar: BluetoothGattCharacteristic? = null
    private var programStatusChar: BluetoothGattCharacteristic? = null
    private var programSensorStatusChar: BluetoothGattCharacteristic? = null
    private var programBotStatusChar: BluetoothGattCharacteristic? = null
    private var programBotConfigChar: BluetoothGattCharacteristic? = null
    private var programPortCmdStatusChar: BluetoothGattCharacteristic? = null
    private var sensorPortDetailChar: BluetoothGattCharacteristic? = null
    private var sensorGryoDetailsChar: BluetoothGattCharacteristic? = null
    private var sensorStatusShortChar: BluetoothGattCharacteristic? = null
    /**
     * Of sensorRegWriteChar, sensorCommandChar and rfTestCmd, only sensorRegWriteChar is
     * subscribed on discovery; its notifications are decoded into vexSensorRegValue.
     */
    internal var sensorRegWriteChar: BluetoothGattCharacteristic? = null
    internal var sensorCommandChar: BluetoothGattCharacteristic? = null
    internal var rfTestCmd: BluetoothGattCharacteristic? = null

    private var coderStatusChar: BluetoothGattCharacteristic? = null
    /**
     * Used by SetRobotName and LocateRobot when programCommandChar is absent, and by
     * GetCoderUserSettings and SetCoderUserSettings; its notifications are decoded in the
     * VEXCoderCommandChar branch of onCharacteristicChanged.
     */
    internal var coderCommandChar: BluetoothGattCharacteristic? = null

    // OAD Specific Characteristics:
    private var oadImgIDChar: BluetoothGattCharacteristic? = null
    private var oadImgBlockChar: BluetoothGattCharacteristic? = null
    private var oadImgCtrlChar: BluetoothGattCharacteristic? = null

    // OAD download state
    private var oadImage: FirmwareImage? = null
    /**
     * Image being sent; its data size is the denominator of the progress figure in doDownload.
     */
    private var oadDlImage: FirmwareImage? = null
    private var oadOldImage: FirmwareImage? = null
    /**
     * Status byte from the latest 0x12 or 4 control notification; doDownload refuses to send a
     * block while it is nonzero and not OAD_DL_COMPLETE.
     */
    private var oadLastStatus: UByte = 0u
    /**
     * Taken from bytes 2..5 (little-endian) of each 0x12 control notification and handed to
     * oadDlImage.block together with payloadSize; doDownload also multiplies it by payloadSize to
     * estimate progress.
     */
    private var oadNextAddress: Int = 0
    /**
     * Selects what doDownload sends next: the size request, the image header, or the next block.
     */
    private var downloadState: Int = 0
    /**
     * Block size read from bytes 1 and 2 of the 0x01 control notification; reset to 0 before each
     * download, and IMG_VERIFY is only entered once it is positive.
     */
    private var payloadSize: Int = 0
    /**
     * Holds 0, the same value downloadState starts with, so a manager that never set the state
     * treats it as the size request step.
     */
    private var DLD_STATE_PAY_SIZE: Int = 0
    private val DLD_STATE_IMG_VERIFY = 2
    private val DLD_STATE_SEND_BLOCK = 3
    private val DLD_STATE_DONE = 4

    // Last values received from the device
    private var lastCoderStatus: vexCoderStatus? = null
    private var lastGyroData: vexGyroDetails? = null
    private var lastPortCommandStatus: vexBotCommandStatus? = null
    private var lastPortStatus: vexGoCustomBotStatus? = null
    private var lastProgramBotStatus: vexBotStatus? = null
    private var lastProgramConfig: vexProgramPortConfig? = null
    private var lastProgramSensorStatus: vexProgramSensorStatus? = null
    private var lastProgramStatus: vexProgramStatus? = null
    private var lastSensorRegValue: vexSensorRegValue? = null
    private var lastSensorStatus: vexSensorStatus? = null

    /**
     * Changed only through setState, which calls didUpdateState once per real change and ignores
     * repeats of the current state.
     */
    var ConnectionState: vexConnectionState = vexConnectionState.Off
    /**
     * Set true in the STATE_CONNECTED callback and false on any other connection state;
     * IsConnected returns it and most senders test it before queueing.
     */
    private var connected = false
    /**
     * Placeholder with vexProductTypes.Unknown until Connect stores the chosen device; the
     * STATE_CONNECTED callback then replaces it with the scanned entry, and disconnect or a lost
     * link restores a placeholder. Firmware name lookups, productName and getUserPrefsVersion read
     * its productType and version.
     */
    var ConnectedDevice: vexDevice = vexDevice(
        "", vexProductTypes.Unknown, 0u, 0u, 0u, 0u,
        ubyteArrayOf(0u, 0u, 0u, 0u), vexDeviceMode.Unknown
    )
    private var oadMode: Boolean = false
    /**
     * When true, losing the connection restarts scanning from the teardown branch of
     * onConnectionStateChange; Stop sets it false.
     */
    private var scanAfterDisconnecting = true
    /**
     * Created on STATE_CONNECTED and cancelled on any other state or on disconnect; each tick
     * queues a readRemoteRssi command.
     */
    private var mRssiTimer: Timer? = null
    var LastConnectedID: UInt = 0u
    /**
     * One entry per port 0..3; motor details for higher port numbers still reach the delegate but
     * are not stored here.
     */
    private var lastPortDetaills = Array(4, { i -> vexPortDetails() })
    /**
     * Posts to bleHandlerThread, so each queued GATT Runnable runs on that one thread and never on
     * the caller's.
     */
    var bleHandler: Handler
    private val bleHandlerThread = HandlerThread("VEXBLE-Queue").also { it.start() }

    /**
     * Scanned devices keyed by their BluetoothDevice; written from the scan callback and read by
     * callers, hence the concurrent map. startScanning, disconnect and ClearDeviceList empty it,
     * and the STATE_CONNECTED callback expects the connected device to still be in it.
     */
    private val vexDevices = ConcurrentHashMap<BluetoothDevice, vexDevice>()
    private var currentBotHealth = 100
    /**
     * Set by Start; onScanResult keeps only devices whose seven-byte advertised name contains it.
     */
    private var vexDeviceName: String = ""
    /**
     * Filled piece by piece as device information characteristics are read or notified; the same
     * object goes to didUpdateDeviceInfo, and a lost connection replaces it with a fresh one.
     */
    private var deviceInfo: vexDeviceInfo = vexDeviceInfo()
    /**
     * Updated by onMtuChanged after requestMTU; 20 until then.
     */
    var MTU_SIZE = 20

    /**
     * Label of the command now running, used in the busy log line of nextCommand and cleared when
     * the command completes.
     */
    private var lastCommandCharacteristic: String = ""
    /**
     * Most methods dereference it with !!, so it has to stay set for the manager's whole life.
     */
    private var activity: Activity? = activity
    /**
     * Set once Start has begun scanning, after which Start returns false without scanning again;
     * Stop's queued command clears it. While set, a lost connection restarts scanning, or calls
     * Stop when Bluetooth is off.
     */
    private var started: Boolean = false
    var delegate: VEXBLEDeviceManagerDelegate? = deleg
    /**
     * FIFO of pending GATT operations. The head is the running one: nextCommand only peeks it, and
     * only completedCommand polls it off.
     */
    private var commandQueue = ConcurrentLinkedQueue<Runnable>()

    init {
        bleHandler = Handler(bleHandlerThread.looper)
    }

    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mBluetoothLeScanner: BluetoothLeScanner? = null

    /**
     * Runs delegate callbacks off the GATT thread. Because its LinkedBlockingQueue is unbounded,
     * the pool never grows past its two core threads, so two callbacks can run at once and finish
     * out of arrival order.
     */
    val scopePool = ThreadPoolExecutor(2, 10, 15, TimeUnit.SECONDS, LinkedBlockingQueue())
 
    /**
     * Results arrive on the platform's scan callback thread; each accepted device is stored and
     * reported to didDiscoverDevice right there.
     */
    private val mScanCallback = object : ScanCallback() {

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            // Reads bytes 5..11 of the raw record, the same slice parseAdvData later stores as the
            // device name.
            var name: String = if (result.scanRecord!!.bytes != null) {
                if (result.scanRecord!!.bytes.isNotEmpty()) {
                    String(result.scanRecord!!.bytes!!.sliceArray(5..11))
                } else {
                    ""
                }
            } else {
                ""
            }
            
            val device: BluetoothDevice = result.device

            // Only devices whose name contains the requested name, or any device when none is set
            if ((vexDeviceName == "") || (name.contains(vexDeviceName))) {
                // The raw record is logged for every name that passes the filter, before parsing
                // decides whether it is a robot.
                Log.d(TAG, "Discovered" + name + " at " + result.rssi + "\n" + result.scanRecord?.toString())

                // The scan record has data to parse
                if ((result.scanRecord!!.bytes != null) && (result.scanRecord!!.bytes.isNotEmpty())) {
                    // parseAdvData returns null when the record has no manufacturer block with the
                    // expected ID; the apply only runs on a non-null result and stores the signal
                    // strength as a signed byte.
                    val vexDevice = parseAdvData(result.scanRecord!!.bytes.toUByteArray(), device)?.apply { lastRSSI = result.rssi.toByte() }
                    if (vexDevice != null) {
                        // A repeat advertisement from the same device replaces the entry, so the
                        // map holds the newest data and RSSI for it.
                        vexDevices[device] = vexDevice
                        Log.d(TAG, "Found VEX Device: $name")
                        sendFoundDevice(device)
                    }
                }
            }
        }
    }

    /**
     * Builds the permission set for the running API level (connect, scan and advertise plus fine
     * location from API 31, the legacy BLUETOOTH pair plus fine location before) and returns true
     * only when all are granted. Otherwise it asks for the whole set and returns false, so every
     * BLE call made while one is missing raises another request.
     */
    private fun checkBluetoothPermission(): Boolean {
        val missingPermissions = ArrayList<String>()
        val permissions: Array<String>
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE
            )
        } else {
            permissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN
            )
        }

        for (permission in permissions) {
            if (ActivityCompat.checkSelfPermission(
                    activity!!,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                missingPermissions.add(permission)
            }
        }

        if (!missingPermissions.isEmpty()) {
            Log.d("debug", String.format("%s are missing", missingPermissions.toString()))
            // The whole list is requested, not only the missing entries. The grant result comes
            // back to the activity under request code REQUEST_ACCESS_FINE_LOCATION (0x45), where
            // MainActivity restarts the scan.
            ActivityCompat.requestPermissions(activity!!, permissions, REQUEST_ACCESS_FINE_LOCATION)
            return false
        }

        return true
    }

    /**
     * Returns true only on the call that actually starts scanning. The steps run in a fixed order:
     * get the adapter, check permissions, ask to enable Bluetooth, get the LE scanner, check fine
     * location; a failing step returns false, and the caller has to call Start again once the
     * missing permission or setting is granted.
     */
    fun Start(deviceName: String):Boolean{
        this.vexDeviceName = deviceName

        if (activity!!.applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (mBluetoothAdapter == null) {
                val bluetoothManager = activity!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                mBluetoothAdapter = bluetoothManager.adapter
                if (mBluetoothAdapter == null) {
                    Log.e(TAG, "ble not supported")
                    return false
                }else{
                    Log.d(TAG, "The BLE adapter has been created")
                }
            }
            
            if (!checkBluetoothPermission()) {
                return false
            }

            // Launches the enable dialog on every Start call that gets this far, even when
            // Bluetooth is already on; scanning goes ahead without waiting for the result.
            requestBluetoothEnable()

            // Lazy init + null check
            if (mBluetoothLeScanner == null) {
                mBluetoothLeScanner = mBluetoothAdapter!!.bluetoothLeScanner
                if (mBluetoothLeScanner == null) {
                    Log.e(TAG, "Unable to initialize mBluetoothLeScanner.")
                    // Dropping the adapter makes the next Start fetch the adapter and the scanner
                    // again.
                    mBluetoothAdapter = null
                    return false
                }
            }

            // hasLocationPermissions only returns null without an activity, which the activity!!
            // calls above have already ruled out.
            if (!hasLocationPermissions()!!) {
                Log.d(TAG, "NO LOCATION PERMISSIONS, requesting permissions")
                val permissions = arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_PRIVILEGED
                )

                ActivityCompat.requestPermissions(
                    activity!!,
                    permissions,
                    REQUEST_ACCESS_FINE_LOCATION
                )
                return false
            }

            // While started is true, later calls still run the checks and update the name filter
            // but return false without a new scan.
            if (!started){
                startScanning()
                started = true
                return true
            }
        }else{
            Log.e(TAG, "This hardware does not support Bluetooth Low Energy.")
        }

        return false
    }

    ////Updates Enablements
    private var subscribeProgramStatus: Boolean = false
    private var subscribeProgramBotStatus: Boolean = false
    private var subscribeProgramSensorStatus: Boolean = false
    private var subscribeProgramPortCommandStatus: Boolean = false
    private var subscribeSensor: Boolean = false
    private var subscribeGyro: Boolean = false
    private var subscribePortDetails: Boolean = false
    
    /**
     * Each Is...Enabled getter returns the requested subscription flag, not whether the device has
     * confirmed the notification.
     */
    fun IsSensorStatusEnabled():Boolean{
        return subscribeSensor
    }

    fun IsGyroDetailsEnabled():Boolean{
        return subscribeGyro
    }

    fun IsPortDetailsEnabled():Boolean{
        return subscribePortDetails
    }

    fun IsProgramStatusEnabled():Boolean{
        return subscribeProgramStatus
    }

    fun IsProgramBotStatusEnabled():Boolean{
        return subscribeProgramBotStatus
    }

    fun IsProgramSensorStatusEnabled():Boolean{
        return subscribeProgramSensorStatus
    }

    fun IsProgramPortCommandStatusEnabled(): Boolean {
        return subscribeProgramPortCommandStatus
    }

    /**
     * Records the request even while disconnected; onServicesDiscovered subscribes characteristics
     * whose flag is set, so calling this before Connect works. A call repeating the current value
     * does nothing. Decoded data goes to didUpdateSensor.
     */
    fun EnableSensorStatus(enable: Boolean) {
        if (this.subscribeSensor != enable) {
            this.subscribeSensor = enable

            if ((this.sensorStatusShortChar != null) && (this.IsConnected())) {

                if (this.subscribeSensor) {
                    this.registerNotify(this.sensorStatusShortChar!!)
                } else {
                    this.removeNotify(this.sensorStatusShortChar!!)
                }

            }
        }
        
    }

    // Queues a command that stops scanning and disconnects from the device
    public fun Stop() {
        // Queued like a GATT command, so it runs only after the commands ahead of it complete;
        // disconnect() then empties the queue, dropping anything queued behind Stop.
        if (commandQueue!!.add(Runnable {
            lastCommandCharacteristic = "stop..."
            stopScanning()
            scanAfterDisconnecting = false
            disconnect()
            started = false
        })) {
            nextCommand()
        } else {
            Log.e("VEXBLEDeviceManager", "could not enqueue Start command")
        }
    }


    /**
     * Returns the live object that device information reads keep filling, not a copy.
     */
    fun GetDeviceInfo(): vexDeviceInfo {
        return deviceInfo
    }

    /**
     * The value comes back through onCharacteristicRead into deviceInfo.bootVersion and then
     * didUpdateDeviceInfo.
     */
    public fun RequestBootloaderVersion() {
        if (IsConnected())
            readCharacteristic(devInfoFirmwareChar)
    }

    /**
     * Decoded into deviceInfo.deviceStatus as a little-endian 16-bit value and reported through
     * didUpdateDeviceInfo.
     */
    public fun RequestDeviceStatusFlags() {
        if (IsConnected())
            readCharacteristic(devInfoStatusChar)
    }


    /**
     * Sends mode.ordinal as the single byte, so reordering the vexPowerState constants changes
     * what the device receives.
     */
    fun PowerOffDevice(mode: vexPowerState = vexPowerState.Off) {
        if (IsConnected()) {
            resetChar?.let {
                val data = ubyteArrayOf(mode.ordinal.toUByte())
                this.writeCharacteristic(it, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            }
        }
    }

    /**
     * False before Start has created the adapter.
     */
    public fun isBLEEnabled(): Boolean {
        return mBluetoothAdapter?.isEnabled() ?:false
    }

    public fun isStarted(): Boolean {
        return started
    }

    /**
     * Only acts while connected is true; disconnect() also clears the scanned devices and sets the
     * state to Off.
     */
    fun Disconnect() {
        if (connected) {
            disconnect()
        }
    }

    public fun IsConnected(): Boolean {
        return connected
    }

    /**
     * False until a broadcast method has created the peripheral.
     */
    public fun IsBroadcasting(): Boolean {
        return peripheral?.let {
                return (it.isBroadcasting())
            } ?: false
    }

    /**
     * Creates the Peripheral on first use and reuses it for BroadcastLocate and StopBroadcasting;
     * nothing is advertised when the adapter lacks multiple advertisement support.
     */
    public fun BroadcastKeepAwake(productType: vexProductTypes= vexProductTypes.Unknown): Boolean {
        mBluetoothAdapter?.let {
            if (it.isEnabled) {
                if (it.isMultipleAdvertisementSupported()) {
                    if (peripheral == null)
                        peripheral = Peripheral(mBluetoothAdapter!!)
                    peripheral?.startKeepAwake(productType)
                }
                return true
            }
            else {
                return false
            }
        } ?: return false
    }

    /**
     * Returns false, starting nothing, when there is no adapter, it is off, or it cannot run
     * multiple advertisements.
     */
    public fun BroadcastLocate(deviceIDVal: UInt,duration: Int=1000): Boolean {
        mBluetoothAdapter?.let {
            if (it.isEnabled && it.isMultipleAdvertisementSupported()) {
                if (peripheral == null)
                    peripheral = Peripheral(mBluetoothAdapter!!)
                peripheral?.startLocate(deviceIDVal,duration)
                return true
            }
            else {
                return false
            }
        } ?: return false
    }

    /**
     * Does nothing if no broadcast was ever started.
     */
    public fun StopBroadcasting() {
        peripheral?.let {
            it.stop()
        }
    }


    /**
     * Same flag-then-subscribe pattern as EnableSensorStatus; decoded notifications reach
     * didUpdateGyro.
     */
    fun EnableGyroData(enable: Boolean) {
        if (subscribeGyro != enable) {
            subscribeGyro = enable
            sensorGryoDetailsChar?.let {
                if (IsConnected()) {
                    if (subscribeGyro) {
                        registerNotify(this.sensorGryoDetailsChar!!)
                    } else {
                        removeNotify(this.sensorGryoDetailsChar!!)
                    }
                }
            }
        }
    }

    /**
     * Same pattern; only notifications carrying a motor detail record reach didUpdatePortDetails.
     */
    fun EnablePortDetails(enable:Boolean) {
        if (subscribePortDetails != enable) {
            subscribePortDetails = enable
            sensorPortDetailChar?.let {
                if (IsConnected()) {
                    if (subscribePortDetails) {
                        registerNotify(this.sensorPortDetailChar!!)
                    } else {
                        removeNotify(this.sensorPortDetailChar!!)
                    }
                }
            }
        }
    }

    /**
     * Same pattern; decoded status goes to didUpdateProgramStatus.
     */
    fun EnableProgramStatus(enable: Boolean) {
        if (subscribeProgramStatus != enable) {
            subscribeProgramStatus = enable
            programStatusChar?.let {
                if (IsConnected()) {
                    if (subscribeProgramStatus) {
                        registerNotify(this.programStatusChar!!)
                    } else {
                        removeNotify(this.programStatusChar!!)
                    }
                }
            }
        }

    }

    /**
     * Same pattern; the layout chosen by the first notification byte goes to
     * didUpdateProgramBotStatus.
     */
    fun EnableProgramBotStatus(enable: Boolean) {
        if (subscribeProgramBotStatus != enable) {
            subscribeProgramBotStatus = enable
            programBotStatusChar?.let {
                if (IsConnected()) {
                    if (subscribeProgramBotStatus) {
                        registerNotify(this.programBotStatusChar!!)
                    } else {
                        removeNotify(this.programBotStatusChar!!)
                    }
                }
            }
        }

    }

    /**
     * Same pattern; notifications pass through processProgramSensorStatus to
     * didUpdateProgramSensor.
     */
    fun EnableProgramSensorStatus(enable: Boolean) {
        if (subscribeProgramSensorStatus != enable) {
            subscribeProgramSensorStatus = enable
            programSensorStatusChar?.let {
                if (IsConnected()) {
                    if (subscribeProgramSensorStatus) {
                        registerNotify(this.programSensorStatusChar!!)
                    } else {
                        removeNotify(this.programSensorStatusChar!!)
                    }
                }
            }
        }

    }

    /**
     * Same pattern; notifications pass through processPortCommandStatus to didUpdatePortCommand.
     */
    fun EnableProgramPortCmdStatus(enable: Boolean) {
        if (subscribeProgramPortCommandStatus != enable) {
            subscribeProgramPortCommandStatus = enable
            programPortCmdStatusChar?.let {
                if (IsConnected()) {
                    if (subscribeProgramPortCommandStatus) {
                        registerNotify(this.programPortCmdStatusChar!!)
                    } else {
                        removeNotify(this.programPortCmdStatusChar!!)
                    }
                }
            }
        }

    }

    /**
     * A running scan adds devices back as they advertise again.
     */
    public fun ClearDeviceList() {
        vexDevices.clear()
    }

    /**
     * Returns a snapshot array that later scan results do not change.
     */
    public fun GetDevices(): Array<vexDevice> {
        return (vexDevices.values.toTypedArray())
    }

    /**
     * Keeps devices whose age, discoverTime compared with currentTimeMillis and divided by 1000,
     * is below maxStaleTime; with the default 15.0 a device seen 10 s ago stays and one seen 20 s
     * ago is dropped.
     */
    public fun GetDevicesRecent(maxStaleTime: Double = 15.0): Array<vexDevice> {
        var recentDevices: Array<vexDevice> = arrayOf<vexDevice>()
        for (device in vexDevices.values.toTypedArray()) {
            if (((System.currentTimeMillis() - device.discoverTime) / 1000) < maxStaleTime)
                recentDevices += device
        }
        return recentDevices
    }

    // Version comes from the last four "_"-separated parts of the firmware file name;
    // falls back to the bundled file name when the server name is too short
    @Throws(IOException::class)
    fun GetVersionFromServer(firmwareType: vexFirmwareType=vexFirmwareType.Release): VEXFirmwareVersion {
        var firmwareName = getFirmwareFileName(firmwareType)
        var fwNameParts = firmwareName.split("_")
        if (fwNameParts.size < 5) {
            firmwareName = getFirmwareFileNameFromBundle()
            firmwareName = firmwareName.split(".")[0]
            fwNameParts = firmwareName.split("_")
        }
        if (fwNameParts.size > 5) {
            return VEXFirmwareVersion(fwNameParts[fwNameParts.size - 4].toUByte(), fwNameParts[fwNameParts.size - 3].toUByte(), fwNameParts[fwNameParts.size - 2].toUByte(), fwNameParts[fwNameParts.size - 1].toUByte())
        }
        return VEXFirmwareVersion(0U, 0U, 0U, 0U)
    }

    /**
     * True only while connected outside update mode and after the OAD control characteristic was
     * found.
     */
    fun CanUpdateBootloader(): Boolean {
        if (IsConnected() && ConnectedDevice.deviceMode != vexDeviceMode.Update) {
            return oadImgCtrlChar != null
        }
        return false
    }

    /**
     * The firmware catalogs and images are fetched from the real hosts unless the setting
     * vex.firmware.server (a system property such as "http://127.0.0.1:8080") names another
     * server; then both hosts are replaced by it and the paths stay.
     */
    private fun firmwareUrl(url: String): URL {
        val server = System.getProperty("vex.firmware.server") ?: return URL(url)
        return URL(url.replace(Regex("^https://[^/]+"), server))
    }

    // Downloads the catalog text for the product on a worker thread and blocks until it is done
    fun getFirmwareFileName(firmwareType: vexFirmwareType=vexFirmwareType.Release, productType: vexProductTypes = vexProductTypes.Unknown): String {
        // Picks the catalog for firmwareType and productType and returns its whole text as the
        // file name, blocking the caller in 50 ms polls until a worker thread finishes the
        // download; called on the main thread it stalls that thread for the full request.
        // Unsupported combinations, a failed download and a body containing <html> all give an
        // empty string.
        var firmwareURI = ""
        var catalogTxt = ""
        var getFileNameWait = true
        var productType = productType
        // Without an explicit type it uses ConnectedDevice.productType, but only when
        // DeviceIDValue() is nonzero; otherwise the type stays Unknown and every branch below
        // returns an empty string.
        if (productType == vexProductTypes.Unknown)
            if (ConnectedDevice.DeviceIDValue() != 0u) {
                productType = ConnectedDevice.productType
                Log.d("VEXBLEDeviceManager", "getFirmwareFileName prodID: "+productType)
            }
        if (firmwareType == vexFirmwareType.Beta) {
            if (productType == vexProductTypes.VEX_GO) {
                catalogTxt = "https://content.firmware.example/fw/public_beta/Go/catalog.txt"
            } else if (productType == vexProductTypes.VEX_123_Puck) {
                catalogTxt = "https://content.firmware.example/fw/public_beta/123/catalog.txt"
            } else if (productType == vexProductTypes.VEX_Coder) {
                catalogTxt = "https://content.firmware.example/fw/public_beta/Coder/catalog.txt"
            } else {
                return ""
            }
        } else if (firmwareType == vexFirmwareType.Development) {
            if (productType == vexProductTypes.VEX_GO) {
                catalogTxt = "https://content.firmware.example/fw/public_beta/Go/catalog_dev.txt"
            } else if (productType == vexProductTypes.VEX_123_Puck) {
                catalogTxt = "https://content.firmware.example/fw/public_beta/123/catalog_dev.txt"
            } else if (productType == vexProductTypes.VEX_Coder) {
                catalogTxt = "https://content.firmware.example/fw/public_beta/Coder/catalog_dev.txt"
            } else {
                return ""
            }
        } else if (firmwareType == vexFirmwareType.Bootloader) {
            // Only vexProductTypes.VEX_GO has a bootloader catalog; any other type returns an
            // empty string.
            if (productType == vexProductTypes.VEX_GO) {
                catalogTxt = "https://content.firmware.example/fw/public_beta/Go/Bootloader/catalog.txt"
            } else {
                return ""
            }
        } else {
            if (productType == vexProductTypes.VEX_GO) {
                catalogTxt = "https://content.firmware.example/fw/public/Go/catalog.txt"
            } else if (productType == vexProductTypes.VEX_123_Puck) {
                catalogTxt = "https://content.firmware.example/fw/public/123/catalog.txt"
            } else if (productType == vexProductTypes.VEX_Coder) {
                catalogTxt = "https://content.firmware.example/fw/public/Coder/catalog.txt"
            } else {
                return ""
            }
        }
        // Network I/O runs on a separate thread; any exception leaves firmwareURI empty.
        Thread {
            getFileNameWait = true
            firmwareURI = ""
            try {
                firmwareURI = firmwareUrl(catalogTxt).readText()
            } catch (e: Exception) {
            }
            Log.d("VEXBLEDeviceManager", "getFirmwareFileName catalogTxt: " + firmwareURI)
            getFileNameWait = false
        }.start()
        // Busy-waits in 50 ms steps until the worker clears the flag.
        while (getFileNameWait) {
            sleepWait(50)
        }
        // A body containing <html> is treated as no file name.
        return if (firmwareURI.contains("<html>")) "" else firmwareURI
    }

    @Throws(IOException::class)
    fun GetVersionForVEXProduct(productID: vexProductTypes, firmwareType: vexFirmwareType = vexFirmwareType.Release): VEXFirmwareVersion {
        // Like GetVersionFromServer but for an explicit product; only the Release type falls back
        // to the bundled name when the catalog gives fewer than five parts, and five parts give
        // 0.0.0.0.
        var splitName = getFirmwareFileName(firmwareType,productID)?.split("_")?.toTypedArray() ?: arrayOf("")

        //If the split Name is not found in Releases.
        //Lets use the version of the bundled file
        if(splitName.count() < 5 && firmwareType == vexFirmwareType.Release){
            splitName = getFirmwareFileNameFromBundle(productID).split(".")[0].split("_").toTypedArray()
        }
        if(splitName.count() > 5) {
            return VEXFirmwareVersion(
                splitName[splitName.size - 4].toUByte(),
                splitName[splitName.size - 3].toUByte(),
                splitName[splitName.size - 2].toUByte(),
                splitName[splitName.size - 1].toUByte()
            )
        }
        else{
            return VEXFirmwareVersion(
                0u,
                0u,
                0u,
                0u)
        }
    }

    /**
     * Packet: command byte, UTF-8 byte count, then the bytes, so a two-byte character counts 2 and
     * a name over 255 bytes wraps the count. Falls back to coderCommandChar when
     * programCommandChar is absent.
     */
    fun SetRobotName(newName: String){
        if(IsConnected()) {
            var data = ubyteArrayOf(ProgramConst.PROG_CMD_SET_BOT_NAME).plus(
                newName.encodeToByteArray().count().toUByte()
            )
            data = data.plus(newName.encodeToByteArray().toUByteArray())
            if(programCommandChar != null)
                writeCharacteristic(
                    programCommandChar!!,
                    data,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                )
            else if(coderCommandChar != null) {
                writeCharacteristic(
                    coderCommandChar!!,
                    data,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                )
            }
        }
    }

    /**
     * Five bytes: PROG_CMD_EXE_SINGLE then the command's four bytes in PuckUtils.UInt32toBytes
     * order.
     */
    public fun SendExecuteSingleCommand(command: UInt){
        //We need to make sure we have our characteristic ready
        if(IsConnected() && programCommandChar != null) {
            var data = ubyteArrayOf(ProgramConst.PROG_CMD_EXE_SINGLE)
                .plus(PuckUtils.UInt32toBytes(command))
            Log.d("VEXBLEDeviceManager",data.toString())
            //Now write the characteristic
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }
    }

    /**
     * Packs up to four 5-byte EXE_SINGLE records into one write, so four commands make 20 bytes;
     * commands after the fourth are not sent, and an empty array still writes an empty packet.
     */
    public fun SendExecuteMultiCommand(commands : UIntArray) {
        //We need to make sure we have our characteristic ready
        if(IsConnected() && programCommandChar != null) {
            var data = ubyteArrayOf()
            var i = 0
            commands.forEach {
                //Puck only supports 4 commands at a time. So lets make sure that
                if(i < 4) {
                    data = data.plus(ProgramConst.PROG_CMD_EXE_SINGLE)
                        .plus(PuckUtils.UInt32toBytes(it))
                }
                i++
            }
            //Now write the characteristic
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }
    }

    /**
     * Same 5-byte layout as SendExecuteSingleCommand, with PROG_CMD_ADD as the first byte.
     */
    public fun SendAddProgramCommand(command: UInt){
        //We need to make sure we have our characteristic ready
        if(IsConnected() && programCommandChar != null) {
            val data = UByteArray(5)
            data[0] = ProgramConst.PROG_CMD_ADD
            data[1] = PuckUtils.UInt32toBytes(command)[0]
            data[2] = PuckUtils.UInt32toBytes(command)[1]
            data[3] = PuckUtils.UInt32toBytes(command)[2]
            data[4] = PuckUtils.UInt32toBytes(command)[3]

            //Now write the characteristic
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)

        }
    }

    /**
     * Sends at most four 5-byte PROG_CMD_ADD records per write and hands the rest to scopePool,
     * which calls this again. Order holds because each chunk is queued before the next one is
     * scheduled; 10 commands go out as 4, 4 and 2.
     */
    public fun SendAddProgramCommandList(commandList: UIntArray){
        //Make sure we have our characteristic and that we are Ready
        if(IsConnected() && programCommandChar != null) {

            //We can only send 4 commands at a time.
            //So lets figure out what we can send at this moment
            //Change our ByteArray so that we are
            //Only sending 4 commands worth of data
            val data = UByteArray(if(commandList.size > 4) 20 else (5 * commandList.size))
            val sendCommands = if(commandList.size > 4) commandList.sliceArray(0..3) else commandList

            var i = 0
            sendCommands.forEach {
                data[i] = ProgramConst.PROG_CMD_ADD
                data[ i+ 1] = PuckUtils.UInt32toBytes(it)[0]
                data[ i+ 2] = PuckUtils.UInt32toBytes(it)[1]
                data[ i+ 3] = PuckUtils.UInt32toBytes(it)[2]
                data[ i+ 4] = PuckUtils.UInt32toBytes(it)[3]
                i += 5;
            }

            //Write our data
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)

            //We need to go add the next section here if we are greater than 4 commands
            if(commandList.count() > 4){
                // The rest starts at index 4, so the recursion ends once four or fewer commands
                // remain.
                val remainingCommands = commandList.sliceArray(4..commandList.lastIndex)

                scopePool.execute {
                    SendAddProgramCommandList(remainingCommands)
                }

            }



        }

    }

    public fun SendRemoveAllProgramCommands(){
        if(IsConnected() && programCommandChar != null) {
            val data = UByteArray(1)
            data[0] = ProgramConst.PROG_CMD_REMOVE_ALL
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }
    }

    /**
     * Any state other than Play, Pause or Step sends PROG_CMD_STOP.
     */
    fun SendProgramStateCommand(cmd: vexProgramState){
        val data = ubyteArrayOf(0u)
        if(IsConnected() && programCommandChar != null) {
            when (cmd) {
                vexProgramState.Play -> {
                    data[0] = ProgramConst.PROG_CMD_PLAY
                }
                vexProgramState.Pause -> {
                    data[0] = ProgramConst.PROG_CMD_PAUSE
                }
                vexProgramState.Step -> {
                    data[0] = ProgramConst.PROG_CMD_STEP
                }
                else -> {
                    data[0] = ProgramConst.PROG_CMD_STOP
                }
            }
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }
    }


    fun SetRobotConfigPreset(config: vexRobotConfigPreset){
        if(IsConnected() && programCommandChar != null) {
            // Sends the preset's raw code, the same code the robot reports back in its status.
            val data = ubyteArrayOf(ProgramConst.PROG_CMD_SET_BOT_CONFIG_PRESET, config.rawValue)
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }
    }

    /**
     * Writes without a response and without checking IsConnected, and updates
     * Current123RobotUserSettings before the robot confirms. Byte 2 is fixed at 1, the value the
     * GET_USER_SETTINGS reply parser demands as its version; the idle timeout takes bytes 6..9 in
     * PuckUtils.UInt32toBytes order.
     */
    fun Set123RobotUserSettings(idleTimeout: UInt, soundVolume: UByte, persist: Boolean){
        if(programCommandChar != null){
            val idleTimeoutArr = PuckUtils.UInt32toBytes(idleTimeout)
            val data = ubyteArrayOf(ProgramConst.PROG_CMD_SET_USER_SETTINGS,
                if(persist) 1u else 0u,
                1u,
                soundVolume,
                0u,
                0u,
                idleTimeoutArr[0],
                idleTimeoutArr[1],
                idleTimeoutArr[2],
                idleTimeoutArr[3])
            if(Current123RobotUserSettings == null){
                Current123RobotUserSettings = vex123RobotUserSettings()
            }
            Current123RobotUserSettings?.idleTimeout = idleTimeout
            Current123RobotUserSettings?.soundVolume = soundVolume
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
        }
    }


    /**
     * The reply is parsed in processProgramCommandAck, which refills Current123RobotUserSettings
     * and reports through didUpdateUserSettings.
     */
    fun Get123UserSettings(){
        if(programCommandChar != null){
            val data = ubyteArrayOf(ProgramConst.PROG_CMD_GET_USER_SETTINGS)
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
        }
    }

    /**
     * Nine-byte packet: command, port, device ID, flags, the two interval bytes in
     * PuckUtils.UInt16toBytes order, then extra1, extra2 and extra3.
     */
    fun SetPortConfig(portNum: vexPortNumber,
                      devType: vexPortDeviceID,
                      flags: UByte = vexPortConfigFlags.RawValue(vexPortConfigFlags.FLAG_ENABLED),
                      extra1: UByte = 100u,
                      interval: UShort = 1000u,
                      extra2: UByte = 1u,
                      extra3: UByte = 50u)
    {
        if(IsConnected() && programCommandChar != null) {
            val interval_bytes = PuckUtils.UInt16toBytes(interval)
            val data = ubyteArrayOf(
                ProgramConst.PROG_CMD_SET_PORT_CONFIG,
                vexPortNumber.RawValue(portNum),
                vexPortDeviceID.RawValue(devType),
                flags,
                interval_bytes[0],
                interval_bytes[1],
                extra1,
                extra2,
                extra3
            )
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }
    }

    /**
     * Same fallback as SetRobotName: the coder command characteristic is used when
     * programCommandChar is absent.
     */
    fun LocateRobot(durationSec: UByte = 2u){
        if(IsConnected()){
            val data = ubyteArrayOf(ProgramConst.PROG_CMD_LOCATE,durationSec)
            if(programCommandChar != null)
                writeCharacteristic(
                    programCommandChar!!,
                    data,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            else if(coderCommandChar != null) {
                writeCharacteristic(
                    coderCommandChar!!,
                    data,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                )
            }
        }
    }

    /**
     * Any answer carried as an ack on programCommandChar goes through processProgramCommandAck to
     * didReceiveAckStatus.
     */
    fun RequestConnectionInterval(){
        if(IsConnected() && programCommandChar != null) {
            val data = ubyteArrayOf(ProgramConst.PROG_CMD_GET_CONN_INT)
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }
    }

    /**
     * Two bytes: the command and the raw port ID, passed through unchecked.
     */
    fun ClearPortEvents(portID: UByte) {
        if (IsConnected() && programCommandChar != null) {
            val data = ubyteArrayOf(ProgramConst.PROG_CMD_CLEAR_PORT_EVENTS, portID)
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }
    }
    /**
     * The result arrives through onCharacteristicRead and is decoded into lastProgramConfig and
     * didReadRobotConfig; readCharacteristic skips it when the characteristic is not readable.
     */
    fun RequestRobotConfig(){
        if(IsConnected()) {
            if (programBotConfigChar != null) {
                readCharacteristic(programBotConfigChar!!)
            }
        }
    }

    /**
     * Returns the first root asset whose name contains .vexos and the product token: a bootloader
     * request wants PERSIST in the name, any other type wants it absent. The asset listing order
     * decides between several matches; unknown product types return an empty string.
     */
    @Throws(IOException::class)
    fun getFirmwareFileNameFromBundle(productType: vexProductTypes = vexProductTypes.Unknown, firmwareType: vexFirmwareType = vexFirmwareType.Release): String {
        var ProdType = ConnectedDevice.productType
        if (productType != vexProductTypes.Unknown) {
            ProdType = productType
        }
        var prodName = ""
        when (ProdType) {
            vexProductTypes.VEX_Coder -> prodName = "CODER"
            vexProductTypes.VEX_123_Puck -> prodName = "123"
            vexProductTypes.VEX_GO -> prodName = "GO"
            else -> return ""
        }

        //List assets at root folder
        this.activity?.assets?.list("")


        try {
            val firmwareFileNames = this.activity?.assets?.list("")
            firmwareFileNames?.forEach {
                if (it.contains(".vexos")) {
                    if (it.contains(prodName)) {
                        //Bootloader or Firmware
                        if (firmwareType == vexFirmwareType.Bootloader && it.contains("PERSIST")) {
                            return it
                        }
                        else if (firmwareType != vexFirmwareType.Bootloader && !it.contains("PERSIST")) {
                            return it
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("VEXBLEDeviceManager", "Error Getting File name from Assets" + e.toString())
        }


        return ""
    }

    /**
     * Reads the first root .vexos asset containing the product token, with no PERSIST check, into
     * a String through ByteArrayOutputStream.toString, which uses the platform default charset.
     * Errors are logged and give an empty string.
     */
    fun getFirmwareFileFromBundle(productType: vexProductTypes = vexProductTypes.Unknown): String {
        var ProdType = ConnectedDevice.productType
        if (productType != vexProductTypes.Unknown) {
            ProdType = productType
        }

        var prodName = ""

        when (ProdType) {
            vexProductTypes.VEX_Coder -> prodName = "CODER"
            vexProductTypes.VEX_123_Puck -> prodName = "123"
            vexProductTypes.VEX_GO -> prodName = "GO"
            else -> return ""
        }

        //List assets at root folder
        this.activity?.assets?.list("")

        //Assets File Open
        try {
            val firmwareFileNames = this.activity?.assets?.list("")
            firmwareFileNames?.forEach {
                if (it.contains(".vexos")) {
                    if (it.contains(prodName)) {
                        // The asset is read one byte at a time through the buffered stream until
                        // read returns -1.
                        val stream : InputStream? = this.activity?.assets?.open(it)
                        val bufferedStream = BufferedInputStream(stream)
                        val buf = ByteArrayOutputStream()

                        var read = bufferedStream.read()
                        while (read != -1) {
                            buf.write(read)
                            read = bufferedStream.read()
                        }

                        return buf.toString()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("VEXBLEDeviceManager", "Error Getting File from Assets" + e.toString())
        }

        return ""
    }

    /**
     * Tries the online catalog first; a non-empty name becomes a download URL built from
     * productName and handed to the private UpdateDeviceFirmware(fileURL). An empty name falls
     * back to the bundled image. Without the OAD control characteristic it reports
     * CommunicationFailure at once.
     */
    fun UpdateDeviceFirmware(firmwareType: vexFirmwareType = vexFirmwareType.Release) {
        Log.d("VEXBLEDeviceManager", "UpdateDeviceFirmware")

        if ( this.oadImgCtrlChar == null) {
            // OAD service not found, therefore cannot perform OAD on this device
            sendFWUpdateComplete(vexFWUpdateStatus.CommunicationFailure)
            return
        }

        // Blocks on the catalog download, so the caller's thread waits here.
        val fileName = this.getFirmwareFileName(firmwareType)!!

        Log.d("VEXBLEDeviceManager", "UpdateDeviceFirmware fileName: " + fileName)

        if(fileName.length > 0) {
            var fileURL = ""
            if(firmwareType == vexFirmwareType.Bootloader){
                //Download Persistant Code
                fileURL = String.format("https://downloads.example/fw/public_beta/" + productName + "/Bootloader/" + fileName + ".vexos")
            }
            else {
                //Download Code
                fileURL = String.format("https://downloads.example/fw/public" + (if (firmwareType != vexFirmwareType.Release) "_beta" else "") + "/" + productName + "/" + fileName + ".vexos")
            }

            Log.d("VEXBLEDeviceManager", fileURL)

            this.UpdateDeviceFirmware(fileURL)
        }
        else {
            val BundleFile = getFirmwareFileFromBundle()
            // An empty bundle result ends here without any delegate call.
            if(BundleFile.length > 0){
                this.UpdateDeviceFirmwareFromAssets(BundleFile)
            }
        }
    }

    /**
     * Parses the image text, reports FileError when FirmwareImage.AllGood is false, and starts the
     * OAD steps only if connected and all three OAD characteristics are present.
     */
    fun UpdateDeviceFirmwareFromAssets(fileContents : String) {
        if ( this.oadImgCtrlChar == null) {
            // OAD service not found, therefore cannot perform OAD on this device
            sendFWUpdateComplete(vexFWUpdateStatus.CommunicationFailure)
            return
        }

        // Reset OAD status
        oadLastStatus = 0u

        // Get the firmware image
        oadDlImage = FirmwareImage(fileContents)

        if (!oadDlImage!!.AllGood) {
            sendFWUpdateComplete(vexFWUpdateStatus.FileError)
            return
        }

        // Clear payload size
        payloadSize = 0

        // Start the download
        if (this.connected && this.oadImgCtrlChar != null && this.oadImgIDChar != null && this.oadImgBlockChar != null) {
            print("Start Download")
            // doDownload sends the first control message; the rest of the transfer is driven by
            // OAD notifications in onCharacteristicChanged.
            downloadState = DLD_STATE_PAY_SIZE
            doDownload()
        }
        else {
            sendFWUpdateComplete(vexFWUpdateStatus.CommunicationFailure)
        }
    }




    // MARK: Download


    fun doDownload() {
        // One step of the transfer per call, chosen by downloadState: PAY_SIZE writes 1 to the
        // control characteristic, IMG_VERIFY writes the image header to the ID characteristic,
        // SEND_BLOCK writes the block at oadNextAddress. It is called again only when the matching
        // OAD notification arrives.
        if (downloadState == DLD_STATE_PAY_SIZE) {
            val imgSizeBytes = ubyteArrayOf(1u)
            writeCharacteristic(this.oadImgCtrlChar!!, imgSizeBytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            UpdateProgress = 0u
        }
        else if (downloadState == DLD_STATE_IMG_VERIFY) {
            // Send firmware image header to device
            oadDlImage!!.printHdr()
            writeCharacteristic(this.oadImgIDChar!!, oadDlImage!!.imgIdRequestData(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }
        else if (downloadState == DLD_STATE_SEND_BLOCK) {
            // Stop if the last received OAD response reports an error
            if (oadLastStatus.toUInt() != 0u && oadLastStatus != vexFWUpdateStatus.OAD_DL_COMPLETE.rawValue ) {
                sendFWUpdateComplete(vexFWUpdateStatus(oadLastStatus)); // end this download
                return
            }

            // Get the next firmware block from the file
            val imgBlock = oadDlImage?.block(oadNextAddress, payloadSize)
            // No block left means the image is done: 4 is written to the control characteristic,
            // and the final result comes with the next control notification whose first byte is 4.
            if (imgBlock == null || imgBlock.isEmpty()) {
                // We finished the download...
                val endDownload = ubyteArrayOf(4u)
                writeCharacteristic(this.oadImgCtrlChar!!, endDownload, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)

                UpdateProgress = 100u
                delegate?.showUpdateProgress(this, 100u)
            }
            else {
                // Send the block
                val UpdateAmount =
                    (oadNextAddress * payloadSize / oadDlImage!!.data.size.toFloat())
                // Progress treats oadNextAddress as a block index: with payloadSize 240,
                // oadNextAddress 50 and a 24000-byte image, 50 * 240 / 24000 = 0.5, so 50.
                UpdateProgress =
                    (100 * UpdateAmount).toUInt().toUByte()

                // Held at 99 so that 100 only appears from the end branch.
                if (UpdateProgress > 99u.toUByte()) {
                    UpdateProgress = 99u.toUByte()
                }

                Log.d(
                    "VEXBLEDeviceManager",
                    "Sending Block: " + oadNextAddress + " Size: " + imgBlock.size + " Done: " + UpdateAmount + ": " + (UpdateProgress)
                )
                delegate?.showUpdateProgress(this, UpdateProgress)

                // Written without a response; the next block goes out when the device's next 0x12
                // control notification arrives.
                writeCharacteristic(
                    this.oadImgBlockChar!!,
                    imgBlock,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                )
            }
        }
        else {
            print("Unknown Download State")
        }
    }

    /**
     * Reverse lookup: returns the first key whose value equals value, or null; linear in the map
     * size.
     */
    private fun <K, V> getKey(map: Map<K, V>, value: V): K? {
        for ((k, v) in map) {
            if (value == v) {
                return k
            }
        }
        return null
    }

    /**
     * Looks the device up in the scanned map, stops scanning and opens GATT on a fresh
     * single-thread executor so the caller is not blocked. Permission or adapter failures return
     * before the state changes.
     */
    fun Connect(device : vexDevice) {
        if (!this.checkBluetoothPermission()) {
            return
        }

        if (mBluetoothAdapter == null) {
            return
        }

        //First get the device from our scanned devices by device ID
        setState(vexConnectionState.Connecting)

        Log.d("VEXBLEDeviceManager", "Trying to Connect to " + device.deviceID.toString())
        this.vexDevices.values.forEach {
            Log.d("VEXBLEDeviceManager", "value: " + it)
            // Matching on the ID bytes, not object identity, lets a copy of a listed vexDevice
            // connect.
            if(  device.deviceID.contentEquals(it.deviceID)){
                val bleDevice = getKey(this.vexDevices, it)

                stopScanning()
                Log.d("VEXBLEDeviceManager", "Scanning Stopped!")
                // gattConnect runs on this worker while Connect returns; the connection result
                // comes later in onConnectionStateChange.
                val executorService = Executors.newFixedThreadPool(1)
                executorService.execute {
                    this@VEXBLEDeviceManager.gattConnect(bleDevice!!)
                }
                Log.d("VEXBLEDeviceManager", "Connecting to peripheral: " +  bleDevice!!.name)
                // Set now for callers; the STATE_CONNECTED callback overwrites it with the entry
                // from vexDevices.
                ConnectedDevice = device
                return
            }
        }
    }

    //Coder Commands
    fun GetCoderUserSettings() {
        // The reply is decoded in the VEXCoderCommandChar branch of onCharacteristicChanged and
        // reported through didUpdateUserSettings.
        if (this.coderCommandChar != null) {
            val getCmd = ubyteArrayOf(ProgramConst.CODER_CMD_GET_USER_SETTINGS)
            writeCharacteristic(this.coderCommandChar!!, getCmd, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
        }
    }

    /**
     * Packet: command, persist flag, preferences version from getUserPrefsVersion for the
     * connected firmware, commandOnBoot raw value, connectToPair flag, then the idle timeout in
     * PuckUtils.UInt32toBytes order. The local copy is updated before the device answers; a
     * failure answer sets it to null.
     */
    fun SetCoderUserSettings(commandOnBoot : vexCoderCommandState, connectToPair : Boolean, idleTimeout : UInt, persist : Boolean) {

        if (this.coderCommandChar != null){
            var idleBytes = PuckUtils.UInt32toBytes(idleTimeout)

            var cmdData = ubyteArrayOf(ProgramConst.CODER_CMD_SET_USER_SETTINGS, (if(persist) 0x01u else 0x00u), getUserPrefsVersion(
                vexProductTypes.VEX_Coder, ConnectedDevice.Version()), commandOnBoot.rawValue, (if(connectToPair) 0x01u else 0x00u), idleBytes[0], idleBytes[1], idleBytes[2], idleBytes[3]);

            if(CurrentCoderUserSettings == null) {
                CurrentCoderUserSettings = CoderUserSettings()
            }
            CurrentCoderUserSettings?.commandOnBoot = commandOnBoot
            CurrentCoderUserSettings?.connectToPair = connectToPair
            CurrentCoderUserSettings?.idleTimeout = idleTimeout


            writeCharacteristic(coderCommandChar!!, cmdData, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
        }
    }

    //Program Commands
    fun SetControlButtonCommand(buttonID : vexButtonValues, pressed : Boolean, buttonCommand : UInt) {
        // Seven bytes: command, button raw value, pressed flag, then the four bytes of
        // buttonCommand.
        if (!IsConnected()) {
            return
        }

        if (this.programCommandChar != null){
            var cmdData = PuckUtils.UInt32toBytes(buttonCommand)
            var sendData = ubyteArrayOf(ProgramConst.PROG_CMD_SET_BUTTON_CMD, buttonID.rawValue, (if (pressed) 0x01u else 0x00u), cmdData[0], cmdData[1], cmdData[2], cmdData[3])
            writeCharacteristic(programCommandChar!!, sendData, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }
    }

    /**
     * Set the Control states of the Connected Device
     * @param leftX NEW byte value of the X axis for the left stick
     * @param leftY NEW byte value of the Y axis for the left stick
     * @param rightX NEW byte value of the X axis for the right stick
     * @param rightY NEW byte value of the Y axis for the right stick
     * @param reserved1 NEW byte value Reserved byte
     * @param reserved2 NEW byte value Reserved byte
     */
    fun SetControlControlValues(
        leftX: UByte = 127u,
        leftY: UByte = 127u,
        rightX: UByte = 127u,
        rightY: UByte = 127u,
        reserved1: UByte = 0u,
        reserved2: UByte = 0u
    ) {
        // Sent without a response; VEXBLEController calls this on every timer tick, passing its
        // two button bytes as reserved1 and reserved2.
        if (this.IsConnected() && programCommandChar != null) {
            val bytesToSend = ubyteArrayOf(  //Create Byte packet to send
                ProgramConst.PROG_CMD_SET_CONTROLL_VALUES, leftX, leftY,
                rightX, rightY, reserved1, reserved2)
            writeCharacteristic(programCommandChar!!, bytesToSend, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) // Write the values to the characteristic, both sticks and reserved bytes
        }
    }

    /**
     * Set Custom style of control stick for Robot.
     * @param newType Dictate the type of drive stick control
     * @param driveSensi Dictate sensitivity of Drive Stick
     * @param turnSensi Dictate sensitivity of Turn Stick
     */
    fun SetControlDriveStickType(newType: vexDriveStickType, driveSensi: UByte = 50u, turnSensi: UByte = 25u) {
        // No IsConnected check; writeCharacteristic still refuses when mGatt is null.
        if (programCommandChar != null) {
            val bytesToSend = ubyteArrayOf( //Create the bytes to send for Programming Characteristic
                ProgramConst.PROG_CMD_SET_STICK_MODE_CMD, newType.rawValue,
                driveSensi, turnSensi
            )
            writeCharacteristic(programCommandChar!!, bytesToSend, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) // Write the values to the characteristic
        }
    }

    /**
     * Save the Current Control configuration to the Robot / Controller
     */
    fun SaveControlSettings() {
        // Likewise relies on writeCharacteristic to refuse when there is no connection.
        if (programCommandChar != null) {
            val bytesToSend = ubyteArrayOf( //Create the bytes to send for Programming Characteristic
                ProgramConst.PROG_CMD_SAVE_CONTROL_CONFIG_CMD
            )
            writeCharacteristic(programCommandChar!!, bytesToSend, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) // Write the values to the characteristic
        }
    }

    /**
     * Checking the alternative devices from a search UUID
     */
    fun CheckAlternateID(deviceID: UInt, searchID: UInt): Boolean {
        // Clears bits 16..23 of searchID before comparing: searchID 0x00AB1234 becomes 0x00001234
        // and matches deviceID 0x1234. deviceID is not masked, so one with any of those bits set
        // never matches.
        return deviceID == (searchID and 0xFF0000U.inv())
    }

    // Get the correct Version of Preferences for the device of interest
    private fun getUserPrefsVersion(productType: vexProductTypes, version: VEXFirmwareVersion): UByte {
        // vexProductTypes.VEX_Coder firmware 1.0.0 with beta below 0x2d (45) gets 1: beta 44 gives
        // 1, beta 45 or version 1.0.1 gives 2. VEX_123_Puck always gets 1 and other types 0. The
        // coder settings reply parser compares its version byte with this same value.
        when (productType) {
            vexProductTypes.VEX_Coder -> {
                return if (version.major == 1.toUByte() && version.minor == 0.toUByte() && version.build == 0.toUByte() &&
                    version.beta < 0x2d.toUByte()) {
                    1.toUByte() //Old V 1.0.0 beta builds
                } else {
                    2.toUByte() //Assume New
                }
            }
            vexProductTypes.VEX_123_Puck -> {
                return 1.toUByte()
            }

            else -> {
                return 0.toUByte()
            }
        }
    }

    /**
     * Path segment of the firmware download URL for the connected product; empty for unknown
     * types.
     */
    private val productName: String
        get() {
            when (ConnectedDevice.productType) {
                vexProductTypes.VEX_Coder -> {
                    return "Coder"
                }
                vexProductTypes.VEX_123_Puck -> {
                    return "123"
                }
                vexProductTypes.VEX_GO -> {
                    return "Go"
                }

                else -> {
                    return "";
                }
            }
        }

    /**
     * Fetches and parses the image on a new thread, so the caller returns at once; a download or
     * parse exception reports FileError, and missing OAD characteristics report
     * CommunicationFailure.
     */
    private fun UpdateDeviceFirmware(fileURL: String) {
        try {
            Thread(Runnable {
                oadLastStatus = 0u
                Log.d(TAG, fileURL)
                try {
                    oadDlImage = FirmwareImage(firmwareUrl(fileURL).readText(Charsets.UTF_8))
                } catch (e: Exception) {
                    Log.e(TAG, "Download Error")
                    sendFWUpdateComplete(vexFWUpdateStatus.FileError)
                    return@Runnable
                }
                while (oadDlImage == null) {
                    sleepWait(20)
                    Log.d(TAG, "Waiting on download & parse to complete")
                }
                Log.d(TAG, "Done Downloading image")
                payloadSize = 0
                // Checked after the download, since the link may have dropped while the image was
                // fetched.
                if (connected && oadImgCtrlChar != null && oadImgIDChar != null && oadImgBlockChar != null) {
                    Log.d(TAG, "Start Download")
                    downloadState = DLD_STATE_PAY_SIZE
                    doDownload()
                } else {
                    sendFWUpdateComplete(vexFWUpdateStatus.CommunicationFailure)
                }
            }).start()
        } catch (e: Exception) {
            Log.e(TAG, "Download Error")
            sendFWUpdateComplete(vexFWUpdateStatus.FileError)
        }
    }

    // Characteristic Work

    /**
     * Write some bytes to the specified characteristic
     * @param characteristic The Characteristic to write
     * @param data The Data to write
     * @return True on success
     */
    internal fun writeCharacteristic(
        characteristic: BluetoothGattCharacteristic?,
        data: UByteArray,
        writeType: Int
    ): Boolean {
        // Returns true when the write is queued, not when it reaches the device; the outcome is
        // only logged. The Runnable runs on the queue thread, and each failure to start calls
        // completedCommand itself because no onCharacteristicWrite will follow.
        if (!checkBluetoothPermission()) {
            return false
        } else if (mGatt == null) {
            Log.e(TAG, "BluetoothGatt is null")
        } else if (characteristic == null) {
            Log.e(TAG, "Characteristic not found")
        } else if (commandQueue!!.add(Runnable {
                lastCommandCharacteristic = "write characteristic " + characteristic.uuid.toString()
                // On API 33+ the write call takes the bytes directly and returns a status code
                // instead of a Boolean.
                if (Build.VERSION.SDK_INT >= 33) {
                    //API33 new method
                    if (mGatt!!.writeCharacteristic(characteristic, data.toByteArray(), writeType) != BluetoothGatt.GATT_SUCCESS) {
                        Log.e(
                            TAG,
                            "ERROR: writeCharacteristic failed for characteristic: " + characteristic.uuid
                        )
                        completedCommand()
                    } else {
                        Log.d(TAG, "Write Initiated (API33+) for " + characteristic.uuid)
                    }
                } else {
                    //Old method is Deprecated in API 33 and above
                    characteristic.value = data.toByteArray()
                    characteristic.writeType = writeType
                    if (!mGatt!!.writeCharacteristic(characteristic)) {
                        Log.e(
                            TAG,
                            "ERROR: writeCharacteristic failed for characteristic: " + characteristic.uuid
                        )
                        completedCommand()
                    } else {
                        //Write Initiated
                        Log.d(TAG, "Write Initiated for " + characteristic.uuid)
                    }
                }
            })) {
            nextCommand()
            return true
        } else {
            Log.e(TAG, "could not enqueue write characteristic command")
        }
        return false
    }

    /**
     * Read the Specified Characteristic
     * @param characteristic The characteristic to read
     * @return True on success
     */
    private fun readCharacteristic(characteristic: BluetoothGattCharacteristic?): Boolean {
        // Same queuing as writeCharacteristic, plus a check for PROPERTY_READ; the value arrives
        // in onCharacteristicRead, which calls completedCommand.
        if (!checkBluetoothPermission()) {
            return false
        } else if (mGatt == null) {
            Log.e(TAG, "BluetoothGatt is null")
        } else if (characteristic == null) {
            Log.e(TAG, "Characteristic not found")
        } else if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            Log.e(TAG, "ERROR: Characteristic cannot be read")
        } else if (commandQueue!!.add(Runnable {
                lastCommandCharacteristic = "read characteristic " + characteristic.uuid.toString()
                if (!mGatt!!.readCharacteristic(characteristic)) {
                    Log.e(
                        TAG,
                        "ERROR: readCharacteristic failed for characteristic: " + characteristic.uuid
                    )
                    completedCommand()
                } else {
                    Log.d(TAG, "reading characteristic " + characteristic.uuid)
                }
            })) {
            nextCommand()
            return true
        } else {
            Log.e(TAG, "ERROR: Could not enqueue read characteristic command")
        }
        return false
    }

    /**
     * Calls didUpdateState synchronously on the caller's thread; delegate!! throws if the delegate
     * was set to null.
     */
    private fun setState(newState: vexConnectionState){
        if(ConnectionState != newState){
            ConnectionState = newState
            delegate!!.didUpdateState(this, ConnectionState)
        }
    }

    ////// Threaded Callbacks

    private fun sendFWUpdateComplete(tempStatus: vexFWUpdateStatus) {
        // Posts to scopePool so the result never reaches the delegate on the GATT or download
        // thread; nothing is sent while delegate is null.
        scopePool.execute(Runnable {
            if (delegate != null) {
                delegate!!.didCompleteFWUpdateWith(this, tempStatus)
            }
        })
    }

    /**
     * Tears down locally: blank ConnectedDevice, cleared characteristics, stopped RSSI timer,
     * closed GATT, emptied device list, state Off, then an emptied command queue. Characteristics
     * are cleared first so senders stop queueing for the closing link.
     */
    private fun disconnect() {
        if (!checkBluetoothPermission()) {
            return
        } else {
            ConnectedDevice = vexDevice(
                "",
                vexProductTypes.Unknown,
                0u,
                0u,
                0u,
                0u, ubyteArrayOf(0u, 0u, 0u, 0u),
                vexDeviceMode.Unknown
            )
            resetCharacteristics()
            if (mRssiTimer != null) {
                mRssiTimer!!.cancel()
                mRssiTimer = null
            }
            if (mGatt != null) {
                mGatt!!.disconnect()
                mGatt!!.close()
                mGatt = null
            }
            vexDevices.clear()
            setState(vexConnectionState.Off)
            // queueCleanup drops every pending command and callbackCleanup runs completedCommand
            // once more, so a later connection starts with an idle queue.
            queueCleanup()
            callbackCleanup()
        }
    }

    // Scanning

    private fun stopScanning() {
        // Failures from stopScan are logged, not thrown.
        if (checkBluetoothPermission()) {
            if (mBluetoothLeScanner != null) {
                try {
                    mBluetoothLeScanner!!.stopScan(mScanCallback)
                } catch (e: Exception) {
                    Log.e(TAG, "Tried to stop scan with exception" + e)
                }
            }
        }
    }

    /**
     * Sets Scanning before anything else, so the state changes even when the adapter or scanner is
     * missing. Starting clears vexDevices and scans with no filters; name filtering happens in
     * mScanCallback.
     */
    private fun startScanning() {
        if (!checkBluetoothPermission()) {
            return
        } else {
            setState(vexConnectionState.Scanning)
            if (mBluetoothAdapter != null && mBluetoothLeScanner != null) {
                if (mBluetoothAdapter!!.isDiscovering) {
                    Log.w(TAG, "Tried to start scan while already running.")
                    return
                }
                vexDevices.clear()
                mBluetoothLeScanner!!.startScan(mScanCallback)
            } else {
                Log.e(TAG, "mBluetoothAdapter/mBluetoothLeScanner is Null")
            }
        }
    }

    // Connection Related Functions

    private fun gattConnect(device: BluetoothDevice) {
        // Closes any earlier GATT first, calling Stop if that throws, empties the command queue,
        // then connects with autoConnect false over the LE transport with this object as the
        // callback.
        if (!checkBluetoothPermission()) {
            return
        } else {
            if (mGatt != null) {
                try {
                    mGatt!!.disconnect()
                    mGatt!!.close()
                }catch(e: Exception){
                    Log.e(TAG, "Failed to close old connection: Error:" + e)
                    Stop()  //Force Stop the BLE Manager
                }
                mGatt = null
            }
            queueCleanup()
            callbackCleanup()
            mGatt = device.connectGatt(activity, false, this, BluetoothDevice.TRANSPORT_LE)
        }
    }

    // Parses the per port records of a port command status message into lastPortCommandStatus
    // and reports the result to the delegate.
    private fun processPortCommandStatus(data : UByteArray) {

            // Walks records of [header, active command, byte count, payload]. Header 0x23 gives
            // port 3 from the low nibble and device type 0x20 from the high nibble, kept in place
            // rather than shifted.
            var bi: Int = 0
            //0byte is field term '00'
    /*
        per port
                BYTE    [0] Port number.
                    Device Type is bits 4-7.
                    Port number is bits 0-3
                BYTE    [1] Active command for this port.
                BYTE    [2] count of bytes after this byte.
                BYTE[]  [3+] per device type data.
     */

            while( bi < data.size ) {
                if (data[bi] == 0.toUByte()) break //0byte is field term '00'

                val port = (data[bi].toInt() and 0x0F)

                val deviceid = (data[bi].toInt() and 0x0F.inv()).toUByte()
                bi += 1
                // Stops at a port above 4, since ports has five slots, or when fewer than two
                // bytes follow the header.
                if (port > 4 || data.size <= bi + 1 ) {
                    break
                }

                val activeCommand = data[bi]

                val byteCount = data[bi + 1]
                bi += 2

                // Created on the first record and kept, so each port slot holds its latest record
                // across notifications.
                if (lastPortCommandStatus == null) {
                    lastPortCommandStatus = vexBotCommandStatus()
                }

                if (vexPortDeviceID(deviceid) == vexPortDeviceID.Motor) {
                    //must have at least the motor data size
                    if (byteCount.toInt() >= 8 && data.size >= bi + byteCount.toInt()) {
                        // Motor payload: signed current and velocity bytes, position as a
                        // little-endian 32-bit value in bytes 2..5, then flags and mode bits;
                        // exactly 8 bytes are consumed.
                        val status = vexPortCommandMotorStatus()
                        status.portNumber = port.toUByte()
                        status.deviceID = deviceid
                        status.activeCommand = activeCommand
                        status.current = data[bi + 0].toByte().toShort()
                        status.velocity = data[bi + 1].toByte().toShort()
                        status.position =
                            ((data[bi + 5].toInt() and 0xFF) shl 24) +
                            ((data[bi + 4].toInt() and 0xFF) shl 16) +
                            ((data[bi + 3].toInt() and 0xFF) shl 8) +
                            (data[bi + 2].toInt() and 0xFF)

                        status.flags = (data[bi + 6])
                        status.modeBits = (data[bi + 7])
                        bi += 8

                        //increment the update counter
                        if ((lastPortCommandStatus!!.ports.get(port).updateCounter.toInt() and 0xFF) < 0xFF) {
                            // Counts records per port, wrapping from 255 to 0: a previous 254
                            // gives 255, a previous 255 gives 0.
                            status.updateCounter =
                                ((lastPortCommandStatus!!.ports.get(port).updateCounter.toInt() and 0xFF) + 1).toUByte()
                        } else {
                            status.updateCounter = 0.toUByte()
                        }

                        // Replaces the port's slot, so a different device type on a port swaps in
                        // a different status subclass.
                        lastPortCommandStatus!!.ports.set(port, status)
                        continue
                    }
                } else if (vexPortDeviceID(deviceid) == vexPortDeviceID.Magnet) {
                    //must have at least the data size
                    if (byteCount.toInt() >= 2 && data.size >= bi + byteCount.toInt()) {
                        // Magnet payload: signed PWM then flags; 2 bytes consumed.
                        val status = vexPortCommandMagnetStatus()
                        status.portNumber = port.toUByte()
                        status.deviceID = deviceid
                        status.activeCommand = activeCommand
                        status.PWM = (data[bi + 0].toByte())
                        status.flags = (data[bi + 1])
                        bi += 2

                        //increment the update counter
                        if ((lastPortCommandStatus!!.ports.get(port).updateCounter.toInt() and 0xFF) < 0xFF) {
                            status.updateCounter =
                                ((lastPortCommandStatus!!.ports.get(port).updateCounter.toInt() and 0xFF) + 1).toUByte()
                        } else {
                            status.updateCounter = 0.toUByte()
                        }
                        lastPortCommandStatus!!.ports.set(port, status)
                        continue
                    }
                } else if (vexPortDeviceID(deviceid) == vexPortDeviceID.Bumper) {
                    //must have at least the data size
                    if (byteCount.toInt() >= 3 && data.size >= bi + byteCount.toInt()) {
                        // Bumper payload: signed PWM, state, flags; 3 bytes consumed.
                        val status = vexPortCommandBumperStatus()
                        status.portNumber = port.toUByte()
                        status.deviceID = deviceid
                        status.activeCommand = activeCommand
                        status.PWM = (data[bi + 0].toByte())
                        status.state = (data[bi + 1])
                        status.flags = (data[bi + 2])
                        bi += 3

                        //increment the update counter
                        if ((lastPortCommandStatus!!.ports.get(port).updateCounter.toInt() and 0xFF) < 0xFF) {
                            status.updateCounter =
                                ((lastPortCommandStatus!!.ports.get(port).updateCounter.toInt() and 0xFF) + 1).toUByte()
                        } else {
                            status.updateCounter = 0.toUByte()
                        }
                        lastPortCommandStatus!!.ports.set(port, status)
                        continue
                    }
                } else if (vexPortDeviceID(deviceid) == vexPortDeviceID.Sound) {
                    //must have at least the data size
                    if (byteCount.toInt() >= 2 && data.size >= bi + byteCount.toInt()) {
                        // Sound payload: sound type then sound ID; 2 bytes consumed.
                        val status = vexPortCommandSoundStatus()
                        status.portNumber = port.toUByte()
                        status.deviceID = deviceid
                        status.activeCommand = activeCommand
                        status.soundType = (data[bi + 0])
                        status.soundID = (data[bi + 1])
                        bi += 2

                        //increment the update counter
                        if ((lastPortCommandStatus!!.ports.get(port).updateCounter.toInt() and 0xFF) < 0xFF) {
                            status.updateCounter =
                                ((lastPortCommandStatus!!.ports.get(port).updateCounter.toInt() and 0xFF) + 1).toUByte()
                        } else {
                            status.updateCounter = 0.toUByte()
                        }
                        lastPortCommandStatus!!.ports.set(port, status)
                        continue
                    }
                } else if (vexPortDeviceID(deviceid) == vexPortDeviceID.Drive123) {
                    //must have at least the drivetrain data size
                    if (byteCount.toInt() >= 13 && data.size >= bi + byteCount.toInt()) {
                        // Drive123 payload: signed battery byte (stored on the whole status, which
                        // also gets the BOT_123 preset), flags, signed velocity, 16-bit heading in
                        // bytes 3..4, 32-bit position in 5..8, button state, pressed and released
                        // events, colour index; 13 bytes consumed.
                        val status = vexPortCommand123BotStatus()
                        status.portNumber = port.toUByte()
                        status.deviceID = deviceid
                        status.activeCommand = activeCommand

                        lastPortCommandStatus!!.configPreset = vexRobotConfigPreset.BOT_123
                        lastPortCommandStatus!!.battery = data[bi + 0].toByte().toFloat()

                        status.flags = data[bi + 1]
                        status.velocity = data[bi + 2].toByte().toShort()
                        status.heading = (((data[bi + 4].toInt() and 0xFF) shl 8) +
                                (data[bi + 3].toInt() and 0xFF)).toShort()
                        status.position =
                            ((data[bi + 8].toInt() and 0xFF) shl 24) +
                                    ((data[bi + 7].toInt() and 0xFF) shl 16) +
                                    ((data[bi + 6].toInt() and 0xFF) shl 8) +
                                    (data[bi + 5].toInt() and 0xFF)

                        status.buttonState = data[bi + 9]
                        status.pressedEvents = data[bi + 10]
                        status.releasedEvents = data[bi + 11]
                        status.colorIndex = vexTouchLEDColorIndex(data[bi + 12])

                        bi += 13

                        //increment the update counter
                        if ((lastPortCommandStatus!!.ports.get(port).updateCounter.toInt() and 0xFF) < 0xFF) {
                            status.updateCounter =
                                ((lastPortCommandStatus!!.ports.get(port).updateCounter.toInt() and 0xFF) + 1).toUByte()
                        } else {
                            status.updateCounter = 0.toUByte()
                        }
                        lastPortCommandStatus!!.ports.set(port, status)
                        continue
                    }
                } else if (vexPortDeviceID(deviceid) == vexPortDeviceID.Motor123) {
                    //must have at least the motor data size
                    if (byteCount.toInt() >= 7 && data.size >= bi + byteCount.toInt()) {
                        // Motor123 payload: signed velocity, 32-bit position in bytes 1..4, flags,
                        // mode bits; 7 bytes consumed, and the whole status gets the BOT_123
                        // preset.
                        val status = vexPortCommandMotorStatus()
                        status.portNumber = port.toUByte()
                        status.deviceID = deviceid
                        status.activeCommand = activeCommand

                        lastPortCommandStatus!!.configPreset = vexRobotConfigPreset.BOT_123

                        status.velocity = data[bi + 0].toByte().toShort()
                        status.position =
                            ((data[bi + 4].toInt() and 0xFF) shl 24) +
                                    ((data[bi + 3].toInt() and 0xFF) shl 16) +
                                    ((data[bi + 2].toInt() and 0xFF) shl 8) +
                                    (data[bi + 1].toInt() and 0xFF)
                        status.flags = (data[bi + 5])
                        status.modeBits = (data[bi + 6])
                        bi += 7

                        //increment the update counter
                        if ((lastPortCommandStatus!!.ports.get(port).updateCounter.toInt() and 0xFF) < 0xFF) {
                            status.updateCounter =
                                ((lastPortCommandStatus!!.ports.get(port).updateCounter.toInt() and 0xFF) + 1).toUByte()
                        } else {
                            status.updateCounter = 0.toUByte()
                        }
                        lastPortCommandStatus!!.ports.set(port, status)
                        continue
                    }
                } else if (vexPortDeviceID(deviceid) == vexPortDeviceID.DriveTrain) {
                    //must have at least the drivetrain data size
                    if (byteCount == 10.toUByte() && data.size >= bi + byteCount.toInt()) {
                        // Drive train records must be exactly 10 bytes (full) or 5 (short).
                        // Battery and preset go on the whole status, then flags, signed velocity,
                        // 16-bit heading in 4..5 and 32-bit position in 6..9.
                        val status = vexPortCommandDriveStatus()
                        status.portNumber = port.toUByte()
                        status.deviceID = deviceid
                        status.activeCommand = activeCommand
                        lastPortCommandStatus?.battery = data[bi + 0].toByte().toFloat()
                        lastPortCommandStatus?.configPreset =
                            vexRobotConfigPreset(data[bi + 1].toUByte())
                        status.flags = data[bi + 2]
                        status.velocity = data[bi + 3].toByte().toShort()
                        status.heading = (((data[bi + 5].toInt() and 0xFF) shl 8) +
                                (data[bi + 4].toInt() and 0xFF)).toShort()
                        status.position =
                            ((data[bi + 9].toInt() and 0xFF) shl 24) +
                                    ((data[bi + 8].toInt() and 0xFF) shl 16) +
                                    ((data[bi + 7].toInt() and 0xFF) shl 8) +
                                    (data[bi + 6].toInt() and 0xFF)
                        bi += 10

                        //increment the update counter
                        if ((lastPortCommandStatus!!.ports.get(port).updateCounter.toInt() and 0xFF) < 0xFF) {
                            status.updateCounter =
                                ((lastPortCommandStatus!!.ports.get(port).updateCounter.toInt() and 0xFF) + 1).toUByte()
                        } else {
                            status.updateCounter = 0.toUByte()
                        }
                        lastPortCommandStatus!!.ports.set(port, status)
                        continue
                    } else if (byteCount == 5.toUByte() && data.size >= bi + byteCount.toInt()) {
                        //short record without velocity and position

                        val status = vexPortCommandDriveStatus()
                        // Short record: battery, preset, flags and heading in bytes 3..4; velocity
                        // and position are not set on the new status.
                        status.portNumber = port.toUByte()
                        status.deviceID = deviceid
                        status.activeCommand = activeCommand
                        lastPortCommandStatus?.battery = data[bi + 0].toByte().toFloat()
                        lastPortCommandStatus?.configPreset =
                            vexRobotConfigPreset(data[bi + 1].toUByte())
                        status.flags = data[bi + 2]
                        status.heading = (((data[bi + 4].toInt() and 0xFF) shl 8) +
                                (data[bi + 3].toInt() and 0xFF)).toShort()
                        bi += 5

                        //increment the update counter
                        if ((lastPortCommandStatus!!.ports.get(port).updateCounter.toInt() and 0xFF) < 0xFF) {
                            status.updateCounter =
                                ((lastPortCommandStatus!!.ports.get(port).updateCounter.toInt() and 0xFF) + 1).toUByte()
                        } else {
                            status.updateCounter = 0.toUByte()
                        }
                        lastPortCommandStatus!!.ports.set(port, status)
                        continue
                    }
                }
            }
        // The delegate receives the shared lastPortCommandStatus itself, once per notification,
        // even when this notification added no record.
        if( lastPortCommandStatus != null)
            scopePool.execute(Runnable { delegate!!.didUpdatePortCommand(this@VEXBLEDeviceManager, lastPortCommandStatus!!) })
    }

    /**
     * Needs 18 bytes; shorter notifications are dropped without a callback.
     */
    private fun processProgramSensorStatus(value: UByteArray) {
        if (value.size >= 18) {

            var status = vexProgramSensorStatus()
            // Each axis is a little-endian 16-bit pair read as signed: bytes 0xFF 0xFF give -1,
            // 0x10 0x00 gives 16.
            status.accX = (((value[1].toUInt() and 0xFF.toUInt()) shl 8) + ((value[0].toUInt() and 0xFF.toUInt()))).toUShort().toShort()
            status.accY = (((value[3].toUInt() and 0xFF.toUInt()) shl 8) + ((value[2].toUInt() and 0xFF.toUInt()))).toUShort().toShort()
            status.accZ = (((value[5].toUInt() and 0xFF.toUInt()) shl 8) + ((value[4].toUInt() and 0xFF.toUInt()))).toUShort().toShort()
            status.gyroX = (((value[7].toUInt() and 0xFF.toUInt()) shl 8) + ((value[6].toUInt() and 0xFF.toUInt()))).toUShort().toShort()
            status.gyroY = (((value[9].toUInt() and 0xFF.toUInt()) shl 8) + ((value[8].toUInt() and 0xFF.toUInt()))).toUShort().toShort()
            status.gyroZ = (((value[11].toUInt() and 0xFF.toUInt()) shl 8) + ((value[10].toUInt() and 0xFF.toUInt()))).toUShort().toShort()
            // pitch, roll and yaw are signed bytes scaled by 1.41 and truncated: 100 gives 141,
            // -128 gives -180.
            status.pitch = (value[12].toByte() * 1.41).toInt().toShort()
            status.roll = (value[13].toByte() * 1.41).toInt().toShort()
            status.yaw = (value[14].toByte() * 1.41).toInt().toShort()
            // hue is an unsigned byte scaled the same way: 200 gives 282.
            status.hue = (value[15].toFloat() * 1.41).toUInt().toUShort()
            status.brightness = value[16].toUByte()
            status.proximity = value[17].toUByte()

            // Optional floor value, little-endian, only when at least 20 bytes arrived; otherwise
            // it is left unset.
            if (value.size >= 20) {
                status.floor = (((value[19].toUInt() shl 8)) + (value[18].toUInt())).toUShort()
            }

            lastProgramSensorStatus = status

            scopePool.execute {
                delegate!!.didUpdateProgramSensor(this@VEXBLEDeviceManager, status)
            }
        }
    }

    /**
     * Scans the notification for acks laid out as 0xAA, ack byte, command, argument bytes; several
     * may share one notification, and a user settings reply ends the scan. Each ack goes to the
     * delegate through scopePool.
     */
    private fun processProgramCommandAck(value: UByteArray) {
        print("got Prog Ack")

        var i = 0
        while (i < value.size) {
            // A header needs at least three bytes after it (ack, command and one argument byte) to
            // be parsed.
            if ((value[i].toUByte() == 0xAA.toUByte()) && (i + 3 < value.size)) {
                // get ack and command from stream
                val ack = vexAckValue(value[i+1])
                val command = value[i+2]
                if (command == ProgramConst.PROG_CMD_GET_USER_SETTINGS) {
                    val argumentBytes = value[i+3].toUByte()

                    // Settings need bytes up to i+11: argument count at i+3, version at i+4,
                    // volume at i+5, idle timeout at i+8..i+11, little-endian, so E0 93 04 00
                    // gives 300000.
                    if (i + 11 >= value.size) {

                        // packet too short to hold the settings: clear the user settings and report it
                        Current123RobotUserSettings = null

                        // send
                        scopePool.execute {
                            delegate!!.didUpdateUserSettings(
                                this@VEXBLEDeviceManager,
                                vexUserSettingsUpdateStatus.PARSE_ERROR
                            )
                        }
                        return
                    }

                    val versionMajor = value[i+4].toUByte()

                    // Only settings layout version 1 is accepted, the same value
                    // Set123RobotUserSettings writes in that position.
                    if (versionMajor != 1.toUByte()) {

                        // unsupported settings version: clear the user settings and report it
                        Current123RobotUserSettings = null

                        // send
                        scopePool.execute {
                            delegate!!.didUpdateUserSettings(
                                this@VEXBLEDeviceManager,
                                vexUserSettingsUpdateStatus.VERSION_ERR
                            )
                        }
                        return
                    }

                    val soundVolume = value[i+5].toUByte()

                    // An argument count of 7 or less is rejected even though the length check
                    // above passed.
                    if (argumentBytes <= 7.toUByte()) {

                        // too few argument bytes to parse: clear the user settings and report it
                        Current123RobotUserSettings = null

                        // send
                        scopePool.execute {
                            delegate!!.didUpdateUserSettings(
                                this@VEXBLEDeviceManager,
                                vexUserSettingsUpdateStatus.PARSE_ERROR
                            )
                        }
                        return
                    }

                    if (Current123RobotUserSettings == null) {
                        Current123RobotUserSettings = vex123RobotUserSettings()
                    }

                    // idle timeout is sent little-endian in bytes 8..11
                    Current123RobotUserSettings?.idleTimeout = value[i+11].toUInt().shl(24) + value[i+10].toUInt().shl(16) +
                                value[i+9].toUInt().shl(8) + value[i+8].toUInt()

                    Current123RobotUserSettings?.soundVolume = soundVolume
                    Log.d(
                        "VEXBLEDeviceManager",
                        "RX 123 User Settings: Timeout: ${Current123RobotUserSettings?.idleTimeout ?: 0} Volume: ${Current123RobotUserSettings?.soundVolume ?: 0}"
                    )

                    //  send
                    scopePool.execute {
                        delegate!!.didUpdateUserSettings(
                            this@VEXBLEDeviceManager,
                            vexUserSettingsUpdateStatus.SUCCESS
                        )
                    }
                    // Returns after one settings reply, so any ack after it in the same
                    // notification is not parsed.
                    return

                } else if (command == ProgramConst.PROG_CMD_EXE_SINGLE) {
                    // a single step was ACKed
                    // the argument takes up to four bytes, unless an 0xAA 0x76 pair
                    // shows that the next packet starts within them
                    var argument: UInt = value[i+3].toUInt()
                    // With at least four bytes from the argument start, all four form a
                    // little-endian argument unless bytes i+4..i+5 or i+5..i+6 are 0xAA 0x76, a
                    // header followed by the success ack value 118; then only one byte is used.
                    if (i + 6 < value.size) {
                        var hasFoundFlowControlByte = true
                        for (j in 1 until 3)
                        {
                            if ((value[i+3+j].toUByte() == 0xAA.toUByte()) &&
                                (value[i+4+j].toUByte() == 0x76.toUByte()))
                            {
                                hasFoundFlowControlByte = false
                            }
                        }

                        if (hasFoundFlowControlByte) {
                            argument = argument + (value[i+4].toUInt().shl(8))
                            argument = argument + (value[i+5].toUInt().shl(16))
                            argument = argument + (value[i+6].toUInt().shl(24))
                            // i then lands on the last argument byte, and the loop's i++ moves
                            // past it.
                            i += 6
                        } else {
                            i += 3
                        }
                    } else {
                        // Short packet: a second argument byte is used only if present and not
                        // 0xAA, giving low byte i+3 and high byte i+4.
                        if ((i+4 < value.size) && (value[i+4].toUByte() != 0xAA.toUByte())) {
                            argument = (value[i+4].toUInt().shl(8)) + value[i+3].toUShort().toUInt()
                            i += 4
                        } else {
                            i += 3
                        }
                    }

                    // send
                    scopePool.execute {
                        delegate!!.didReceiveAckStatus(this@VEXBLEDeviceManager, ack, command, argument)
                    }

                } else {
                    // walk the stream forward to see if optional following bytes are present for an argument
                    // note that these won't be present on basic ACKs with just an ID, not a stack layer value
                    var argument: UInt = value[i+3].toUInt()
                    // Example: AA 76 c 34 12 yields argument 0x1234 and moves past the 12; AA 76 c
                    // 34 AA ... yields 0x34 and resumes at that next AA.
                    if ((i+4 < value.size) && (value[i+4].toUByte() != 0xAA.toUByte())) {

                        val high: UShort = (value[i+4].toUShort().toUInt().shl(8)).toUShort()
                        val low: UShort = value[i+3].toUShort()
                        argument = high.toUInt() + low.toUInt()
                        i += 4
                    } else {
                        i += 3
                    } // end we have some more data for an argument

                    // send
                    scopePool.execute {
                        delegate!!.didReceiveAckStatus(this@VEXBLEDeviceManager, ack, command, argument)
                    }
                } // end if standard argument ack
            } // end if has valid struct and more data
            i++
        } // end loop array of bytes
    }

    /**
     * Decodes the bytes as UTF-8 and logs each carriage-return-separated line; nothing reaches the
     * delegate.
     */
    private fun processDevLog(value: UByteArray) {
        val lines = value.toByteArray().decodeToString().split("\r")

        for (s in lines) {
            Log.d("VEXBLEDeviceManager", "Log: " + s)
        }
    }

    // Calls the hidden BluetoothGatt.refresh() to clear the cached services of the device
    private fun refreshDeviceCache(gatt: BluetoothGatt): Boolean {
        // Returns false when the hidden method is missing or throws, and its own result otherwise.
        var refreshed = false
        return try {
            val refresh = gatt.javaClass.getMethod("refresh")
            refreshed = refresh.invoke(gatt) as Boolean
            Log.i("VEXBLEDeviceManager", "Gatt cache refresh successful: " + refreshed)
            refreshed
        } catch (e: Exception) {
            Log.e("VEXBLEDeviceManager", "An exception occured while refreshing device " + e)
            refreshed
        }
    }

    // Vex  Gatt Callback
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Without the permissions the callback is ignored and another permission request is
        // raised.
        if (checkBluetoothPermission()) {

            if ((newState == BluetoothProfile.STATE_CONNECTED)) {
                stopScanning()
                // The device must still be in vexDevices from the scan; the !! throws if the map
                // was cleared in between.
                ConnectedDevice = vexDevices.get(gatt.device)!!
                connected = true
                // Discovery is retried once, 1250 ms later on the main thread, if the first
                // request is refused. ConnectionState only becomes Connected in
                // onServicesDiscovered.
                if (mGatt!!.discoverServices()) {
                    Log.d("VEXBLEDeviceManager", "Discovering Services")
                } else {
                    Log.e("VEXBLEDeviceManager", "Failed to discover Services, Retrying")
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            if (mGatt!!.discoverServices()) {
                                Log.d("VEXBLEDeviceManager", "Discovering Services, Post Delayed")
                            } else {
                                Log.e("VEXBLEDeviceManager", "Failed to discover Services, Android Device Hardware Fail")
                            }
                        }, 1250
                    )
                }

                // Starts after 5 s and queues an RSSI read every 2 s; exceptions are swallowed
                // because one escaping a TimerTask kills the Timer's thread.
                if (mRssiTimer == null) {
                    var delay: Long = 5000
                    var period: Long = 2000
                    mRssiTimer = Timer()

                    val rssiTask: TimerTask = object : TimerTask() {
                        override fun run() {
                            try {
                                readRSSI()
                            } catch (ex: Exception) {

                            }
                        }
                    }

                    mRssiTimer!!.schedule(rssiTask, delay, period)
                }

            } else {
                // Every other state, DISCONNECTING included, takes this teardown branch.
                if (newState == BluetoothProfile.STATE_CONNECTING) {
                    setState(vexConnectionState.Connecting)
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    setState(vexConnectionState.Off)
                    // Releases the command whose callback will not come over a dropped link.
                    completedCommand()
                }

                if (mRssiTimer != null) {
                    mRssiTimer?.cancel()
                    mRssiTimer = null
                }

                connected = false
                // Characteristic fields go null here, so senders stop queueing until the next
                // discovery refills them.
                resetCharacteristics()

                ConnectedDevice = vexDevice("", vexProductTypes.Unknown, 0u, 0u, 0u, 0u,
                    ubyteArrayOf(0u, 0u, 0u, 0u), vexDeviceMode.Unknown)
                deviceInfo = vexDeviceInfo()
                // Rescans unless Stop has turned this off; queueCleanup then drops commands meant
                // for the lost link.
                if (scanAfterDisconnecting) {
                    startScanning()
                }
                queueCleanup()
                callbackCleanup()
            }

            Log.d("VEXBLEDeviceManager", "Sent didUpdate_vexConnectionState: " + ConnectionState)

            // While started, a disconnect rescans if Bluetooth is still on, otherwise calls Stop
            // and reports Off.
            if (started && newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (mBluetoothAdapter!!.isEnabled) {
                    startScanning()
                } else {
                    Stop()
                    setState(vexConnectionState.Off)
                }
            }
        }
    }

    /**
     * Stores every known characteristic and queues its first reads and subscriptions in discovery
     * order; the optional ones subscribe only when their Enable flag is already set. requestMTU is
     * queued last, even after a failed discovery, so it runs after all of them.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (!checkBluetoothPermission()) return
        super.onServicesDiscovered(gatt, status)
        if (status == BluetoothGatt.GATT_SUCCESS) {
            for (service in gatt.services!!) {
                Log.d(TAG,"Service:" + service.uuid)
                if (service == null) {
                    //shouldn't happen
                    mGatt!!.discoverServices()
                    break
                }
                for (characteristic in service.characteristics) {
                    val uuidStr = characteristic.uuid.toString()
                    Log.d(TAG,"Characteristic:" + characteristic.uuid)

                    /* Store the known characteristics, reading or subscribing
                    to the ones that need it
                     */
                    if (uuidStr == VEXSensorStatusShortChar.toString()) {
                        sensorStatusShortChar = characteristic
                        if (subscribeSensor) {
                            registerNotify(characteristic)
                        }
                    }
                    else if (uuidStr == DevInfoLogChar.toString()) {
                        // The log characteristic is always subscribed; its lines go to
                        // processDevLog.
                        registerNotify(characteristic)
                    }
                    else if (uuidStr == DevInfoStatusChar.toString()) {
                        devInfoStatusChar = characteristic
                        // Status and firmware characteristics are kept for the later Request
                        // methods and also read once now.
                        readCharacteristic(characteristic)
                    } else if (uuidStr == DevInfoFirmwareChar.toString()) {
                        devInfoFirmwareChar = characteristic
                        readCharacteristic(characteristic)
                    } else if (uuidStr == DevInfoSoftwareChar.toString()) {
                        readCharacteristic(characteristic)
                    } else if (uuidStr == DevInfoModelNumberChar.toString()) {
                        readCharacteristic(characteristic)
                    } else if (uuidStr == DevInfoSystemIDChar.toString()) {
                        readCharacteristic(characteristic)
                    } else if (uuidStr == DevInfoSerialNumberChar.toString()) {
                        // Serial number and hardware revision are read and subscribed; either one
                        // sets deviceInfo.name, so whichever is decoded last wins.
                        readCharacteristic(characteristic)
                        registerNotify(characteristic)
                    } else if (uuidStr == DevInfoHardwareRevChar.toString()) {
                        readCharacteristic(characteristic)
                        registerNotify(characteristic)
                    } else if (uuidStr == VEXSensorGyroDetailsChar.toString()) {
                        sensorGryoDetailsChar = characteristic
                        if (subscribeGyro) {
                            registerNotify(characteristic)
                        }
                    } else if (uuidStr == VEXSensorGryoCMDChar.toString()) {
                        sensorCommandChar = characteristic
                    } else if (uuidStr == VEXSensorRegWriteChar.toString()) {
                        sensorRegWriteChar = characteristic
                        // Always subscribed, so its notifications reach didUpdateSensorReg.
                        registerNotify(characteristic)
                    } else if (uuidStr == VEXSensorPortDetailsChar.toString()) {
                        sensorPortDetailChar = characteristic
                        if (subscribePortDetails) {
                            registerNotify(characteristic)
                        }
                    } else if (uuidStr == VEXProgramCommandChar.toString()) {
                        programCommandChar = characteristic
                        // Always subscribed: acks and user settings replies come back as
                        // notifications on it.
                        registerNotify(characteristic)
                    } else if (uuidStr == VEXCoderCommandChar.toString()) {
                        coderCommandChar = characteristic
                        registerNotify(characteristic)
                    } else if (uuidStr == VEXProgramStatusChar.toString()) {
                        programStatusChar = characteristic
                        if (subscribeProgramStatus) registerNotify(characteristic)

                    } else if (uuidStr == VEXProgramBotStatusChar.toString()) {
                        programBotStatusChar = characteristic
                        if (subscribeProgramBotStatus) registerNotify(characteristic)
                        // Finding this characteristic marks the connection usable, except in
                        // update mode, where the OAD block characteristic does so.
                        if (ConnectedDevice.deviceMode != vexDeviceMode.Update) {
                            setState(vexConnectionState.Connected)
                        }
                    } else if (uuidStr == VEXProgramBotConfigChar.toString()) {
                        programBotConfigChar = characteristic
                    } else if (uuidStr == NewResetCharacteristic.toString()) {
                        resetChar = characteristic
                    } else if (uuidStr == OADImgIDChar.toString() || uuidStr == OADImgIDCharV2.toString()) {
                        oadImgIDChar = characteristic
                        // Both ID and control characteristics are subscribed because the OAD
                        // transfer advances on their notifications.
                        registerNotify(characteristic)
                    } else if (uuidStr == OADImgCtrlChar.toString() || uuidStr == OADImgCtrlCharV2.toString()) {
                        oadImgCtrlChar = characteristic
                        registerNotify(characteristic)
                    } else if (uuidStr == OADImgBlockChar.toString() || uuidStr == OADImgBlockCharV2.toString()) {
                        // Only stored, not subscribed; blocks are written to it without a
                        // response.
                        oadImgBlockChar = characteristic
                        //only if something is off.
                        if (ConnectionState != vexConnectionState.Connected) {
                            setState(vexConnectionState.Connected)
                        }
                    } else if (uuidStr == VEXRFTestCmdChar.toString()) {
                        rfTestCmd = characteristic
                    } else if (uuidStr == VEXCoderStatusChar.toString()) {
                        // Finding VEXCoderStatusChar also marks the connection usable, and its
                        // notifications feed didUpdateCoderStatus.
                        coderStatusChar = characteristic
                        if (ConnectionState != vexConnectionState.Connected) {
                            setState(vexConnectionState.Connected)
                        }
                        registerNotify(characteristic)
                    } else if (uuidStr == VEXProgramSensorStatusChar.toString()) {
                        programSensorStatusChar = characteristic
                        if (subscribeProgramSensorStatus) registerNotify(characteristic)
                    }
                    else if (uuidStr == VEXProgramPortCmdStausChar.toString()) {
                        programPortCmdStatusChar = characteristic
                        if (subscribeProgramPortCommandStatus) registerNotify(characteristic)
                    }
                }
            }
        } else {
            Log.e(TAG, "Service discovery failed. status = $status")
        }
        this.requestMTU()
    }

    /**
     * Queues enabling notifications: the local setCharacteristicNotification first, then
     * ENABLE_NOTIFICATION_VALUE written to the CCC descriptor. The command ends in
     * onDescriptorWrite or, when a step fails or the descriptor is missing, in a direct
     * completedCommand call.
     */
    private fun registerNotify(characteristic: BluetoothGattCharacteristic?): Boolean {
        if (!checkBluetoothPermission()) return false
        // The standard Bluetooth Client Characteristic Configuration descriptor UUID.
        val CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        if (mGatt == null) {
            Log.e(TAG, "BluetoothGatt is null")
            return false
        }
        if (characteristic == null) {
            return false
        }

        // Use the queue for the writeDescriptor command
        val success = commandQueue!!.add(
            Runnable {
                lastCommandCharacteristic = "registerNotify " + characteristic.uuid
                if (!mGatt!!.setCharacteristicNotification(characteristic, true)) {
                    Log.e(TAG, "Failed to register notification for " + characteristic.uuid)
                    // No descriptor write follows a failed local enable, so the command ends here.
                    completedCommand()
                    return@Runnable
                }

                val descriptor = characteristic.getDescriptor(CCC)


                // Characteristics without the CCC descriptor cannot be subscribed; the local
                // enable above stays in place.
                if (descriptor != null) {
                    if (Build.VERSION.SDK_INT >= 33) {
                        if (mGatt!!.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) != BluetoothStatusCodes.SUCCESS) {
                            completedCommand()
                            Log.e(TAG, "Failed to set client characteristic notification (API33+) for " + characteristic.uuid)
                        }
                    } else {
                        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        if (!mGatt!!.writeDescriptor(descriptor)) {
                            completedCommand()
                            Log.e(TAG, "Failed to set client characteristic notification for " + characteristic.uuid)
                        }
                    }
                } else {
                    Log.e(TAG, "Set notification failed for " + characteristic.uuid)
                    completedCommand()
                }

            }
        )

        if (success) {
            //success so lets move this thing along
            nextCommand()
        } else {
            Log.e(TAG, "could not enqueue write descriptor command")
        }

        return success
    }

    /**
     * Mirror of registerNotify that writes DISABLE_NOTIFICATION_VALUE; a missing descriptor
     * completes the command at once.
     */
    private fun removeNotify(characteristic: BluetoothGattCharacteristic?) {
        if (!checkBluetoothPermission()) return
        if (mGatt == null) {
            Log.e(TAG, "BluetoothGatt is null")
            return
        }

        if (characteristic != null) {
            commandQueue!!.add(
                Runnable {
                    lastCommandCharacteristic = "remove notify characteristic " + characteristic.uuid
                    if (!mGatt!!.setCharacteristicNotification(characteristic, false)) {
                        Log.e(TAG, "Failed to stop notification for " + characteristic.uuid)
                        completedCommand()
                    } else {
                        // Then write to descriptor
                        val cccDescriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                        if (cccDescriptor != null) {
                            if (Build.VERSION.SDK_INT >= 33) {
                                if (mGatt!!.writeDescriptor(cccDescriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) != BluetoothStatusCodes.SUCCESS) {
                                    completedCommand()
                                    Log.e(TAG, "Failed to set client characteristic notification (API33+) for " + characteristic.uuid)
                                }
                            } else {
                                cccDescriptor.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                                if (!mGatt!!.writeDescriptor(cccDescriptor)) {
                                    completedCommand()
                                    Log.e(TAG, "Failed to set client characteristic notification for " + characteristic.uuid)
                                }
                            }
                        } else {
                            completedCommand()
                        }
                    }
                }
            )
        } else {
            Log.e(TAG, "Characteristic not found")
        }
    }

    /**
     * Completes the queued command whatever the status, so a failed subscription is only visible
     * in the log.
     */
    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor, status: Int) {
        super.onDescriptorWrite(gatt, descriptor, status)
        Log.d(TAG, "onDescriptorWrite $descriptor")
        // Once descriptor is written, we are done with the command
        completedCommand()
    }

    private inline fun <reified T> getEnumValue(type: String): T where T : Enum<T> {
        return enumValueOf(type)
    }

    @Deprecated(
        message = "Called in Android 12 and lower",
        replaceWith = ReplaceWith("onCharacteristicChanged(gatt, characteristic, characteristic.value")
    )
    /**
     * Older-platform entry: forwards the characteristic's cached value, or an empty array when it
     * has none, to the three-argument decoder.
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        characteristic.value?.let { onCharacteristicChanged(gatt, characteristic, it) }
            ?: onCharacteristicChanged(gatt, characteristic, byteArrayOf())
    }



    // Decodes incoming BLE characteristic notifications and forwards the values to the delegate.
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,

    ) {

        // Dispatches on the UUID string; read results reach here too through onCharacteristicRead,
        // so reads and notifications decode alike. Unknown UUIDs are ignored.
        when(characteristic.uuid.toString()) {
            Device.VEXSensorStatusShortChar.toString() -> {
                // Needs 28 bytes: four unsigned little-endian 16-bit values in 0..7, byte 8 times
                // 1.4 (100 gives 140), byte 9, bytes 20..23, three signed 16-bit values in 10..15,
                // a 32-bit value from 16..19 via PuckUtils.byteToInt32, byte 24 and a 16-bit value
                // in 26..27.
                if(value.size >= 28) {
                    val status: vexSensorStatus = vexSensorStatus(
                        (((value[1].toInt() and 0x000000FF) shl 8) + (value[0].toInt() and 0x000000FF)).toUShort(),
                        (((value[3].toInt() and 0x000000FF) shl 8) + (value[2].toInt() and 0x000000FF)).toUShort(),
                        (((value[5].toInt() and 0x000000FF) shl 8) + (value[4].toInt() and 0x000000FF)).toUShort(),
                        (((value[7].toInt() and 0x000000FF) shl 8) + (value[6].toInt() and 0x000000FF)).toUShort(),
                        (((value[8].toInt() and 0x000000FF) * 1.4).toUInt()).toUShort(),
                        value[9].toUByte(),

                        value[20].toUByte(),
                        value[21].toUByte(),
                        value[22].toUByte(),
                        value[23].toUByte(),

                        (((value[11].toInt() and 0x000000FF) shl 8) + (value[10].toInt() and 0x000000FF)).toShort(),
                        (((value[13].toInt() and 0x000000FF) shl 8) + (value[12].toInt() and 0x000000FF)).toShort(),
                        (((value[15].toInt() and 0x000000FF) shl 8) + (value[14].toInt() and 0x000000FF)).toShort(),

                        PuckUtils.byteToInt32(value.copyOf().asUByteArray().sliceArray(16..<20)),

                        value[24].toUByte(),
                        (((value[27].toInt() and 0x000000FF) shl 8) + (value[26].toInt() and 0x000000FF)).toUShort()
                    )
                    lastSensorStatus = status
                    scopePool.execute {
                        delegate!!.didUpdateSensor(this, status)
                    }
                }
            }
            Device.VEXProgramSensorStatusChar.toString() -> {
                 // The helpers take an unsigned copy, leaving the platform's array untouched.
                 processProgramSensorStatus(value.copyOf().toUByteArray())
            }
            Device.VEXProgramPortCmdStausChar.toString() -> {
               processPortCommandStatus(value.copyOf().toUByteArray())
            }
            Device.VEXProgramCommandChar.toString() -> {
                processProgramCommandAck(value.copyOf().toUByteArray())
            }
            Device.DevInfoLogChar.toString() -> {
                processDevLog(value.copyOf().toUByteArray())
            }
            Device.DevInfoSoftwareChar.toString() -> {
                // Bytes 0, 2, 4 and 7 are ASCII digits turned into numbers by subtracting 0x30, so
                // '3' (0x33) gives 3; each part is a single digit. No delegate call follows for
                // this one.
                if(value.size > 7) {

                    deviceInfo.appVersion = VEXFirmwareVersion(
                        (value[0].toUByte() - 0x30u).toUByte(), (value[2].toUByte() - 0x30u).toUByte(),
                        (value[4].toUByte() - 0x30u).toUByte(), (value[7].toUByte() - 0x30u).toUByte())
                }
            }
            Device.DevInfoFirmwareChar.toString() -> {
                // Same digit decoding into bootVersion, followed by didUpdateDeviceInfo.
                if(value.size > 7) {
                    deviceInfo.bootVersion = VEXFirmwareVersion(
                        (value[0].toUByte() - 0x30u).toUByte(), (value[2].toUByte() - 0x30u).toUByte(),
                        (value[4].toUByte() - 0x30u).toUByte(), (value[7].toUByte() - 0x30u).toUByte())
                    scopePool.execute {
                        delegate!!.didUpdateDeviceInfo(this, deviceInfo)
                    }
                }
            }
            Device.DevInfoStatusChar.toString() -> {
                // Little-endian 16-bit status value: 0x01 0x02 gives 0x0201.
                deviceInfo.deviceStatus = (((value[1].toInt() and 0x000000FF) shl 8) + (value[0].toInt() and 0x000000FF)).toUShort()
                scopePool.execute {
                    delegate!!.didUpdateDeviceInfo(this, deviceInfo)
                }

            }
            Device.DevInfoSystemIDChar.toString() -> {
                // Takes bytes 0, 1, 2 and 5 as the device ID, skipping 3 and 4.
                deviceInfo.deviceID = ubyteArrayOf(value[0].toUByte(), value[1].toUByte(), value[2].toUByte(), value[5].toUByte())

            }
            Device.DevInfoModelNumberChar.toString() -> {
                // The String constructor never returns null, so only an empty value reaches the
                // else branch.
                val model: String? = String(value, Charsets.UTF_8)
                if (model != null && model.isNotEmpty()) {

                    Log.d(TAG, model)
                    if(model.contains("VEX Coder")) {
                        deviceInfo.productType = vexProductTypes.VEX_Coder
                    }
                    else if(model.contains("VEX 123")) {
                        deviceInfo.productType = vexProductTypes.VEX_123_Puck
                    }
                    else if(model.contains("VEX Go")) {
                        deviceInfo.productType = vexProductTypes.VEX_GO
                    }

                    // A model text containing Bootload marks update mode; anything else is Connect
                    // mode.
                    if(model.contains("Bootload")) {
                        deviceInfo.deviceMode = vexDeviceMode.Update
                    }
                    else {
                        deviceInfo.deviceMode = vexDeviceMode.Connect
                    }

                    deviceInfo.productTypeString = model

                } else {
                    Log.d(TAG, "Model Number is not a valid UTF-8 sequence")
                    deviceInfo.productTypeString = ""
                    deviceInfo.productType = vexProductTypes.Unknown
                }

            }
            Device.DevInfoSerialNumberChar.toString(), Device.DevInfoHardwareRevChar.toString() -> {
                // Both characteristics set deviceInfo.name and notify the delegate; an empty value
                // clears the name without a callback.
                val serial: String? = String(value, Charsets.UTF_8)
                Log.d(TAG, "NEW NAME FROM HARDWARE REV: $serial ")


                if (serial != null && serial.isNotEmpty()) {
                    deviceInfo.name = serial
                    Log.d(TAG, "NEW NAME FROM HARDWARE REV: ${deviceInfo.name} ")



                    scopePool.execute {
                        delegate!!.didUpdateDeviceInfo(this, deviceInfo)
                    }

                } else {
                    Log.d(TAG, "Model Number is not a valid UTF-8 sequence")
                    deviceInfo.name = ""
                }
            }

            Device.VEXSensorGyroDetailsChar.toString() -> {
                // Needs 24 bytes: nine signed little-endian 16-bit values in 0..17, bytes 18..19
                // skipped, and a 32-bit value from 20..23.
                if(value.size  >= 24) {
                    val status: vexGyroDetails = vexGyroDetails(
                        (((value[1].toInt() and 0x000000FF) shl 8) + (value[0].toInt() and 0x000000FF)).toShort(),
                        (((value[3].toInt() and 0x000000FF) shl 8) + (value[2].toInt() and 0x000000FF)).toShort(),
                        (((value[5].toInt() and 0x000000FF) shl 8) + (value[4].toInt() and 0x000000FF)).toShort(),
                        (((value[7].toInt() and 0x000000FF) shl 8) + (value[6].toInt() and 0x000000FF)).toShort(),
                        (((value[9].toInt() and 0x000000FF) shl 8) + (value[8].toInt() and 0x000000FF)).toShort(),
                        (((value[11].toInt() and 0x000000FF) shl 8) + (value[10].toInt() and 0x000000FF)).toShort(),
                        (((value[13].toInt() and 0x000000FF) shl 8) + (value[12].toInt() and 0x000000FF)).toShort(),
                        (((value[15].toInt() and 0x000000FF) shl 8) + (value[14].toInt() and 0x000000FF)).toShort(),
                        (((value[17].toInt() and 0x000000FF) shl 8) + (value[16].toInt() and 0x000000FF)).toShort(),

                        PuckUtils.byteToInt32(value.copyOf().asUByteArray().sliceArray(20..23))
                        )

                     scopePool.execute {
                        delegate!!.didUpdateGyro(this@VEXBLEDeviceManager, status);
                    }
                }
            }
            Device.VEXSensorPortDetailsChar.toString() -> {

                // Only motor detail records of at least 36 bytes are decoded: header bytes 0..3,
                // 32-bit timestamp, velocity and position in 4..15, six signed 16-bit values in
                // 16..27, then mode and PWM.
                if(value.size >= 36 &&  value[3].toUByte() == vexPortDetailIDs.rawValue(vexPortDetailIDs.VALUE_TYPE_MOTOR_DETAIL)) {

                    val motorDetail =  vexPortMotorDetails()

                    motorDetail.portNumber = value[0].toUByte()
                    motorDetail.deviceID = value[1].toUByte()
                    motorDetail.portFlags = value[2].toUByte()
                    motorDetail.valueType = value[3].toUByte()

                    motorDetail.timestamp =
                        (((value[7].toInt() and 0x000000FF) shl 24) + ((value[6].toInt() and 0x000000FF) shl 16) + ((value[5].toInt() and 0x000000FF) shl 8) + (value[4].toInt() and 0x000000FF)).toUInt()
                    motorDetail.velocity =
                        ((value[11].toInt() and 0x000000FF) shl 24) + ((value[10].toInt() and 0x000000FF) shl 16) + ((value[9].toInt() and 0x000000FF) shl 8) + (value[8].toInt() and 0x000000FF)
                    motorDetail.position =
                        ((value[15].toInt() and 0x000000FF) shl 24) + ((value[14].toInt() and 0x000000FF) shl 16) + ((value[13].toInt() and 0x000000FF) shl 8) + (value[12].toInt() and 0x000000FF)

                    motorDetail.positionError =
                        (((value[17].toInt() and 0x000000FF) shl 8) + (value[16].toInt() and 0x000000FF)).toShort()
                    motorDetail.velocityError =
                        (((value[19].toInt() and 0x000000FF) shl 8) + (value[18].toInt() and 0x000000FF)).toShort()

                    motorDetail.targetPosition =
                        (((value[21].toInt() and 0x000000FF) shl 8) + (value[20].toInt() and 0x000000FF)).toShort()
                    motorDetail.targetVelocity =
                        (((value[23].toInt() and 0x000000FF) shl 8) + (value[22].toInt() and 0x000000FF)).toShort()
                    motorDetail.commandVelocity =
                        (((value[25].toInt() and 0x000000FF) shl 8) + (value[24].toInt() and 0x000000FF)).toShort()

                    motorDetail.motorI =
                        (((value[27].toInt() and 0x000000FF) shl 8) + (value[26].toInt() and 0x000000FF)).toShort()
                    motorDetail.motorMode = value[28].toUByte()
                    motorDetail.PWM = value[29]

                    // Ports 0..3 are stored; the whole array goes to the delegate either way.
                    if(motorDetail.portNumber < lastPortDetaills.size.toUInt()) {
                        lastPortDetaills[motorDetail.portNumber.toInt()] = motorDetail
                    }

                    scopePool.execute {
                        delegate!!.didUpdatePortDetails(this@VEXBLEDeviceManager, lastPortDetaills);
                    }
                }
            }

            Device.VEXProgramStatusChar.toString() -> {

                // Needs 20 bytes: bytes 0 to 3 with mode at 1 and state at 2, three 32-bit
                // little-endian values in 4..15, preset at 16 and a 16-bit value at 18..19; byte
                // 17 is skipped.
                if(value.size >= 20) {

                    var state = vexProgramState.fromValue(value[2].toUByte()!!)
                    var status: vexProgramStatus = vexProgramStatus(
                        value[0].toUByte(),
                        vexProgramMode.fromValue(value[1].toUByte()),
                        state,

                        value[3].toUByte(),
                        (((value[7].toInt() and 0x000000FF) shl 24) + ((value[6].toInt() and 0x000000FF) shl 16) + ((value[5].toInt() and 0x000000FF) shl 8) + (value[4].toInt() and 0x000000FF)).toUInt(),
                        (((value[11].toInt() and 0x000000FF) shl 24) + ((value[10].toInt() and 0x000000FF) shl 16) + ((value[9].toInt() and 0x000000FF) shl 8) + (value[8].toInt() and 0x000000FF)).toUInt(),
                        (((value[15].toInt() and 0x000000FF) shl 24) + ((value[14].toInt() and 0x000000FF) shl 16) + ((value[13].toInt() and 0x000000FF) shl 8) + (value[12].toInt() and 0x000000FF)).toUInt(),

                        vexRobotConfigPreset(value[16].toUByte()),
                        (((value[19].toInt() and 0x000000FF) shl 8) + (value[18].toInt() and 0x000000FF)).toUShort()
                    )
                    lastProgramStatus = status

                    scopePool.execute {

                        delegate!!.didUpdateProgramStatus(this@VEXBLEDeviceManager, status);
                    }



                }
            }
            Device.VEXProgramBotConfigChar.toString() -> {
                // Four 5-byte port records, one per port: device ID, a second byte, then three
                // extra bytes.
                if(value.size >= 20) {


                    var status: vexProgramPortConfig =  vexProgramPortConfig(
                    vexPortDeviceID.fromValue(value[0].toUByte()),
                    value[1].toUByte(),
                    ubyteArrayOf(value[2].toUByte(),value[3].toUByte(),value[4].toUByte()),

                    vexPortDeviceID.fromValue(value[5].toUByte()),
                    value[6].toUByte(),
                    ubyteArrayOf(value[7].toUByte(),value[8].toUByte(),value[9].toUByte()),

                    vexPortDeviceID.fromValue(value[10].toUByte()),
                    value[11].toUByte(),
                    ubyteArrayOf(value[12].toUByte(),value[13].toUByte(),value[14].toUByte()),

                    vexPortDeviceID.fromValue(value[15].toUByte()),
                    value[16].toUByte(),
                    ubyteArrayOf(value[17].toUByte(),value[18].toUByte(),value[19].toUByte())
                    )

                    lastProgramConfig = status

                    scopePool.execute {

                        delegate!!.didReadRobotConfig(this@VEXBLEDeviceManager, status);
                    }


                }
            }
            Device.VEXProgramBotStatusChar.toString() -> {
                // Byte 0 picks the layout; other type values are ignored. All layouts share flags
                // at 1, battery at 2 times 0.1 (raw 50 gives 5.0), proximity at 3, heading at 4..5
                // and hue at 6 times 1.4.
                if(value.size >= 20) {

                    if( vexProgramBotStatusTypes.fromValue(value[0].toUByte()) == vexProgramBotStatusTypes.BOT_STATUS_TYPE_PUCK ) {

                        // Puck layout: button state at 7, then 16-bit little-endian velocity 8..9,
                        // turn rate 10..11, floor value 12..13 and position 14..15; the preset is
                        // fixed to BOT_123.
                        var statusPuck = vex123BotStatus()

                        statusPuck.configPreset = vexRobotConfigPreset.BOT_123
                        statusPuck.deviceFlags = value[1].toUByte()
                        statusPuck.batteryVoltage = value[2] * 0.1
                        statusPuck.heading = (((value[5].toInt() and 0x000000FF) shl 8) + (value[4].toInt() and 0x000000FF)).toShort()
                        statusPuck.hue = ((value[6].toInt() and 0x000000FF).toFloat() * 1.4).toUInt().toUShort()
                        statusPuck.proximity = value[3].toUByte()
                        statusPuck.turnRate = (((value[11].toInt() and 0x000000FF) shl 8) + (value[10].toInt() and 0x000000FF)).toShort()
                        statusPuck.position = (((value[15].toInt() and 0x000000FF) shl 8) + (value[14].toInt() and 0x000000FF)).toShort()
                        statusPuck.velocity = (((value[9].toInt() and 0x000000FF) shl 8) + (value[8].toInt() and 0x000000FF)).toShort()
                        statusPuck.floorSensorValue = (((value[13].toInt() and 0x000000FF) shl 8) + (value[12].toInt() and 0x000000FF)).toUShort()
                        statusPuck.buttonState = value[7].toUByte()

                        lastProgramBotStatus = statusPuck

                        scopePool.execute {

                            delegate!!.didUpdateProgramBotStatus(this@VEXBLEDeviceManager, statusPuck);
                        }
                    }
                    else if( vexProgramBotStatusTypes.fromValue(value[0].toUByte()) == vexProgramBotStatusTypes.BOT_STATUS_TYPE_CODE ) {

                        // Code layout: switch state at 7, signed turn rate 8..9, magnet and switch
                        // PWM at 10 and 11, then 32-bit little-endian position in 12..15 and
                        // velocity in 16..19.
                        var statusGo = vexGoCodeBotStatus()

                        statusGo.configPreset = vexRobotConfigPreset.GO_CODE_BASE
                        statusGo.deviceFlags = value[1].toUByte()
                        statusGo.batteryVoltage = ((value[2].toInt() and 0x000000FF).toFloat() * 0.1)
                        statusGo.heading = (((value[5].toInt() and 0x000000FF) shl 8) + (value[4].toInt() and 0x000000FF)).toShort()
                        statusGo.hue = ((value[6].toInt() and 0x000000FF).toFloat() * 1.4).toUInt().toUShort()
                        statusGo.proximity = value[3].toUByte()
                        statusGo.switchState = value[7].toUByte()
                        statusGo.turnRate = (((value[9].toInt() and 0x000000FF) shl 8) + (value[8].toInt() and 0x000000FF)).toShort()
                        statusGo.magnetPWM = value[10]
                        statusGo.switchPWM = value[11]

                        statusGo.position = (((value[15].toInt() and 0x000000FF) shl 24)
                                + ((value[14].toInt() and 0x000000FF) shl 16) + ((value[13].toInt() and 0x000000FF) shl 8) + (value[12].toInt() and 0x000000FF))
                        statusGo.velocity = (((value[19].toInt() and 0x000000FF) shl 24)
                                + ((value[18].toInt() and 0x000000FF) shl 16) + ((value[17].toInt() and 0x000000FF) shl 8) + (value[16].toInt() and 0x000000FF))

                        lastProgramBotStatus = statusGo

                        scopePool.execute {

                            delegate!!.didUpdateProgramBotStatus(this@VEXBLEDeviceManager, statusGo);
                        }
                    }
                    else if( vexProgramBotStatusTypes.fromValue(value[0].toUByte()) == vexProgramBotStatusTypes.BOT_STATUS_TYPE_ARM ) {

                        // Arm layout: same fields as the code layout up to byte 11, then 16-bit
                        // tilt and rotation positions in 12..15.
                        var statusArm = vexGoArmBotStatus()

                        statusArm.configPreset = vexRobotConfigPreset.GO_ARM
                        statusArm.deviceFlags = value[1].toUByte()
                        statusArm.batteryVoltage = value[2] * 0.1
                        statusArm.heading = (((value[5].toInt() and 0x000000FF) shl 8) + (value[4].toInt() and 0x000000FF)).toShort()
                        statusArm.hue = ((value[6].toInt() and 0x000000FF).toFloat() * 1.4).toUInt().toUShort()
                        statusArm.proximity = value[3].toUByte()
                        statusArm.switchState = value[7].toUByte()
                        statusArm.turnRate = (((value[9].toInt() and 0x000000FF) shl 8) + (value[8].toInt() and 0x000000FF)).toShort()
                        statusArm.magnetPWM = value[10]
                        statusArm.switchPWM = value[11]

                        statusArm.tiltPosition = (((value[13].toInt() and 0x000000FF) shl 8) + (value[12].toInt() and 0x000000FF)).toShort()
                        statusArm.rotationPosition = (((value[15].toInt() and 0x000000FF) shl 8) + (value[14].toInt() and 0x000000FF)).toShort()

                        lastProgramBotStatus = statusArm

                        scopePool.execute {

                            delegate!!.didUpdateProgramBotStatus(this@VEXBLEDeviceManager, statusArm);
                        }
                    }
                    else if( vexProgramBotStatusTypes.fromValue(value[0].toUByte()) == vexProgramBotStatusTypes.BOT_STATUS_TYPE_GO ) {

                        // Low nibble of byte 7 is the port index, high nibble the device type on that port
                        var portIndex = value[7].toInt() and 0x0F



                        // Kept across notifications: each one updates only the port named in byte
                        // 7, so ports fill in one by one.
                        if(lastPortStatus == null) {
                            lastPortStatus = vexGoCustomBotStatus()
                        }

                        lastPortStatus!!.configPreset = vexRobotConfigPreset.CUSTOM_CONFIG
                        lastPortStatus!!.deviceFlags = value[1].toUByte()
                        lastPortStatus!!.batteryVoltage = value[2] * 0.1
                        lastPortStatus!!.proximity = value[3].toUByte()
                        lastPortStatus!!.heading = (((value[5].toInt() and 0x000000FF) shl 8) + (value[4].toInt() and 0x000000FF)).toShort()
                        lastPortStatus!!.hue = ((value[6].toInt() and 0x000000FF).toFloat() * 1.4).toUInt().toUShort()


                        // An index outside ports skips both the update and the delegate call.
                        if(portIndex < lastPortStatus!!.ports.size) {


                            // The device type is the high nibble kept in place, so 0x21 means port
                            // 1 with type 0x20.
                            if(vexPortDeviceID((value[7].toInt() and 0xF0).toUByte()) == vexPortDeviceID.Motor) {

                                // Motor: 32-bit position 8..11, signed 16-bit velocity and
                                // current, 16-bit absolute angle 16..17, mode bits 18, flags 19.
                                val motorStatus = vexProgramMotorPortStatus()

                                    motorStatus.position = ((value[11].toInt() and 0x000000FF) shl 24) +
                                            ((value[10].toInt() and 0x000000FF) shl 16) +
                                            ((value[9].toInt() and 0x000000FF) shl 8) +
                                            (value[8].toInt() and 0x000000FF)

                                    motorStatus.velocity =
                                        (((value[13].toInt() and 0x000000FF) shl 8) + (value[12].toInt() and 0x000000FF))
                                            .toShort()
                                    motorStatus.current =
                                        (((value[15].toInt() and 0x000000FF) shl 8) + (value[14].toInt() and 0x000000FF))
                                            .toShort()
                                    motorStatus.absoluteAngle =
                                        (((value[17].toInt() and 0x000000FF) shl 8) + (value[16].toInt() and 0x000000FF))
                                            .toUShort()
                                    motorStatus.modeBits = value[18].toUByte()
                                    motorStatus.flags = value[19].toUByte()

                                   lastPortStatus!!.ports[portIndex] = motorStatus


                            }

                            else if(vexPortDeviceID((value[7].toInt() and 0xF0).toUByte()) == vexPortDeviceID.Magnet) {

                                // Magnet: 32-bit on time 8..11, power 12, boost power 13, flags
                                // 14.
                                val magnetStatus =  vexProgramMagnetPortStatus()

                                magnetStatus.onTime =
                                    ((((value[11].toInt() and 0x000000FF) shl 24) + ((value[10].toInt() and 0x000000FF) shl 16) + ((value[9].toInt() and 0x000000FF) shl 8) + (value[8].toInt() and 0x000000FF))).toUInt()
                                magnetStatus.power = value[12]

                                magnetStatus.boostPowerSetting =  value[13]

                                magnetStatus.flags = value[14].toUByte()

                                lastPortStatus!!.ports[portIndex] = magnetStatus

                            }

                            else if(vexPortDeviceID((value[7].toInt() and 0xF0).toUByte()) == vexPortDeviceID.Bumper) {

                                // Bumper: power 8, flags 9, 16-bit analog reading 10..11.
                                val bumperStatus =  vexProgramBumperPortStatus()

                                bumperStatus.power = value[8]

                                bumperStatus.flags = value[9].toUByte()

                                bumperStatus.analogReading =
                                    (((value[11].toInt() and 0x000000FF) shl 8) + (value[10].toInt() and 0x000000FF)).toUShort()

                                lastPortStatus!!.ports[portIndex] = bumperStatus

                            }
                            else if(vexPortDeviceID((value[7].toInt() and 0xF0).toUByte()) == vexPortDeviceID.Unknown) {

                                // An Unknown type empties the slot; other unlisted types leave the
                                // previous entry in place.
                                var emptyStatus =  vexProgramEmptyPortStatus()


                                lastPortStatus!!.ports[portIndex] = emptyStatus

                            }


                            scopePool.execute {

                                delegate!!.didUpdateProgramBotStatus(this@VEXBLEDeviceManager, lastPortStatus!!);
                            }
                        }
                    }
                }
            }

            Device.VEXCoderStatusChar.toString() -> {

                // Needs 28 bytes: a 16-bit value, byte 2, the state at 3, bytes 4 and 5, a 16-bit
                // value at 6..7, byte 8, the 11 bytes 9..19, three 16-bit values in 20..25, then
                // bytes 26 and 27.
                if(value.size >= 28) {

                        var state = vexProgramState.fromValue(value[3].toUByte()!!)
                    var status: vexCoderStatus = vexCoderStatus(
                        (((value[1].toInt() and 0x000000FF) shl 8) + (value[0].toInt() and 0x000000FF)).toUShort(),
                        value[2].toUByte(),
                            state,

                            value[4].toUByte(),
                            value[5].toUByte(),
                            (((value[7].toInt() and 0x000000FF) shl 8) + (value[6].toInt() and 0x000000FF)).toUShort(),
                            value[8].toUByte(),
                            value.sliceArray(9..19).copyOf().asUByteArray(),

                            ushortArrayOf(
                                (((value[21].toInt() and 0x000000FF) shl 8)+ (value[20].toInt() and 0x000000FF)).toUShort(),
                                (((value[23].toInt() and 0x000000FF) shl 8)+ (value[22].toInt() and 0x000000FF)).toUShort(),
                                (((value[25].toInt() and 0x000000FF) shl 8)+ (value[24].toInt() and 0x000000FF)).toUShort()
                                ),

                            value[26].toUByte(),
                            value[27].toUByte()
                        )
                    lastCoderStatus = status

                    scopePool.execute {
                        delegate!!.didUpdateCoderStatus(this, status)
                    }
                }
            }

            Device.VEXCoderCommandChar.toString() -> {
                // Byte 0 echoes the command; byte 1 is compared as a signed Byte in every branch
                // below.
                when(value[0].toUByte()) {

                    ProgramConst.CODER_CMD_CODER_READ_REG -> {

                        // value[1] is a signed Byte, so only lengths 1..127 pass.
                        if(value[1] >= 1) {
                            var address = value[2].toUByte()
                            // register data runs from index 3 up to data length + 2
                            val payloadLen =  (value[1].toUByte().toUInt() + 2u).toUInt()
                            // Indices 3 through length+2 inclusive, so a length of 4 takes bytes
                            // 3..6.
                            var data = value.copyOf().toUByteArray().sliceArray(3..payloadLen.toInt())

                            scopePool.execute {
                                delegate!!.didReadCoderReg(this, address, data)
                            }
                        }
                    }
                    ProgramConst.PROG_CMD_SET_BOT_NAME -> {

                        if(value[1] >= 1) {
                            // Byte 2 is the ack; the argument passed on is always 0.
                            var ack = vexAckValue(value[2].toUByte())

                            scopePool.execute {
                                delegate!!.didReceiveAckStatus(this, ack,value[0].toUByte(), 0u)
                            }
                        }
                    }
                    ProgramConst.CODER_CMD_SET_USER_SETTINGS -> {
                        if(value[1] >= 1) {
                            // Zero means success; any other byte is passed on as the update status
                            // and drops the cached settings.
                            if(value[2] == (0).toByte()) {
                                // Success
                                Log.d(TAG, "Coder User Setting Set Success.")
                                scopePool.execute {
                                    delegate!!.didUpdateUserSettings(this@VEXBLEDeviceManager, vexUserSettingsUpdateStatus.SUCCESS)
                                }
                            }
                            else {
                                Log.d(TAG, "Coder User Getting Set Failed Error: " + value[2].toInt())
                                CurrentCoderUserSettings = null
                                scopePool.execute {
                                    delegate!!.didUpdateUserSettings(this@VEXBLEDeviceManager, vexUserSettingsUpdateStatus(value[2].toUByte()))
                                }
                            }
                        }
                    }
                    ProgramConst.CODER_CMD_GET_USER_SETTINGS -> {
                        val userVersion = value[1]
                        val userVersionTarget = value[2].toUByte()
                        val targetUserVersionCompare = getUserPrefsVersion(vexProductTypes.VEX_Coder, ConnectedDevice.Version())


                        // The reply's byte 2 must equal the preferences version computed for the
                        // connected firmware, and byte 1 must exceed 7, before bytes 3..9 are
                        // read.
                        if(userVersionTarget == targetUserVersionCompare) {

                            if (userVersion > 7) {
                                if (CurrentCoderUserSettings == null) {
                                    CurrentCoderUserSettings = CoderUserSettings()
                                }

                                 // [3] custom on boot
                                 // [4] connect to pair
                                 // [5] NA
                                 // [6 - 9] idle timer

                                CurrentCoderUserSettings?.commandOnBoot = vexCoderCommandState(value[3].toUByte())
                                // True exactly when byte 4 is nonzero; the ?: never applies.
                                CurrentCoderUserSettings?.connectToPair = !(((value[4]).compareTo(0) == 0) ?: true)
                                // Little-endian from bytes 6..9: E0 93 04 00 gives 300000.
                                CurrentCoderUserSettings?.idleTimeout = ((value[9].toUByte().toUInt() shl 24) + (value[8].toUByte().toUInt() shl 16) + (value[7].toUByte().toUInt() shl 8) + value[6].toUByte().toUInt())

                                scopePool.execute {
                                    delegate!!.didUpdateUserSettings(this@VEXBLEDeviceManager, vexUserSettingsUpdateStatus.SUCCESS)
                                }
                            } else {
                                CurrentCoderUserSettings = null
                                scopePool.execute {
                                    delegate!!.didUpdateUserSettings(this@VEXBLEDeviceManager, vexUserSettingsUpdateStatus.PARSE_ERROR)
                                }
                            }
                        }
                        else {
                            CurrentCoderUserSettings = null
                            scopePool.execute {
                                delegate!!.didUpdateUserSettings(this@VEXBLEDeviceManager, vexUserSettingsUpdateStatus.VERSION_ERR)
                            }
                        }

                    }

                }
            }

            Device.VEXSensorRegWriteChar.toString() -> {

                // Needs the 4-byte header: flags, device address, register address, data length.
                if(value.size >= 4) {
                    val sensorReg = vexSensorRegValue()
                    sensorReg.flags = value[0].toUByte()
                    sensorReg.deviceAddress = value[1].toUByte()
                    sensorReg.registerAddress = value[2].toUByte()
                    sensorReg.dataLen = value[3].toUByte()
                    val dataEndIndex = 4 + sensorReg.dataLen.toInt()
                    // The end index 4 + length is capped at value.size - 4 and the slice includes
                    // both ends; a cap below 4 gives an empty array.
                    val clampedEndIndex = if (dataEndIndex > value.size - 4) value.size - 4 else dataEndIndex

                    sensorReg.data = value.sliceArray(4..clampedEndIndex).copyOf().toUByteArray()
                    lastSensorRegValue = sensorReg

                    scopePool.execute {
                        delegate!!.didUpdateSensorReg(this, sensorReg)
                    }
                }
            }

            // OAD handshake: after the size request, a 0x01 control notification gives the block
            // size and the header goes to the ID characteristic; a 0 there leads to writing 3 on
            // control, and each 0x12 control notification then sends one block until the end
            // message 4 is answered.
            Device.OADImgIDChar.toString(), Device.OADImgIDCharV2.toString() -> {
                Log.d(TAG, "ID Bytes transferred (OADImgIDChar): ${value.size}")
                // A first byte of 0 makes the manager write 3 to the control characteristic; any
                // other value sends nothing, and the transfer waits.
                if (value[0].toInt() == 0) {
                    writeCharacteristic(
                        oadImgCtrlChar!!,
                        ubyteArrayOf(3u),
                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    )
                }
            }

            Device.OADImgCtrlChar.toString(), Device.OADImgCtrlCharV2.toString() -> {
                Log.d(TAG, "CTRL Bytes transferred (OADImgCtrlChar): ${value.size} value: ${value.copyOf().toUByteArray().toString()}")
                // 0x01 carries the block size and moves to IMG_VERIFY, 0x12 carries a status and
                // the next address and sends a block, 4 carries the final status; other first
                // bytes are ignored.
                if (value[0].toInt() == 0x01) {
                    // The size is the little-endian 16-bit value in bytes 1 and 2.
                    payloadSize = (value[2].toUByte().toInt() shl 8) + value[1].toUByte().toInt()
                    Log.d(TAG, payloadSize.toString())
                    // A zero size leaves the state unchanged and sends nothing further.
                    if (payloadSize > 0) {
                        downloadState = DLD_STATE_IMG_VERIFY
                        doDownload()
                    }
                    oadLastStatus = 0u
                }

                else if (value[0].toInt() == 0x12) {
                    oadLastStatus = value[1].toUByte()
                    // Little-endian in bytes 2..5: 05 00 00 00 gives 5.
                    oadNextAddress = (((value[5].toInt() and 0xff) shl 24) + ((value[4].toInt() and 0xff) shl 16)) + (((value[3].toInt() and 0xff) shl 8) + (value[2].toInt() and 0xff))
                    downloadState = DLD_STATE_SEND_BLOCK
                    doDownload()
                }

                else if (value[0].toInt() == 4) {
                    // Status 0 reports Success; anything else is turned into a vexFWUpdateStatus.
                    oadLastStatus = value[1].toUByte()

                    if (oadLastStatus == 0u.toUByte()) {
                        sendFWUpdateComplete(vexFWUpdateStatus.Success)
                    }

                    else {
                        sendFWUpdateComplete(vexFWUpdateStatus(oadLastStatus))
                    }
                }
            }
        }
    }

    // MARK: Class Methods

    // MARK: BluetoothGattCallback
    private fun onCharacteristicChangedLambda(manager: VEXBLEDeviceManager, value: UByte, data: UByteArray) {
        manager.delegate!!.didReadCoderReg(manager, value, data)
    }
    /**
     * Completes the queued write whatever the status; failures only show in the log.
     */
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        Log.d("VEXBLEDeviceManager", "onCharacteristicWrite: ${characteristic.uuid}")

        // Cleanup for Java Queue
        completedCommand()
    }

    /**
     * Older platforms call this; it forwards the cached value, or an empty array, to the
     * four-argument version.
     */
    @Deprecated("Called in Android 12 and lower", ReplaceWith("onCharacteristicRead(gatt, characteristic, characteristic.value, status"))
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        characteristic.value?.also {
            onCharacteristicRead(gatt, characteristic, it, status)
        } ?: run {
            onCharacteristicRead(gatt, characteristic, ByteArray(0), status)
        }
    }

    /**
     * Feeds read results into the notification decoder so reads and notifications share one
     * parser, then completes the queued read.
     */
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
            onCharacteristicChanged(gatt, characteristic, value)
        } else {
            onCharacteristicChanged(gatt, characteristic)
        }
        Log.d("VEXBLEDeviceManager", "READ")

        // Cleanup for Java Queue
        completedCommand()
    }


    /**
     * Ends the requestMTU command; MTU_SIZE takes the negotiated value, which can be below the 500
     * requested.
     */
    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        super.onMtuChanged(gatt, mtu, status)
        Log.d("VEXBLEDeviceManager", "onMtuChanged: STATUS: " + status + " NEW MTU SIZE: " + mtu + " !!!!!!!")
        MTU_SIZE = mtu
        completedCommand()
    }

    //  MARK: Support Functions
    private fun parseAdvData(advData: UByteArray, mDevice: BluetoothDevice): vexDevice? {
        // Needs 12 bytes. The name comes from bytes 5..11 as UTF-8; the first 0xFF byte with at
        // least 12 bytes after it and the manufacturer ID next supplies the rest, and without one
        // the result is null.
        if (advData.count() < 12) { return null }
        val name = ""
        val productType = vexProductTypes.Unknown
        val versionMajor: UByte = 0u
        val versionMinor: UByte = 0u
        val versionBuild: UByte = 0u
        val versionBeta: UByte = 0u
        val deviceId = ubyteArrayOf(0x00u, 0x00u, 0x00u, 0x00u)

        val BLDevice = vexDevice(name, productType, versionMajor, versionMinor, versionBuild, versionBeta, deviceId, vexDeviceMode.Unknown)

        BLDevice.name = String(advData.sliceArray(5..11).toByteArray(), Charsets.UTF_8)
        Log.d("VEXBLEDeviceManager", "PARSED BLE NAME: ${BLDevice.name}")

        advData.forEachIndexed{ i, el ->
            if (el == 0xFFu.toUByte() && advData.count() > i + 12) { // FF identifies manufacture specific data
                if ((advData[i+1] == 0x06u.toUByte() && advData[i+2] == 0x77u.toUByte()) || (advData[i+1] == 0x77u.toUByte() && advData[i+2] == 0x06u.toUByte())) { // 0x0677 manufacturer ID (u16), either byte order
                    Log.d("VEXBLEDeviceManager", "ParseAdvData: ")
                    advData.forEach{
                        Log.d("VEXBLEDeviceManager", "AdvData: " + it.toInt().and(0xFF).toString(16))
                    }

                    // Offsets from the 0xFF byte: product type at +3, version at +4..+7, mode and
                    // connection count at +8, device ID at +9..+12, battery at +13.
                    BLDevice.productType = vexProductTypes(advData[i + 3])
                    Log.e("VEXBLEDeviceManager", "PRODUCT TYPE: " + advData[i + 3].toString())
                    BLDevice.versionMajor  = advData[i + 4]
                    BLDevice.versionMinor  = advData[i + 5]
                    BLDevice.versionBuild  = advData[i + 6]
                    BLDevice.versionBeta  = advData[i + 7]
                    // High nibble is the mode and low nibble the active connections: 0x23 gives
                    // mode 0x20 and 3 connections, while a low nibble of 10 or more is stored as
                    // 0.
                    BLDevice.deviceMode = vexDeviceMode(advData[i + 8].and(0xF0u))
                    Log.d("VEXBLEDeviceManager", "vexDeviceMode: " + BLDevice.deviceMode.toString())
                    BLDevice.activeConnections = if (advData[i+8].and(0x0Fu) < 10u) advData[i+8].and(0x0Fu) else 0u

                    if (BLDevice.productType == vexProductTypes.VEX_GO) {
                        // Older VEX Go firmware uses a different device ID layout
                        if ((BLDevice.deviceMode == vexDeviceMode.Update && BLDevice.versionMinor < 1u.toUByte()) || (BLDevice.versionMajor == 1u.toUByte() && BLDevice.versionMinor == 0.toUByte() && BLDevice.versionBuild <= 1u.toUByte() && BLDevice.versionBeta < 39u.toUByte())) {
                            BLDevice.deviceID = ubyteArrayOf(advData[i + 11], 0x00u, advData[i + 9], advData[i + 12])
                        } else {
                            BLDevice.deviceID = ubyteArrayOf(advData[i + 9], advData[i + 10], advData[i + 11], advData[i + 12])
                        }
                    } else {
                        BLDevice.deviceID = ubyteArrayOf(advData[i + 9], advData[i + 10], advData[i + 11], advData[i + 12])
                    }
                    // Battery is read only when the byte exists and the device is not in update
                    // mode.
                    if (advData.count() > i + 13  && BLDevice.deviceMode != vexDeviceMode.Update) {
                        BLDevice.batteryPercent = advData[i + 13]
                    }
                    // The lambda is inline, so this return leaves parseAdvData itself at the first
                    // match.
                    return BLDevice
                }
            }
        }

        return null;
    }

    /**
     * Calls didDiscoverDevice directly on the scan callback thread, not through scopePool.
     */
    private fun sendFoundDevice(device: BluetoothDevice) {
        // Check if existing device already
        if (vexDevices[device] != null) {
            vexDevices[device]?.also {
                delegate!!.didDiscoverDevice(this, it)
            }
        }
    }

    /**
     * Queued like any command; onReadRemoteRssi completes it, and a refused request completes it
     * at once.
     */
    private fun readRSSI(): Boolean {
        if (!checkBluetoothPermission()) {
            return false
        }
        if (mGatt == null) {
            return false
        }
        val rc = commandQueue!!.add(Runnable {
            if (!mGatt!!.readRemoteRssi()) {
                Log.e("VEXBLEDeviceManager", "readRemoteRssi failed")
                completedCommand()
            }
        })
        if (rc) {
            nextCommand()
        } else {
            Log.e("VEXBLEDeviceManager", "could not enqueue setNotify command")
        }
        return rc
    }

    /**
     * Status 0 is GATT_SUCCESS; the delegate is called directly on the GATT callback thread, and
     * the value is cut to a byte.
     */
    override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
        super.onReadRemoteRssi(gatt, rssi, status)
        if (status == 0) {
            delegate?.didUpdateRssi(this, rssi.toByte())
            Log.d("VEXBLEDeviceManager", "sent didUpdate_rssi")

        } else {
            Log.e("VEXBLEDeviceManager", "RSSI read error status: " + status)
        }
        // Cleanup for Java Queue
        completedCommand()
    }

    /**
     * Empties the queue without running anything and clears the busy flag, so commands meant for
     * an old connection never run on a new one.
     */
    private fun queueCleanup() {
        bleProcessing = false
        commandQueue!!.apply {
            if (size > 0) {
                while (commandQueue!!.poll() != null) {
                    // Poll till all callbacks removed
                }
            }
        }
        commandQueueBusy = false
        lastCommandCharacteristic = ""
    }

    /**
     * Calls completedCommand once; on the empty queue left by queueCleanup this only clears state
     * and finds nothing to post.
     */
    private fun callbackCleanup() {
        completedCommand()
    }

    /**
     * The one place the running head is removed. It must run once per started command: missing it
     * leaves the queue busy for good, and an extra call polls off a command that has not finished,
     * so a later one is skipped.
     */
    private fun completedCommand() {
        commandQueueBusy = false
        lastCommandCharacteristic = ""
        commandQueue!!.poll()
        nextCommand()
    }

    /**
     * Starts the head command only when none is running; the head stays in the queue while it
     * runs.
     */
    private fun nextCommand() {
        // Check if there is something to do!
        if (commandQueueBusy)
        {
            Log.d("VEXBLEDeviceManager", "BLE CMD Queue is busy: " + lastCommandCharacteristic)
            return
        }
        if (commandQueue!!.size > 0) {
            var bluetoothCommand: Runnable? = commandQueue!!.peek()
            commandQueueBusy = true // = false in the callback!
            // Runs on bleHandlerThread; exceptions from the command are caught and logged.
            bleHandler!!.post {
                try {
                    bluetoothCommand?.run()
                } catch (e: Exception) {
                    Log.e("VEXBLEDeviceManager", "ERROR: Command exception for device ")
                }
            }
        }
    }

    /**
     * Queues a request for a 500-byte MTU; onMtuChanged completes it.
     */
    fun requestMTU(): Boolean {
        if (!checkBluetoothPermission()) {
            return false
        }
        if (mGatt == null) {
            return false
        }
        val rc = commandQueue!!.add(Runnable {
            val mtuSize = 500
            if (!mGatt!!.requestMtu(mtuSize)) {
                Log.e("VEXBLEDeviceManager", "requestMtu failed")
                // No onMtuChanged follows, so the command ends here.
                completedCommand()
            }
        })
        if (rc) {
            nextCommand()
        } else {
            Log.e("VEXBLEDeviceManager", "could not enqueue requestMTU command")
        }
        return rc
    }

    fun requestBluetoothEnable() {
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        if (checkBluetoothPermission()) {
            // Request code 1 matches REQUEST_ENABLE_BT; the result goes to the activity, and this
            // class does not read it.
            activity!!.startActivityForResult(enableBtIntent, 1)
            Log.d("VEXBLEDeviceManager", "Requested user enables Bluetooth. Try starting the scan again.")
        }
    }

    // MARK: Public Support Methods

    fun hasLocationPermissions(): Boolean? {
        // Null only when there is no activity; otherwise reports fine location alone.
        val appContext: Context? = activity?.applicationContext
        return appContext?.let {
            ActivityCompat.checkSelfPermission(
                it,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Checks the LE system feature only; it needs neither an adapter nor permissions.
     */
    fun hasBLESupport(): Boolean {
        return if (activity!!.applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            true
        else
            false
    }

    // Add full java delays
    private fun sleepWait(milliSeconds: Int) {
        // An interruption ends the wait early and is only logged.
        try {
            Thread.sleep(milliSeconds.toLong())
        } catch (e: InterruptedException) {
            Log.d("VEXBLEDeviceManager", "Interrupted while in sleepWait !")
        }
    }

    /**
     * Nulls every characteristic that senders test; devInfoStatusChar and devInfoFirmwareChar stay
     * set, and their Request methods depend on IsConnected instead.
     */
    private fun resetCharacteristics() {
        oadImgCtrlChar = null
        oadImgIDChar = null
        oadImgBlockChar = null
        resetChar = null
        sensorStatusShortChar = null
        sensorGryoDetailsChar = null
        sensorCommandChar = null
        sensorRegWriteChar = null
        sensorPortDetailChar = null
        programCommandChar = null
        programStatusChar = null
        programBotStatusChar = null
        programBotConfigChar = null
        programSensorStatusChar = null
        programPortCmdStatusChar = null
        rfTestCmd = null
        coderStatusChar = null
        coderCommandChar = null
    }
}
