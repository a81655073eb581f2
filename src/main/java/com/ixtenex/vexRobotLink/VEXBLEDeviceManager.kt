/*
 * Manages a Bluetooth Low Energy link to VEX devices. It scans for advertisements, turns matching
 * manufacturer data into vexDevice entries, and opens a GATT connection to a device the caller
 * picks from those entries. After services are discovered, it keeps references to the admin, user
 * and lock-code characteristics and routes incoming data to the delegate. Every GATT read, write,
 * descriptor write, MTU request and RSSI read goes through one command queue that runs on a
 * HandlerThread, one command at a time. Each matching GATT callback calls completedCommand, which
 * removes the finished command and starts the next one. The expected order is Start, then Connect
 * with a scanned device, then Write or Read once the data state reports connected; Stop or
 * Disconnect tears the link down.
 */
package com.ixtenex.vexRobotLink

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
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

import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

import kotlin.ReplaceWith
import kotlin.text.Charsets

/**
 * The class is its own BluetoothGattCallback, so gattConnect passes `this` to connectGatt and
 * every GATT event arrives in the overrides below. The constructor arguments are copied into
 * nullable fields in init; most methods then dereference activity and delegate with `!!`.
 */
class VEXBLEDeviceManager(activity: Activity, deleg: VEXBLEDeviceManagerDelegate) : BluetoothGattCallback() {
    private var activity: Activity? = null
    private var ble_On: Boolean = false
    private var started: Boolean = false
    private var oadNextAddress: Int = 0
    private var bleProcessing: Boolean = false
    /**
     * Set true only on STATE_CONNECTED and false on every other connection state. Disconnect does
     * nothing while it is false.
     */
    private var connected: Boolean = false
    private var scanAfterDisconnecting: Boolean = true
    var delegate: VEXBLEDeviceManagerDelegate? = null

    /**
     * While a command runs, it stays at the head of this queue. nextCommand only peeks at it, and
     * completedCommand is what removes it, so the head always identifies the operation waiting for
     * its GATT callback.
     */
    private val commandQueue: ConcurrentLinkedQueue<Runnable>
    /**
     * True from the moment nextCommand posts a command until completedCommand runs. Any enqueue
     * made while it is true just waits in the queue.
     */
    private var commandQueueBusy: Boolean = false
    var bleHandler: Handler

    /**
     * Changed only through setState, which notifies the delegate only when the value actually
     * differs.
     */
    var ConnectionState: vexConnectionState = vexConnectionState.Off
    /**
     * A blank placeholder with an empty name and all-zero fields. It is restored by disconnect and
     * by every non-connected state change.
     */
    var ConnectedDevice: vexDevice = vexDevice("", vexProductTypes.Unknown, 0u, 0u, 0u, 0u, 0u, 0u, 0u, 0u, ubyteArrayOf(0u, 0u, 0u, 0u), vexDeviceMode.Unknown)

    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mBluetoothLeScanner: BluetoothLeScanner? = null
    private var mGatt: BluetoothGatt? = null
    private var mRssiTimer: Timer? = null
    private var vexDeviceName: String = "VEX"

    /**
     * Keyed by the platform BluetoothDevice, so repeated advertisements from one peripheral
     * replace its entry instead of adding duplicates. It is emptied by startScanning and by
     * disconnect.
     */
    private val vexDevices = ConcurrentHashMap<BluetoothDevice, vexDevice>()

    /**
     * Started at construction. Its looper backs bleHandler, so queued GATT commands run serially
     * on this one background thread.
     */
    private val bleHandlerThread = HandlerThread("VEXBLE-Queue").apply { start() }
    private val currentBotHealth = 100
    var DeviceKey = byteArrayOf(0x00, 0x00, 0x00, 0x00)
    /**
     * A one-shot callback. onCharacteristicWrite invokes it after a lock-characteristic write and
     * then clears it, so it fires at most once per assignment.
     */
    var lockCodeWriteCompletion: (() -> Unit)? = null

    var dataConnectionState = VEX_DataConnectionState.Off
    var JSConnectionState = VEX_JSConnectionState.Off
    private var subscribeAdmin: Boolean = false
    private var subscribeUser: Boolean = false
    /**
     * Starts at 20 bytes and is overwritten with whatever value onMtuChanged reports after
     * requestMTU.
     */
    var MTU_SIZE = 0x14

    private var adminWriteData: ByteArray? = null
    private var userWriteData: ByteArray? = null
    private var dataBuffer: ByteBuffer? = null

    private var payloadSize: Int = 0
    /**
     * These stay null until onServicesDiscovered matches their UUIDs. Both disconnect paths null
     * them again. The TX references double as flags for isAdminDataConnected and
     * isUserDataConnected.
     */
    private var brainRXAdminChar: BluetoothGattCharacteristic? = null
    private var brainTXAdminChar: BluetoothGattCharacteristic? = null
    private var brainRXUserChar: BluetoothGattCharacteristic? = null
    private var brainTXUserChar: BluetoothGattCharacteristic? = null
    private var dataCodeChar: BluetoothGattCharacteristic? = null

    init {
        // Construct a new Handler for our work queue on a new thread
        this.commandQueue = ConcurrentLinkedQueue()
        this.activity = activity
        this.delegate = deleg
        // Created after the thread was started by its property initializer, so the looper is
        // already available.
        bleHandler = Handler(bleHandlerThread.looper)
        MTU_SIZE = 20
    }

