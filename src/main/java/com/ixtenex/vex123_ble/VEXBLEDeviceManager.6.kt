package com.ixtenex.vex123_ble

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.os.Build
import android.util.Log
import java.net.URL
import java.util.HashMap
import java.util.Timer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ThreadPoolExecutor

open class VEXBLEDeviceManager(act: Activity, del: VEXBLEDeviceManagerDelegate)  : BluetoothGattCallback() {
    // Delegate System
    private var delegate: VEXBLEDeviceManagerDelegate? = null

    private var activity: Activity? = null
    
    // Current Bluetooth Connection Details
    private var mGatt: BluetoothGatt? = null
    private var mRssiTimer: Timer? = null
    private var mBluetoothLeScanner: BluetoothLeScanner? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private val mScanCallback: ScanCallback
    private var connected: Boolean = false
    private var ConnectedDevice: vexDevice = vexDevice("",
    vexProductTypes.Unknown,0,0,0,0,
        byteArrayOf(0, 0, 0, 0),
    vexDeviceMode.Unknown, null)
    private var ConnectionState: vexConnectionState = vexConnectionState.Off

    // Characteristics
    private var programCommandChar: BluetoothGattCharacteristic? = null
    private var oadImgIDChar: BluetoothGattCharacteristic? = null
    private var oadImgBlockChar: BluetoothGattCharacteristic? = null
    private var oadImgCtrlChar: BluetoothGattCharacteristic? = null

    // Firmware Download State
    private var oadDlImage: FirmwareImage? = null
    private var oadLastStatus: Byte = 0
    private var payloadSize: Int = 0
    private var downloadState: Int = 0
    private var DLD_STATE_PAY_SIZE: Int = 0
    
    // Store List of Discovered Devices
    private val vexDevices: HashMap<BluetoothDevice, vexDevice>
    private var lastCommandCharacteristic: String? = null

    //Caller Threads
    private val scopePool: ThreadPoolExecutor

    // Commands Queue
    private var commandQueue: ConcurrentLinkedQueue<Runnable>? = null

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
        return deviceID == (searchID and 0xFF0000U.inv())
    }

    // Get the correct Version of Preferences for the device of interest
    private fun getUserPrefsVersion(productType: vexProductTypes, version: VEXFirmwareVersion): UByte {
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

    private fun UpdateDeviceFirmware(fileURL: String) {
        try {
            Thread(Runnable {
                oadLastStatus = 0
                Log.d(TAG, fileURL)
                try {
                    oadDlImage = FirmwareImage(URL(fileURL).readText(Charsets.UTF_8))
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
        if (!checkBluetoothPermission()) {
            return false
        } else if (mGatt == null) {
            Log.e(TAG, "BluetoothGatt is null")
        } else if (characteristic == null) {
            Log.e(TAG, "Characteristic not found")
        } else if (commandQueue!!.add(Runnable {
                lastCommandCharacteristic = "write characteristic " + characteristic.uuid.toString()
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

    private fun setState(newState: vexConnectionState){
        if(ConnectionState != newState){
            ConnectionState = newState
            delegate!!.didUpdateState(this, ConnectionState)
        }
    }

    ////// Threaded Callbacks

    private fun sendFWUpdateComplete(tempStatus: vexFWUpdateStatus) {
        scopePool.execute(Runnable {
            if (delegate != null) {
                delegate!!.didCompleteFWUpdateWith(this, tempStatus)
            }
        })
    }

    private fun disconnect() {
        if (!checkBluetoothPermission()) {
            return
        } else {
            ConnectedDevice = vexDevice(
                "",
                vexProductTypes.Unknown,
                0,
                0,
                0,
                0, byteArrayOf(0, 0, 0, 0),
                vexDeviceMode.Unknown,
                null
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
            queueCleanup()
            callbackCleanup()
        }
    }

    // Scanning

    private fun stopScanning() {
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

    companion object {
        private const val TAG = "VEXBLEDeviceManager"
    }
}
