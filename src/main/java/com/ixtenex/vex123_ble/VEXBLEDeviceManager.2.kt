package com.ixtenex.vex123_ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.core.app.ActivityCompat
import java.nio.ByteBuffer
import java.util.Timer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

// This file holds one section of the VEX BLE device manager: its constants, its
// properties, and the constructor with the scan callback, plus the start, permission
// and sensor-notification code. The rest of the class lives in other files. Members
// used here but declared elsewhere:
//   fun IsConnected(): Boolean
//   private fun startScanning()
//   private fun registerNotify(characteristic: BluetoothGattCharacteristic): Boolean
//   private fun removeNotify(characteristic: BluetoothGattCharacteristic)
//   private fun parseAdvData(bytes: UByteArray, mDevice: BluetoothDevice): vexDevice?
//   private fun sendFoundDevice(device: BluetoothDevice)
//   fun requestBluetoothEnable()
//   fun hasLocationPermissions(): Boolean?
class VEXBLEDeviceManager(activity: Activity, deleg: VEXBLEDeviceManagerDelegate) :
    BluetoothGattCallback() {

    private companion object {
        const val TAG = "VEXBLEDeviceManager"
        const val REQUEST_ENABLE_BT = 1
        const val ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION"
        const val REQUEST_ACCESS_FINE_LOCATION = 0x45
        const val CONTROLLER_DATA_UPDATE_DT = 50
    }

    var Current123RobotUserSettings: vex123RobotUserSettings? = null
    var CurrentCoderUserSettings: CoderUserSettings? = null
    var UpdateProgress: UByte = 0u

    /**
     * State below is shared between the scan callback, the GATT callback and bleHandler, so these
     * fields may be touched from more than one thread.
     */
    private var bleProcessing: Boolean = false
    private lateinit var mGatt: BluetoothGatt
    private var peripheral: Peripheral? = null
    private var commandQueueBusy: Boolean = false
    private var dataBuffer: ByteBuffer? = null

    // BLE Stack Specific BLE Services/Characteristics:
    private var devInfoStatusChar: BluetoothGattCharacteristic? = null
    private var devInfoFirmwareChar: BluetoothGattCharacteristic? = null
    private var resetChar: BluetoothGattCharacteristic? = null
    private var programErrorChar: BluetoothGattCharacteristic? = null
    internal var programCommandChar: BluetoothGattCharacteristic? = null
    private var programStatusChar: BluetoothGattCharacteristic? = null
    private var programSensorStatusChar: BluetoothGattCharacteristic? = null
    private var programBotStatusChar: BluetoothGattCharacteristic? = null
    private var programBotConfigChar: BluetoothGattCharacteristic? = null
    private var programPortCmdStatusChar: BluetoothGattCharacteristic? = null
    private var sensorPortDetailChar: BluetoothGattCharacteristic? = null
    private var sensorGryoDetailsChar: BluetoothGattCharacteristic? = null
    private var sensorStatusShortChar: BluetoothGattCharacteristic? = null
    internal var sensorRegWriteChar: BluetoothGattCharacteristic? = null
    internal var sensorCommandChar: BluetoothGattCharacteristic? = null
    internal var rfTestCmd: BluetoothGattCharacteristic? = null

    private var coderStatusChar: BluetoothGattCharacteristic? = null
    internal var coderCommandChar: BluetoothGattCharacteristic? = null

    // OAD Specific Characteristics:
    private var oadImgIDChar: BluetoothGattCharacteristic? = null
    private var oadImgBlockChar: BluetoothGattCharacteristic? = null
    private var oadImgCtrlChar: BluetoothGattCharacteristic? = null

    // OAD download state
    private var oadImage: FirmwareImage? = null
    private var oadDlImage: FirmwareImage? = null
    private var oadOldImage: FirmwareImage? = null
    /**
     * Holds the last status byte from the device during an OAD download.
     */
    private var oadLastStatus: Byte = 0
    private var oadNextAddress: Int = 0
    /**
     * Takes one of the DLD_STATE_* values declared below.
     */
    private var downloadState: Int = 0
    private var payloadSize: Int = 0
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

    var ConnectionState: vexConnectionState = vexConnectionState.Off
    private var connected = false
    var ConnectedDevice: vexDevice = vexDevice(
        "", vexProductTypes.Unknown, 0u, 0u, 0u, 0u,
        ubyteArrayOf(0u, 0u, 0u, 0u), vexDeviceMode.Unknown
    )
    private var oadMode: Boolean = false
    private var scanAfterDisconnecting = true
    private var mRssiTimer: Timer? = null
    var LastConnectedID: UInt = 0u
    /**
     * One vexPortDetails slot per port, indices 0 to 3.
     */
    private var lastPortDetaills = Array(4, { i -> vexPortDetails() })
    var bleHandler: Handler
    /**
     * Property initializers and init blocks run in textual order, so this thread is already
     * started when init reads its looper for bleHandler.
     */
    private val bleHandlerThread = HandlerThread("VEXBLE-Queue").also { it.start() }

    private val vexDevices = HashMap<BluetoothDevice, vexDevice>()
    private var currentBotHealth = 100
    private var vexDeviceName: String = ""
    private var deviceInfo: vexDeviceInfo = vexDeviceInfo()
    /**
     * 20 is the payload of the default ATT MTU of 23 bytes, less the 3-byte ATT header.
     */
    var MTU_SIZE = 20

    private var lastCommandCharacteristic: String = ""
    private var activity: Activity? = activity
    private var started: Boolean = false
    var delegate: VEXBLEDeviceManagerDelegate? = deleg
    /**
     * Concurrent queue, so commands can be enqueued from callback threads without extra locking.
     */
    private var commandQueue = ConcurrentLinkedQueue<Runnable>()

    init {
        bleHandler = Handler(bleHandlerThread.looper)
    }

    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mBluetoothLeScanner: BluetoothLeScanner? = null

    /**
     * With an unbounded LinkedBlockingQueue, tasks queue instead of adding threads, so the pool
     * runs at most the 2 core threads.
     */
    val scopePool = ThreadPoolExecutor(2, 10, 15, TimeUnit.SECONDS, LinkedBlockingQueue())
 
    private val mScanCallback = object : ScanCallback() {

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            // sliceArray(5..11) is inclusive, so the name is seven bytes of the raw record,
            // decoded with the platform default charset. The record must hold at least 12 bytes
            // for this slice.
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
                Log.d(TAG, "Discovered" + name + " at " + result.rssi + "\n" + result.scanRecord?.toString())

                // The scan record has data to parse
                if ((result.scanRecord!!.bytes != null) && (result.scanRecord!!.bytes.isNotEmpty())) {
                    val vexDevice = parseAdvData(result.scanRecord!!.bytes.toUByteArray(), device)
                    if (vexDevice != null) {
                        // Keyed by BluetoothDevice, so a repeated advertisement replaces the
                        // earlier entry. sendFoundDevice then runs again for every matching
                        // result.
                        vexDevices[device] = vexDevice
                        Log.d(TAG, "Found VEX Device: $name")
                        sendFoundDevice(device)
                    }
                }
            }
        }
    }

    private fun checkBluetoothPermission(): Boolean {
        val missingPermissions = ArrayList<String>()
        val permissions: Array<String>
        // From Android 12 (S), scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
        // Earlier releases use BLUETOOTH and BLUETOOTH_ADMIN.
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
            // back to the activity under request code REQUEST_ENABLE_BT (1). Start must then be
            // called again.
            ActivityCompat.requestPermissions(activity!!, permissions, REQUEST_ENABLE_BT)
            return false
        }

        return true
    }

    /**
     * Returns true only on the call that actually starts scanning. Once started is set, later
     * calls fall through and return false even when every check passes. The name filter is stored
     * first, so it changes even when Start fails.
     */
    fun Start(deviceName: String):Boolean{
        this.vexDeviceName = deviceName

        if (activity!!.applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // The adapter is looked up once and reused on later calls.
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

            requestBluetoothEnable()

            // Lazy init + null check
            if (mBluetoothLeScanner == null) {
                mBluetoothLeScanner = mBluetoothAdapter!!.bluetoothLeScanner
                if (mBluetoothLeScanner == null) {
                    Log.e(TAG, "Unable to initialize mBluetoothLeScanner.")
                    // Clearing the adapter makes the next Start look up both the adapter and the
                    // scanner again. bluetoothLeScanner is null while Bluetooth is off.
                    mBluetoothAdapter = null
                    return false
                }
            }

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

                // Uses request code REQUEST_ACCESS_FINE_LOCATION (0x45), so the activity can tell
                // this result apart from the Bluetooth permission request.
                ActivityCompat.requestPermissions(
                    activity!!,
                    permissions,
                    REQUEST_ACCESS_FINE_LOCATION
                )
                return false
            }

            if (!started){
                // started is set only after startScanning returns, so an exception there leaves
                // Start able to try again.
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
     * The flag is always recorded, even while disconnected. The notification itself changes only
     * when connected and once sensorStatusShortChar has been found. Passing the current value does
     * nothing.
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

}