    /**
     * Returns true only when every permission in the API-level list is granted. Otherwise it
     * requests the whole list, not just the missing entries, with request code
     * REQUEST_ACCESS_FINE_LOCATION, and returns false so the caller aborts. The caller is expected
     * to retry after the grant.
     */
    private fun checkBluetoothPermission(): Boolean {
        // Request any missing Bluetooth / location permissions
        val missingPermissions: MutableList<String> = ArrayList()
        // API 31 and above use the runtime BLUETOOTH_CONNECT and BLUETOOTH_SCAN permissions. Older
        // levels fall through to the legacy BLUETOOTH and BLUETOOTH_ADMIN pair.
        if (Build.VERSION.SDK_INT >= 31) {
            val wantedPermissions = arrayOf<String>(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_SCAN
            )
            for (p in wantedPermissions) {
                if (ActivityCompat.checkSelfPermission(
                        activity!!,
                        p
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    missingPermissions.add(p)
                }
            }
            if (!missingPermissions.isEmpty()) {
                val permissionsText = String.format("%s are missing", missingPermissions.toString())
                Log.d("debug", permissionsText)
                // request all missing permissions; MainActivity restarts the V5 scan on a grant (70)
                ActivityCompat.requestPermissions(
                    activity!!,
                    wantedPermissions,
                    REQUEST_ACCESS_FINE_LOCATION
                )
                // Returning false here means the operation that asked is abandoned, not postponed.
                // Nothing in this class retries it after the permission dialog closes.
                return false
            }
        } else {
            val wantedPermissions = arrayOf<String>(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.BLUETOOTH_ADMIN
            )
            for (p in wantedPermissions) {
                if (ActivityCompat.checkSelfPermission(
                        activity!!,
                        p
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    missingPermissions.add(p)
                }
            }
            if (!missingPermissions.isEmpty()) {
                val permissionsText = String.format("%s are missing", missingPermissions.toString())
                Log.d("debug", permissionsText)
                // request all missing permissions; MainActivity restarts the V5 scan on a grant (70)
                ActivityCompat.requestPermissions(
                    activity!!,
                    wantedPermissions,
                    REQUEST_ACCESS_FINE_LOCATION
                )
                return false
            }
        }
        return true
    }

    /**
     * Runs its checks in order: BLE hardware feature, adapter creation, permissions, enable
     * request, scanner lookup. Each failure returns false. Only the first call after construction
     * or Stop stores the name and subscription flags and starts scanning. A second call while
     * started returns false, even though the earlier checks ran again.
     */
    fun Start(
        deviceName: String,
        adminConnection: Boolean,
        userConnection: Boolean
    ): Boolean {
        val activity = activity!!

        // Use this check to determine whether BLE is supported on the device
        if (!activity.applicationContext.packageManager
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        ) {
            Log.e(TAG, "This hardware does not support Bluetooth Low Energy.")
            return false
        } else {
            // Initializes a Bluetooth adapter through the BluetoothManager.
            if (mBluetoothAdapter == null) {
                val mBluetoothManager =
                    activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                // The adapter is cached after the first successful lookup, so later Start calls
                // skip the BluetoothManager query.
                mBluetoothAdapter = mBluetoothManager.adapter
                if (mBluetoothAdapter == null) {
                    Log.e(TAG, "ble not supported")
                    return false
                } else Log.d(TAG, "The BLE adapter has been created")
            }

            if (!checkBluetoothPermission()) return false

            // Ask the user to enable Bluetooth.
            requestBluetoothEnable()

            if (mBluetoothLeScanner == null) {
                // A null scanner ends Start with false. The adapter stays cached, so a later Start
                // retries only the scanner lookup.
                mBluetoothLeScanner = mBluetoothAdapter!!.bluetoothLeScanner
                if (mBluetoothLeScanner == null) return false
            }

            if (!started) {
                subscribeAdmin = adminConnection
                subscribeUser = userConnection
                vexDeviceName = deviceName
                startScanning()
                started = true
                return true
            } else return false
        }
    }

    /**
     * Stops the scan first, then clears scanAfterDisconnecting and tears down the link through
     * disconnect. started is reset last, so the delegate's state callbacks from disconnect still
     * see started as true.
     */
    fun Stop() {
        stopScanning()
        scanAfterDisconnecting = false
        disconnect()
        started = false
    }

    val isBLEEnabled: Boolean
        get() {
            if (mBluetoothAdapter != null) return mBluetoothAdapter!!.isEnabled
            else return false
        }

    val isStarted: Boolean
        get() {
            return started
        }

    /**
     * Derived from the discovered admin TX characteristic rather than a stored flag, so it becomes
     * false as soon as either disconnect path nulls that reference.
     */
    val isAdminDataConnected: Boolean
        get() {
            return brainTXAdminChar != null
        }

    val isUserDataConnected: Boolean
        get() {
            return brainTXUserChar != null
        }

    /**
     * Looks up a scanned entry whose four-byte deviceID has the same content as the argument. It
     * stops scanning and opens GATT on a one-off executor thread. If no entry matches, the state
     * goes Connecting then Off, so the delegate sees both transitions.
     */
    fun Connect(device: vexDevice) {
        if (!checkBluetoothPermission()) return
        if (mBluetoothAdapter == null) return

        setState(vexConnectionState.Connecting)

        Log.d(TAG, "Trying to Connect to " + device.deviceID.toString())

        for (value in vexDevices.values) {
            Log.d(TAG, "value: " + value)
            // Picks the first scanned device with a matching deviceID (by content) and finds its
            // BluetoothDevice key by value.
            if (value.deviceID.contentEquals(device.deviceID)) {
                // Recovers the map key by value equality. The match came from iterating the same
                // map, so a key is expected unless the map is cleared in between.
                val peripheral = getKey(vexDevices, value)

                stopScanning()

                Log.d(TAG, "Scanning Stopped!")
                // shutdown lets the already submitted gattConnect task finish and then releases
                // the pool's thread.
                val gattInitThread = Executors.newFixedThreadPool(1)
                gattInitThread.execute { this.gattConnect(peripheral!!) }
                gattInitThread.shutdown()
                Log.d(TAG, "Connecting to peripheral: " + peripheral!!.name)
                // Set to the caller's object right away. onConnectionStateChange later replaces it
                // with the scanned entry once the link is up.
                ConnectedDevice = device
                return
            }
        }
        // Not among the scanned devices: no connection is attempted.
        setState(vexConnectionState.Off)
    }

    /**
     * Sends the four codes in argument order. When the lock characteristic has not been
     * discovered, nothing is sent and nothing is reported.
     */
    fun SendLockCode(code1: UByte, code2: UByte, code3: UByte, code4: UByte) {
        val deviceKey: UByteArray = ubyteArrayOf(code1, code2, code3, code4)
        Log.d(TAG, "SendLockCode: $code1$code2$code3$code4")
        if (dataCodeChar != null) {
            writeCharacteristic(dataCodeChar!!, deviceKey, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }
    }

    fun Disconnect() {
        if (connected) {
            scanAfterDisconnecting = false
            this.disconnect()
        }
    }

    fun IsConnected(): Boolean {
        return connected
    }

    fun GetMTUSize(): Int {
        return this.MTU_SIZE
    }

    fun GetDevices(): Array<vexDevice> {
        return vexDevices.values.toTypedArray()
    }

    /**
     * readRequest is -1 as an Int. Each shift followed by toUByte keeps the low 8 bits, so all
     * four bytes come out as 0xFF. Returns false only when the lock characteristic is unknown; a
     * queued write counts as success.
     */
    fun ReadLockCode(): Boolean {
        val readRequest = 0xFFFFFFFF.toInt()
        val data = ubyteArrayOf((readRequest.toUByte()), (readRequest shr 8).toUByte(), (readRequest shr 16).toUByte(), (readRequest shr 24).toUByte()) // Little endian
        if (dataCodeChar == null) return false
        this.writeCharacteristic(dataCodeChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        return true
    }

    /**
     * Only DataCode is handled. Every other value falls through and still returns true.
     */
    fun Read(characteristic: VEX_ReadCharacteristic): Boolean {
        when (characteristic) {
            VEX_ReadCharacteristic.DataCode -> {
                if (dataCodeChar == null) return false
                this.readCharacteristic(dataCodeChar!!)
            }

            else -> {
            }
        }
        return true
    }

    /**
     * The age is computed with integer division, so it truncates to whole seconds before the
     * comparison. With the default of 15.0, an entry discovered 14,999 ms ago gives 14 and is
     * kept; one discovered 15,000 ms ago gives 15 and is dropped.
     */
    fun GetDevicesRecent(maxStaleTime: Double = 15.0): Array<vexDevice> {
        var recentDevices = emptyArray<vexDevice>()
        val allDevices = vexDevices.values.toTypedArray<vexDevice>()
        for (vDevice in allDevices) {
            if ((System.currentTimeMillis() - vDevice.discoverTime) / 1000 < maxStaleTime) {
                recentDevices = recentDevices.plus(vDevice)
            }
        }
        return recentDevices
    }

    /**
     * The bytes are reported through didTXAdmin for every characteristic choice, and before the
     * target reference is checked, so the delegate hears about writes that are then skipped.
     */
    fun Write(characteristic: VEX_WriteCharacteristic, msgData: UByteArray, async: Boolean) {
        delegate?.didTXAdmin(this, msgData)

        // async true maps to WRITE_TYPE_DEFAULT, which is acknowledged by the peer. async false
        // maps to WRITE_TYPE_NO_RESPONSE.
        val writeType =
            if (async) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

        when (characteristic) {
            VEX_WriteCharacteristic.AdminRX -> brainRXAdminChar?.let {
                writeCharacteristic(it, msgData, writeType)
            }
            VEX_WriteCharacteristic.UserRX -> brainRXUserChar?.let {
                writeCharacteristic(it, msgData, writeType)
            }
            VEX_WriteCharacteristic.DataCode -> dataCodeChar?.let {
                writeCharacteristic(it, msgData, writeType)
            }
            else -> { /* Do nothing */ }
        }
    }

    // --- Queue Management ---
    private fun writeCharacteristic(
        characteristic: BluetoothGattCharacteristic?,
        data: UByteArray,
        writeType: Int
    ): Boolean {
        // The checks run on the calling thread, before anything is enqueued. A false return means
        // no command was added.
        if (!checkBluetoothPermission()) return false
        if (mGatt == null) {
            Log.e(TAG, "BluetoothGatt is null")
            return false
        }
        if (characteristic == null) {
            Log.e(TAG, "Characteristic not found")
            return false
        }

        // Runs later on the handler thread. It therefore reads mGatt and the admin state at run
        // time, not at enqueue time.
        val command = Runnable {
            // Writes go out only while the admin TX characteristic is known, and this applies to
            // the user and lock characteristics too. Otherwise the command finishes at once so the
            // queue does not stall.
            if (isAdminDataConnected) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val result = mGatt!!.writeCharacteristic(characteristic, data.toByteArray(), writeType)
                    // On API 33+, writeCharacteristic returns a status code where 0 means success.
                    // A failure completes the command here, because no onCharacteristicWrite will
                    // arrive to do it.
                    if (result != 0) {
                        Log.e(TAG, "ERROR: writeCharacteristic failed for characteristic: ${characteristic.uuid}")
                        completedCommand()
                    } else {
                        Log.d(TAG, "Write Initiated (API33+) for ${characteristic.uuid}")
                    }
                } else {
                    // Below API 33, the value and write type travel on the characteristic object
                    // itself, so they must be set before the call that sends it.
                    characteristic.value = data.toByteArray()
                    characteristic.writeType = writeType

                    if (!mGatt!!.writeCharacteristic(characteristic)) {
                        Log.e(TAG, "ERROR: writeCharacteristic failed for characteristic: ${characteristic.uuid}")
                        completedCommand()
                    } else {
                        Log.d(TAG, "Write Initiated for ${characteristic.uuid}")
                    }
                }
            } else {
                // Nothing is written, so no callback will advance the queue.
                completedCommand()
            }
        }

        // nextCommand only starts this command if nothing else is running; otherwise it waits
        // behind the current head.
        val result = commandQueue.add(command)
        if (result) {
            nextCommand()
        } else {
            Log.e(TAG, "could not enqueue write characteristic command")
        }
        return result
    }

    /**
     * Read the value of a characteristic
     *
     * @param characteristic BluetoothGattCharacteristic to read
     * @return true if the read command was queued
     *
     * This is an asynchronous operation. Once the read is done the onCharacteristicRead callback is
     * called.
     */
    private fun readCharacteristic(characteristic: BluetoothGattCharacteristic?): Boolean {
        if (!checkBluetoothPermission()) return false

        if (mGatt == null) {
            Log.e(TAG, "BluetoothGatt is null")
            return false
        }

        if (characteristic == null) {
            Log.e(TAG, "Characteristic not found")
            return false
        }
        // Rejects characteristics without the READ property before queueing, so an impossible read
        // never occupies the queue.
        if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ == 0) {
            Log.e(TAG, "ERROR: Characteristic cannot be read")
            return false
        }

        // Enqueue the read command now that all checks have been passed
        val result: Boolean = commandQueue.add(Runnable {
            // A successful start leaves the command at the head until onCharacteristicRead calls
            // completedCommand.
            if (!mGatt!!.readCharacteristic(characteristic)) {
                Log.e(
                    TAG,
                    "ERROR: readCharacteristic failed for characteristic: " + characteristic.uuid
                )
                completedCommand()
            } else {
                Log.d(TAG, "reading characteristic " + characteristic.uuid)
            }
        })

        if (result) {
            nextCommand()
        } else {
            Log.e(TAG, "ERROR: Could not enqueue read characteristic command")
        }

        return result
    }

    /**
     * Compares before assigning, so repeated calls with the same state produce only one delegate
     * callback.
     */
    private fun setState(newState: vexConnectionState) {
        if (ConnectionState != newState) {
            ConnectionState = newState
            delegate!!.didUpdateState(this, ConnectionState)
        }
    }

    /**
     * The argument is used only when neither TX characteristic is known. Otherwise the state is
     * derived: with both set, a call passing Off still yields BothConnected, and with only the
     * user TX set, passing AdminConnected yields UserConnected.
     */
    private fun setDataState(newState: VEX_DataConnectionState) {
       val finalState = when {
            isAdminDataConnected && isUserDataConnected -> VEX_DataConnectionState.BothConnected
            isAdminDataConnected -> VEX_DataConnectionState.AdminConnected
            isUserDataConnected -> VEX_DataConnectionState.UserConnected
            else -> newState
        }

        if (dataConnectionState != finalState) {
            dataConnectionState = finalState
            delegate!!.didUpdateDataConnected(this, dataConnectionState)
        }
    }

    /**
     * Same rule as setState: the delegate is told only on an actual change.
     */
    private fun setJSState(newState: VEX_JSConnectionState) {
        if (JSConnectionState != newState) {
            JSConnectionState = newState
            delegate!!.didUpdateJSConnected(this, JSConnectionState)
        }
    }

    /**
     * The characteristic references are nulled before setDataState(Off). That order lets the
     * derived data state actually fall to Off; if any TX reference were still set, it would stay
     * connected.
     */
    private fun disconnect() {
        if (!checkBluetoothPermission()) return

        // Clean up all characteristic variables
        ConnectedDevice = vexDevice("", vexProductTypes.Unknown, 0u, 0u, 0u, 0u, 0u, 0u, 0u, 0u, ubyteArrayOf(0u, 0u, 0u, 0u), vexDeviceMode.Unknown)
        brainRXAdminChar = null
        brainTXAdminChar = null
        brainRXUserChar = null
        brainTXUserChar = null
        dataCodeChar = null

        // The RSSI timer is cancelled before the GATT handle is closed, so no further readRSSI can
        // be queued against this link.
        mRssiTimer?.apply {
            cancel()
        }
        mRssiTimer = null

        // disconnect ends the link and close releases the client. mGatt is then nulled, and any
        // later nextCommand sees null and empties the queue.
        mGatt?.apply {
            disconnect()
            close()
        }
        mGatt = null

        // The scan list is emptied, so Connect needs a fresh scan result before it can match a
        // device again.
        vexDevices.clear()

        setState(vexConnectionState.Off)
        setDataState(VEX_DataConnectionState.Off)
    }

    /**
     * A linear search using ==, so vexDevice's equals decides the match. It returns the first
     * matching key, or null.
     */
    private fun <K, V> getKey(map: Map<K, V>, target: V): K? {
        for ((key, value) in map) {
            if (target == value) {
                return key
            }
        }
        return null
    }

    /**
     * Exceptions from stopScan are logged and dropped, so a scanner that has already stopped does
     * not break Stop or Connect.
     */
    private fun stopScanning() {
        if (mBluetoothLeScanner == null) return
        if (!checkBluetoothPermission()) return

        try {
            mBluetoothLeScanner!!.stopScan(mScanCallback)
        } catch (ex: Exception) {
            Log.e(TAG, "Tried to stop scan with exception" + ex)
        }
    }

    /**
     * The stored scan results are cleared before each new scan, so every listed entry comes from
     * the current scan session.
     */
    private fun startScanning() {
        if (!checkBluetoothPermission()) return
        if (mBluetoothAdapter == null || mBluetoothLeScanner == null) {
            Log.e(TAG, "mBluetoothAdapter/mBluetoothLeScanner is Null")
            return
        }
        if (mBluetoothAdapter!!.isDiscovering) { // If it is already scanning, then don't scan again
            Log.w(TAG, "Tried to start scan while already running.")
            return
        }

        vexDevices.clear()
        mBluetoothLeScanner!!.startScan(mScanCallback)
    }

    /**
     * Runs for each advertisement. Only records that parseAdvData accepts are stored and reported
     * to the delegate.
     */
    private val mScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, scanResult: ScanResult) {
            if (!checkBluetoothPermission()) return
            super.onScanResult(callbackType, scanResult)

            val peripheral = scanResult.device
            Log.d(
                TAG,
                "Discovered" + peripheral.name + " at " + scanResult.rssi + "\n" + scanResult.scanRecord
            )
            // Records with a missing or empty byte array are skipped. A copy of the bytes is
            // parsed, and the scan RSSI is stored on the result as a signed byte.
            if (scanResult.scanRecord!!.bytes != null) if (scanResult.scanRecord!!.bytes.size != 0) {
                val vex_device: vexDevice? = parseAdvData(
                    scanResult.scanRecord!!.bytes.copyOf().asUByteArray(),
                    peripheral
                )?.apply { lastRSSI = scanResult.rssi.toByte() }

                if (vex_device != null) {
                    // A non-empty platform name replaces the parsed name; adding a space and then
                    // trimming spaces gives the same text without outer spaces. If no name
                    // remains, "***" is used so the entry always has a display name.
                    if (peripheral.name != null && !peripheral.name.isEmpty()) {
                        vex_device.name = peripheral.name + " "
                        vex_device.name = vex_device.name!!.trim(' ')
                    }

                    if (vex_device.name.isNullOrEmpty()) vex_device.name = "***"

                    // put replaces any earlier entry for the same peripheral, so its RSSI and
                    // fields always reflect the latest advertisement.
                    vexDevices.put(peripheral, vex_device)
                    sendFoundDevice(peripheral)
                }
            }
        }
    }

    // Gatt Methods

    private fun gattConnect(device: BluetoothDevice) {
        // Runs on the executor thread started by Connect.
        if (!checkBluetoothPermission()) return

        // Any previous client is released first, so only one GATT client is ever open. If closing
        // throws, Stop tears down the whole session before the new connection is made.
        if (mGatt != null) {
            try {
                mGatt!!.disconnect()
                mGatt!!.close()
            } catch (error: Exception) {
                Log.e(TAG, "Failed to close old connection: Error:" + error)
                this.Stop()
            }
            mGatt = null
        }
        // mGatt is null at this point, so the nextCommand reached through callbackCleanup empties
        // any leftover commands, and the new link starts with an idle queue.
        queueCleanup()
        callbackCleanup()

        // A direct connection: autoConnect is false, and the LE transport is forced.
        mGatt = device.connectGatt(activity, false, this, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * CONNECTED starts service discovery and RSSI polling. Every other state clears the link data
     * and the queue, and DISCONNECTING changes no ConnectionState. After a disconnect, a started
     * manager scans again if the adapter is on; otherwise it stops.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (!checkBluetoothPermission()) return

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            stopScanning() // Stop BLE Scanning

            setState(vexConnectionState.Connected)
            // This requires the peripheral to still be in vexDevices, as Connect's lookup
            // arranged. A clear between Connect and this callback would make the `!!` throw.
            ConnectedDevice = vexDevices[gatt.device]!!

            connected = true

            if (mGatt!!.discoverServices()) {
                Log.d(TAG, "Discovering Services")
            } else {
                Log.e(TAG, "Failed to discover Services, Retrying")
                // A single retry, 1.25 s later, posted on the main looper.
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed(
                    {
                        // The link may have been closed meanwhile, which clears mGatt.
                        if (mGatt?.discoverServices() == true) {
                            Log.d(TAG, "Discovering Services, Post Delayed")
                        } else {
                            Log.e(
                                TAG,
                                "Failed to discover Services, Android Device Hardware Fail"
                            )
                        }
                    },
                    1250
                )
            }

            // The first RSSI read comes 5 s after connecting, then one every 2 s on the Timer's
            // own thread. Each read is queued like any other GATT command, so it waits behind
            // pending writes.
            if (mRssiTimer == null) {
                mRssiTimer = Timer()
                val intervalTask: TimerTask = object : TimerTask() {
                    override fun run() {
                        try {
                            readRSSI()
                        } catch (ignored: Exception) {
                        }
                    }
                }
                mRssiTimer!!.schedule(intervalTask, 5000, 2000) // First read after 5 s, then every 2 s
            }
        } else {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                setState(vexConnectionState.Off)
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                setState(vexConnectionState.Connecting)
            }

            if (mRssiTimer != null) {
                mRssiTimer!!.cancel()
                mRssiTimer = null
            }
            // The characteristics are nulled before setDataState(Off), so the derived data state
            // can actually drop to Off.
            connected = false
            brainRXAdminChar = null
            brainTXAdminChar = null
            brainRXUserChar = null
            brainTXUserChar = null
            dataCodeChar = null

            setDataState(VEX_DataConnectionState.Off)

            ConnectedDevice = vexDevice("", vexProductTypes.Unknown, 0u, 0u, 0u, 0u, 0u, 0u, 0u, 0u, ubyteArrayOf(0u, 0u, 0u, 0u), vexDeviceMode.Unknown)
            // Drops pending commands and resets the busy flag. The commands belong to the closed
            // link and their callbacks will not arrive.
            queueCleanup()
            callbackCleanup()
        }
        Log.d(TAG, "Sent didUpdate_vexConnectionState: " + ConnectionState)

        // on disconnection, restart BLE scanning
        if (started && newState == BluetoothProfile.STATE_DISCONNECTED) {
            // isEnabled is checked first because a scan cannot start while the adapter is off. In
            // that case the whole session is stopped instead.
            if (mBluetoothAdapter!!.isEnabled()) startScanning()
            else {
                this.Stop()
                setState(vexConnectionState.Off)
            }
        }
    }

    /**
     * Matches each characteristic by comparing UUID strings against the Device constants. TX
     * characteristics get notifications enabled; RX and lock characteristics are only stored. A
     * failed discovery leaves every reference null.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        super.onServicesDiscovered(gatt, status)

        if (status == BluetoothGatt.GATT_SUCCESS) {
            for (service in gatt.services) {
                Log.d(TAG, "Service:" + service.uuid)

                for (characteristic in service.characteristics) {
                    val charUUID = characteristic.uuid.toString()
                    Log.d(TAG, "Characteristic:" + characteristic.uuid)

                    if (charUUID == Device.TXBrainAdminChar.toString()) {
                        brainTXAdminChar = characteristic
                        // Both TX registrations go through the queue, so the second descriptor
                        // write waits for the first onDescriptorWrite.
                        registerNotify(characteristic)
                        // Reporting 500 ms later gives a characteristic found later in the same
                        // discovery pass time to be stored, so setDataState can derive
                        // BothConnected.
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed(
                            { this.setDataState(VEX_DataConnectionState.AdminConnected) },
                            500
                        )
                    } else if (charUUID == Device.TXBrainUserChar.toString()) {
                        brainTXUserChar = characteristic
                        registerNotify(characteristic)
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed(
                            { this.setDataState(VEX_DataConnectionState.UserConnected) },
                            500
                        )
                    } else if (charUUID == Device.RXBrainLockChar.toString()) {
                        Log.d(TAG, "Data Char:" + characteristic.uuid)
                        // The lock characteristic gets no notification registration here. Its data
                        // arrives through reads or through notifications the device sends on its
                        // own.
                        dataCodeChar = characteristic
                    } else if (charUUID == Device.RXBrainAdminChar.toString()) {
                        brainRXAdminChar = characteristic
                    } else if (charUUID == Device.RXBrainUserChar.toString()) {
                        brainRXUserChar = characteristic
                    }
                }
            }
        } else {
            Log.e(TAG, "Service discovery failed. status = " + status)
        }
    }

    // --- Notification Management ---
    private fun registerNotify(characteristic: BluetoothGattCharacteristic?): Boolean {
        // The standard Bluetooth Client Characteristic Configuration descriptor. Writing to it
        // turns notifications or indications on at the peer.
        val CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

        if (!checkBluetoothPermission()) return false
        if (mGatt == null) {
            Log.e(TAG, "BluetoothGatt is null")
            return false
        }
        if (characteristic == null) {
            return false
        }

        // The queue advances through onDescriptorWrite when the descriptor write starts
        // successfully. Each failure path calls completedCommand itself.
        val command = Runnable {
            val success = mGatt!!.setCharacteristicNotification(characteristic, true)
            if (!success) {
                Log.e(TAG, "Failed to register notification for ${characteristic.uuid}")
                completedCommand()
            }

            val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID)
            if (descriptor != null) {
                // NOTIFY is preferred when both properties are present. With neither property,
                // nothing is written.
                val notifyBytes = when {
                    characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0 -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    else -> {
                        Log.w(TAG, "Characteristic ${characteristic.uuid} does not have NOTIFY or INDICATE property set")
                        null
                    }
                }

                if (notifyBytes != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // On API 33+, writeDescriptor returns a status code where 0 means success.
                        // Below that, the value is set on the descriptor and the boolean result is
                        // checked.
                        if(mGatt!!.writeDescriptor(descriptor, notifyBytes) != 0) {
                            completedCommand()
                            Log.e(TAG, "Failed to set client characteristic notification (API33+) for ${characteristic.uuid}")
                        }
                    } else {
                        descriptor.value = notifyBytes
                        if (!mGatt!!.writeDescriptor(descriptor)) {
                            completedCommand()
                            Log.e(TAG, "Failed to set client characteristic notification for ${characteristic.uuid}")
                        }
                    }
                }
            } else {
                Log.e(TAG, "Set notification failed for ${characteristic.uuid}")
                completedCommand()
            }
        }

        val result = commandQueue.add(command)
        if (result) {
            nextCommand()
        } else {
            Log.e(TAG, "could not enqueue write descriptor command")
        }
        return result
    }

    /**
     * Builds a disable command that mirrors registerNotify.
     */
    private fun removeNotify(characteristic: BluetoothGattCharacteristic?) {
        if (mGatt == null) {
            Log.e(TAG, "BluetoothGatt is null")
            return
        }
        if (!checkBluetoothPermission()) return

        if (characteristic == null) {
            Log.e(TAG, "Characteristic not found")
            return
        }

        val command = Runnable {
            if (!mGatt!!.setCharacteristicNotification(characteristic, false)) {
                Log.e(TAG, "Failed to stop notification for ${characteristic.uuid}")
                completedCommand()
                return@Runnable
            }

            val descriptor = characteristic.getDescriptor(characteristic.uuid)
            if (descriptor == null) {
                completedCommand()
                return@Runnable
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val result = mGatt!!.writeDescriptor(descriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                if (result != 0) {
                    completedCommand()
                    Log.e(TAG, "Failed to set client characteristic notification (API33+) for ${characteristic.uuid}")
                }
            } else {
                descriptor.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                if (!mGatt!!.writeDescriptor(descriptor)) {
                    completedCommand()
                    Log.e(TAG, "Failed to set client characteristic notification for ${characteristic.uuid}")
                }
            }
        }

        // Only enqueues. The command starts once a later enqueue or completedCommand calls
        // nextCommand.
        commandQueue.add(command)
    }

    // These are the callbacks that we override to react to state changes.
    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor, status: Int) {
        // The queue advances whatever the status, so a rejected descriptor write does not block
        // later commands.
        super.onDescriptorWrite(gatt, descriptor, status)
        Log.d(TAG, "onDescriptorWrite " + descriptor.toString())
        completedCommand()
    }

    @Deprecated("Called in Android 12 and lower", ReplaceWith("onCharacteristicChanged(gatt, characteristic, characteristic.value"))
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Forwards the older callback to the value-carrying overload. A null value becomes an
        // empty array.
        onCharacteristicChanged(gatt, characteristic, characteristic.value ?: byteArrayOf())
    }

    /**
     * Routes notified bytes to the delegate by UUID string. Each call hands over a copy, so the
     * delegate's array is independent of the value array passed in. Other UUIDs are ignored.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        Log.d(TAG, "onCharacteristicChanged::Bytes transferred: " + value.size)
        val charUUID = characteristic.uuid.toString()

        when (charUUID) {
            Device.RXBrainLockChar.toString() -> {
                delegate!!.didReadlock(this, value.copyOf().asUByteArray())
            }
            Device.TXBrainAdminChar.toString() -> {
                delegate!!.didRXAdmin(this, value.copyOf().asUByteArray())
            }
            Device.TXBrainUserChar.toString() -> {
                delegate!!.didRXUser(this, value.copyOf().asUByteArray())
            }
        }
    }

    /**
     * When a lock-code write finishes, a read of the lock characteristic is queued while the queue
     * is still busy, so it does not start yet. completedCommand then removes the finished write
     * and starts that read, so didReadlock follows every lock write.
     */
    override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic, status: Int) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        Log.d(TAG, "onCharacteristicWrite: " + characteristic.uuid)
        Log.d(TAG, "onCharacteristicWrite:: status:" + status)

        val charUUID = characteristic.uuid.toString()
        if (charUUID == Device.RXBrainAdminChar.toString()) {
            Log.d(TAG, "onCharacteristicWrite: Wrote RXBrain Admin")
        } else if (charUUID == Device.RXBrainUserChar.toString()) {
            Log.d(TAG, "onCharacteristicWrite: Wrote RXBrain User")
        } else if (charUUID == Device.RXBrainLockChar.toString()) {
            Log.d(TAG, "onCharacteristicWrite: Wrote RXBrain Lock")
            lockCodeWriteCompletion?.invoke()
            lockCodeWriteCompletion = null
            readCharacteristic(dataCodeChar)
        } else {
            Log.d(TAG, "onCharacteristicWrite: Wrote Something")
        }

        completedCommand()
    }

    @Deprecated("Called in Android 12 and lower", ReplaceWith("onCharacteristicRead(gatt, characteristic, characteristic.value, status"))
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // Forwards the older callback and keeps the status. A null value becomes an empty array.
        onCharacteristicRead(gatt, characteristic, characteristic.value ?: byteArrayOf(), status)
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        val charUUID = characteristic.uuid.toString()
        if (charUUID == Device.RXBrainLockChar.toString()) {
            // Logs the first four bytes as a big-endian Int; a shorter value is padded with zeros.
            Log.d(TAG, "onCharacteristicWrite: Read RXBrainLockChar: " + Integer.toHexString(
                ByteBuffer.wrap(value.copyOf(4)).getInt())
            )
            delegate!!.didReadlock(this, value.copyOf().asUByteArray())
        } else if (charUUID == Device.TXBrainAdminChar.toString()) {
            Log.d(TAG, "onCharacteristicWrite: Read TXBrainAdminChar")
            delegate!!.didRXAdmin(this, value.copyOf().asUByteArray())
        } else if (charUUID == Device.TXBrainUserChar.toString()) {
            Log.d(TAG, "onCharacteristicWrite: Read TXBrainUserChar")
            delegate!!.didRXUser(this, value.copyOf().asUByteArray())
        }
        // Called for every UUID, including unmatched ones, so the queue keeps moving.
        completedCommand()
    }

    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        super.onMtuChanged(gatt, mtu, status)
        Log.d(TAG, "onMtuChanged: STATUS: " + status + " NEW MTU SIZE: " + mtu + " !!!!!!!")
        // Stored without checking the status.
        this.MTU_SIZE = mtu
        completedCommand()
    }

    /**
     * Needs at least 13 bytes. It searches for a 0xFF byte followed by one of three accepted
     * two-byte pairs, reads the product type at offset i+3, and then uses a per-product field
     * layout. The first match decides the result; no match returns null.
     */
    private fun parseAdvData(bytes: UByteArray, mDevice: BluetoothDevice): vexDevice? {
        if (bytes.size < 13) return null

        var device = vexDevice("",vexProductTypes.Unknown, 0u, 0u, 0u, 0u, 0u, 0u, 0u, 0u, ubyteArrayOf(0u, 0u, 0u, 0u), vexDeviceMode.Unknown)
        // When permissions are missing, the blank device is returned, not null.
        if (!checkBluetoothPermission()) return device

        for (i in bytes.indices) {
            // Manufacturer specific data (0xFF) followed by one of the recognised ID pairs
            if (i + 3 < bytes.size
                && bytes[i] == 0xFF.toUByte()
                && ((bytes[i + 1] == 0x11.toUByte() && bytes[i + 2] == 0x11.toUByte())
                || (bytes[i + 1] == 0x06.toUByte() && bytes[i + 2] == 0x77.toUByte())
                || (bytes[i + 1] == 0x77.toUByte() && bytes[i + 2] == 0x06.toUByte()))
            ) {
                var adData = ""
                // Logs the whole record as space-separated hex. String.format receives the signed
                // byte, and %02X still prints its two-digit form.
                for (j in bytes.indices) {
                    val byteStr = String.format("%02X", bytes[j].toByte())
                    adData += byteStr + " "
                }
                Log.d(TAG, "AdvData: $adData")

                // Assign name
                device.name = mDevice.name
                // Falls back to bytes 5..11 of the whole record (seven bytes), counted from the
                // start rather than from i, decoded as UTF-8.
                if (device.name.isNullOrEmpty()) {
                    val name = bytes.copyOfRange(5, 12)
                    device.name = String(name.toByteArray(), Charsets.UTF_8)
                }

                device.productType = vexProductTypes.fromValue(bytes[i + 3]) // Assign the product ID in ble advertisement data.

                if (device.productType == vexProductTypes.IQ2_Controller
                    || device.productType == vexProductTypes.IQ2_Brain
                    || device.productType == vexProductTypes.EXP_Controller
                    || device.productType == vexProductTypes.EXP_Brain
                ) {
                    // The IQ2 and EXP layout runs through the battery byte at i+13, so a shorter
                    // record is rejected. Radio version occupies i+4..i+7, mode i+8, ID i+9..i+12.
                    // Brain version is zeroed.
                    if (i + 13 >= bytes.size) return null
                    device.radioVersionMajor = bytes[i + 4]
                    device.radioVersionMinor = bytes[i + 5]
                    device.radioVersionBuild = bytes[i + 6]
                    device.radioVersionBeta  = bytes[i + 7]
                    device.deviceMode = vexDeviceMode.fromValue(bytes[i + 8])
                    device.deviceID = ubyteArrayOf(bytes[i + 9], bytes[i + 10], bytes[i + 11], bytes[i + 12])
                    device.battPercent = bytes[i + 13]
                    device.brainVersionMajor = 0u
                    device.brainVersionMinor = 0u
                    device.brainVersionBuild = 0u
                    device.brainVersionBeta = 0u
                } else if (device.productType == vexProductTypes.V5_Brain) {
                    // The V5 layout needs bytes up to i+12. The ID is at i+5..i+8, and i+4 holds
                    // only the radio beta.
                    if (i + 12 >= bytes.size) return null
                    device.radioVersionBeta = bytes[i + 4]
                    device.deviceID = ubyteArrayOf(bytes[i + 5], bytes[i + 6], bytes[i + 7], bytes[i + 8])
                    device.brainVersionMajor = 0u
                    // Keeps the low six bits: 0xC5 and 0x3F give 0x05. The 0xFF masks on the next
                    // lines leave the byte unchanged.
                    device.brainVersionMinor = (bytes[i + 9].toInt() and 0x3F).toUByte()
                    device.brainVersionBuild = (bytes[i + 10].toInt() and 0xFF).toUByte()
                    device.brainVersionBeta = (bytes[i + 11].toInt() and 0xFF).toUByte()
                    device.radioVersionMajor = 0u

                    // The byte at i+11 is read twice: in full as the brain beta, and masked to six
                    // bits as the radio minor.
                    device.radioVersionMinor = (bytes[i + 11].toInt() and 0x3F).toUByte()
                    device.radioVersionBuild = (bytes[i + 12].toInt() and 0xFF).toUByte()
                }
                // Other product types return here with only the name and product type set. Their
                // deviceID stays all zero.
                return device
            }
        }

        return null
    }

    /**
     * Called from the RSSI timer thread. The command runs on the handler thread, and a successful
     * start waits for onReadRemoteRssi to advance the queue.
     */
    private fun readRSSI(): Boolean {
        if (!checkBluetoothPermission()) return false
        if (mGatt == null) return false

        // Enqueue the read rssi command now that all checks have been passed
        val result: Boolean = commandQueue.add(Runnable {
            if (!mGatt!!.readRemoteRssi()) {
                Log.e(TAG, "readRemoteRssi failed")
                completedCommand()
            }

        })

        if (result) {
            nextCommand()
        } else {
            Log.e(TAG, "could not enqueue setNotify command")
        }

        return result
    }

    /**
     * Reports the RSSI cut to a signed byte, and only on success. The queue advances whatever the
     * status.
     */
    override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
        super.onReadRemoteRssi(gatt, rssi, status)

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (delegate != null) {
                delegate!!.didUpdateRssi(this, rssi.toByte())
            }
            Log.d(TAG, "sent didUpdate_rssi")
        } else {
            // Handle error
            Log.e(TAG, "RSSI read error status: $status")
        }
        completedCommand()
    }

    // --- Timer and Queue Management ---
    private fun queueCleanup() {
        // Drains every queued command, including one that may be running; the next
        // completedCommand then polls an empty queue. commandQueueBusy is left as it is here and
        // is reset by callbackCleanup or completedCommand.
        bleProcessing = false
        if (commandQueue.size > 0) {
            while (commandQueue.poll() != null) {
            }
        }
    }

    /**
     * Finish this command and move on to the next one in the queue
     */
    private fun callbackCleanup() {
        // Resets the busy flag and kicks the queue. After queueCleanup, the queue is empty, so
        // this only clears the flag and returns.
        completedCommand()
    }

    /**
     * Finish this command and move on to the next one in the queue
     */
    private fun completedCommand() {
        Log.d(TAG, "BLE CMD Processing Complete")
        // The order matters: clear busy, remove the finished head, then start the next command. If
        // the poll came before the flag reset, a nextCommand running in between could see the old
        // head.
        commandQueueBusy = false
        commandQueue.poll()
        nextCommand()
    }

    /**
     * Execute the next command in the subscribe queue.
     * A queue is used because the calls have to be executed sequentially.
     * If the read or write fails the next command in the queue is processed.
     */
    private fun nextCommand() {
        // If there is still a command being executed then bail out
        if (commandQueueBusy) return

        // Check if there is something to do at all
        if (mGatt == null) {
            // Without a GATT client, no command can run, so the backlog is dropped instead of
            // waiting forever.
            Log.e(TAG, "ERROR: GATT is 'null' for peripheral, clearing command queue")
            commandQueue.clear()
            commandQueueBusy = false
            return
        }

        if (commandQueue.isEmpty()) return

        // Execute the next command in the queue
        val bluetoothCommand = commandQueue.peek()
        // The flag is set before posting, so any enqueue arriving before the handler runs sees
        // busy and waits.
        commandQueueBusy = true
        bleHandler.post {
            if (bluetoothCommand != null) {
                try {
                    // Exceptions are logged and swallowed so the handler thread keeps running.
                    bluetoothCommand.run()
                } catch (ex: Exception) {
                    Log.e(TAG, "ERROR: Command exception for device ")
                }
            }
        }
    }

    private fun sendFoundDevice(device: BluetoothDevice) {
        // Only known devices are reported. One read, so a clear on another thread between a check
        // and a second read cannot hand the delegate a null device.
        val vexDevice = vexDevices.get(device) ?: return
        this.delegate!!.didDiscoverDevice(this, vexDevice)
    }

    /**
     * Launches the enable request whenever permissions are held, even if the adapter is already
     * on, and logs the request either way.
     */
    private fun requestBluetoothEnable() {
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        if (checkBluetoothPermission()) {
            activity!!.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        }
        Log.d(
            TAG,
            "Requested user enables Bluetooth. Try starting the scan again."
        )
    }

    /**
     * Checks only coarse location. It returns null when there is no activity or context, so
     * callers can tell unknown from denied.
     */
    private fun hasLocationPermissions(): Boolean? {
        if (activity != null && activity!!.getApplicationContext() != null) {
            return ActivityCompat.checkSelfPermission(
                activity!!.getApplicationContext()!!,
                ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
        return null
    }

    /**
     * Queues a request for an MTU of 255. The value that is actually granted arrives in
     * onMtuChanged, which stores it and advances the queue.
     */
    fun requestMTU(): Boolean {
        if (!checkBluetoothPermission()) return false
        if (mGatt == null) return false
        val command = Runnable {
            if (!mGatt!!.requestMtu(255)) {
                Log.e(TAG, "requestMtu failed")
                completedCommand()
            }
        }

        val result = commandQueue.add(command)
        if (result) {
            nextCommand()
        } else {
            Log.e(TAG, "could not enqueue requestMTU command")
        }
        return result
    }

    /**
     * Blocks the calling thread. An interrupt is logged and swallowed, and the method returns
     * early.
     */
    private fun sleepWait(milliSeconds: Int) {
        try {
            Thread.sleep(milliSeconds.toLong())
        } catch (e: InterruptedException) {
            Log.d(
                TAG,
                "Interrupted while in sleepWait !"
            )
        }
    }

    /**
     * Refreshing the GATT cache is not supported; always returns false.
     */
    private fun refreshDeviceCache(gatt: BluetoothGatt): Boolean {
        return false
    }

    private companion object {
        const val ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION"
        const val CONTROLLER_DATA_UPDATE_DT = 50
        /**
         * Used as the request code for every permission request, on both API branches.
         */
        const val REQUEST_ACCESS_FINE_LOCATION = 70
        const val REQUEST_ENABLE_BT = 1
        const val TAG = "VEXBLEDeviceManager"
    }
}
