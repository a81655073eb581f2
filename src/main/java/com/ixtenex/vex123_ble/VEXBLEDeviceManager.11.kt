package com.ixtenex.vex123_ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.util.Log
import androidx.core.app.ActivityCompat
import java.util.HashMap
import java.util.concurrent.ConcurrentLinkedQueue

open class VEXBLEDeviceManager(activity: Activity): BluetoothGattCallback() {

    private companion object

    // MARK: Private Properties
    var oadImgCtrlChar : BluetoothGattCharacteristic? = null
    var oadImgIDChar : BluetoothGattCharacteristic? = null
    var oadImgBlockChar : BluetoothGattCharacteristic? = null
    var resetChar : BluetoothGattCharacteristic? = null

    var sensorStatusShortChar : BluetoothGattCharacteristic? = null
    var sensorGryoDetailsChar : BluetoothGattCharacteristic? = null
    var sensorCommandChar : BluetoothGattCharacteristic? = null
    var sensorRegWriteChar : BluetoothGattCharacteristic? = null
    var sensorPortDetailChar : BluetoothGattCharacteristic? = null

    var programCommandChar : BluetoothGattCharacteristic? = null
    var programStatusChar : BluetoothGattCharacteristic? = null
    var programBotStatusChar : BluetoothGattCharacteristic? = null
    var programBotConfigChar : BluetoothGattCharacteristic? = null
    var programSensorStatusChar : BluetoothGattCharacteristic? = null
    var programPortCmdStatusChar : BluetoothGattCharacteristic? = null

    var rfTestCmd : BluetoothGattCharacteristic? = null

    var coderStatusChar : BluetoothGattCharacteristic? = null
    var coderCommandChar : BluetoothGattCharacteristic? = null

    // Command Queue
    private var bleHandler: Handler? = null
    private var commandQueue: ConcurrentLinkedQueue<Runnable>? = null
    private var commandQueueBusy: Boolean = false
    private var lastCommandCharacteristic: String? = null
    private var bleProcessing: Boolean = false

    // MARK: Public Properities
    var activity : Activity? = null
    var delegate : VEXBLEDeviceManagerDelegate? = null
    private val vexDevices = HashMap<BluetoothDevice, vexDevice>()
    private var mGatt: BluetoothGatt? = null
    /**
     * With 23, each write carries 20 bytes of payload once the 3-byte ATT header is taken off.
     */
    var MTU_SIZE : Int = 23 // Default MTU Size (BLE 4.0 spec)



    // MARK: Class Methods

    // MARK: BluetoothGattCallback
    private fun onCharacteristicChangedLambda(manager: VEXBLEDeviceManager, value: UByte, data: UByteArray) {
        manager.delegate!!.didReadCoderReg(manager, value, data)
    }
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

    @Deprecated("Called in Android 12 and lower", ReplaceWith("onCharacteristicRead(gatt, characteristic, characteristic.value, status"))
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        characteristic.value?.also {
            onCharacteristicRead(gatt, characteristic, it, status)
        } ?: run {
            // A null value is passed on as an empty array, so the shared handler never receives
            // null.
            onCharacteristicRead(gatt, characteristic, ByteArray(0), status)
        }
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {

        // Reads are routed through the change handler so read results and notifications are parsed
        // in one place.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
            onCharacteristicChanged(gatt, characteristic, value)
        } else {
            onCharacteristicChanged(gatt, characteristic)
        }
        Log.d("VEXBLEDeviceManager", "READ")

        // Cleanup for Java Queue
        completedCommand()
    }


    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        super.onMtuChanged(gatt, mtu, status)
        Log.d("VEXBLEDeviceManager", "onMtuChanged: STATUS: " + status + " NEW MTU SIZE: " + mtu + " !!!!!!!")
        // The negotiated size is stored even when status reports failure.
        MTU_SIZE = mtu
        completedCommand()
    }

    //  MARK: Support Functions
    private fun parseAdvData(advData: UByteArray, mDevice: BluetoothDevice): vexDevice? {
        // The shortest accepted record is 12 bytes, because the name slice below reads indices 5
        // through 11.
        if (advData.count() < 12) { return null }
        val name = ""
        val productType = vexProductTypes.Unknown
        val versionMajor: UByte = 0u
        val versionMinor: UByte = 0u
        val versionBuild: UByte = 0u
        val versionBeta: UByte = 0u
        val deviceId = ubyteArrayOf(0x00u, 0x00u, 0x00u, 0x00u)

        val BLDevice = vexDevice(name, productType, versionMajor, versionMinor, versionBuild, versionBeta, deviceId, vexDeviceMode.Unknown)

        // The name is the fixed 7 bytes at indices 5..11, decoded as UTF-8 without trimming.
        BLDevice.name = String(advData.sliceArray(5..11).toByteArray(), Charsets.UTF_8)
        Log.d("VEXBLEDeviceManager", "PARSED BLE NAME: ${BLDevice.name}")

        advData.forEachIndexed{ i, el ->
            if (el == 0xFFu.toUByte() && advData.count() > i + 12) { // FF identifies manufacture specific data
                if ((advData[i+1] == 0x06u.toUByte() && advData[i+2] == 0x77u.toUByte()) || (advData[i+1] == 0x77u.toUByte() && advData[i+2] == 0x06u.toUByte())) { // 0x0677 manufacturer ID (u16), either byte order
                    Log.d("VEXBLEDeviceManager", "ParseAdvData: ")
                    advData.forEach{
                        Log.d("VEXBLEDeviceManager", "AdvData: " + it.toInt().and(0xFF).toString(16))
                    }

                    BLDevice.productType = vexProductTypes(advData[i + 3])
                    Log.e("VEXBLEDeviceManager", "PRODUCT TYPE: " + advData[i + 3].toString())
                    BLDevice.versionMajor  = advData[i + 4]
                    BLDevice.versionMinor  = advData[i + 5]
                    BLDevice.versionBuild  = advData[i + 6]
                    BLDevice.versionBeta  = advData[i + 7]
                    // Byte i + 8 packs two fields: the high nibble is the device mode and the low
                    // nibble is the active connection count.
                    BLDevice.deviceMode = vexDeviceMode(advData[i + 8].and(0xF0u))
                    Log.d("VEXBLEDeviceManager", "vexDeviceMode: " + BLDevice.deviceMode.toString())
                    // Connection counts of 10 to 15 are reported as 0, so activeConnections is
                    // always in 0..9.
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
                    // The battery byte is optional and is read only outside Update mode, so
                    // batteryPercent keeps its default otherwise.
                    if (advData.count() > i + 13  && BLDevice.deviceMode != vexDeviceMode.Update) {
                        BLDevice.batteryPercent = advData[i + 13]
                    }
                    // Only the first matching manufacturer block is used. Null is returned when
                    // none matches.
                    return BLDevice
                }
            }
        }

        return null;
    }

    private fun sendFoundDevice(device: BluetoothDevice) {
        // Check if existing device already
        if (vexDevices[device] != null) {
            vexDevices[device]?.also {
                delegate!!.didDiscoverDevice(this, it)
            }
        }
    }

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
                // No onReadRemoteRssi callback follows a failed start, so the command is completed
                // here to let the queue advance.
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

    private fun queueCleanup() {
        bleProcessing = false
        // Every pending command is dropped, including one still in flight. Clearing busy lets the
        // next enqueued command start at once.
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

    private fun callbackCleanup() {
        completedCommand()
    }

    private fun completedCommand() {
        commandQueueBusy = false
        lastCommandCharacteristic = ""
        commandQueue!!.poll()
        nextCommand()
    }

    private fun nextCommand() {
        // Check if there is something to do!
        if (commandQueueBusy)
        {
            Log.d("VEXBLEDeviceManager", "BLE CMD Queue is busy: " + lastCommandCharacteristic)
            return
        }
        if (commandQueue!!.size > 0) {
            // The head is peeked, not removed, and it stays queued while it runs. completedCommand
            // polls it once its GATT callback arrives. Polling here would make that later poll
            // drop the next waiting command.
            var bluetoothCommand: Runnable? = commandQueue!!.peek()
            // This stays true until a callback, or a failed start, calls completedCommand. Until
            // then newly queued commands only wait.
            commandQueueBusy = true // = false in the callback!
            bleHandler!!.post {
                try {
                    bluetoothCommand?.run()
                } catch (e: Exception) {
                    // The exception is logged and swallowed so the handler thread keeps running.
                    Log.e("VEXBLEDeviceManager", "ERROR: Command exception for device ")
                }
            }
        }
    }

    fun requestMTU(): Boolean {
        if (!checkBluetoothPermission()) {
            return false
        }
        if (mGatt == null) {
            return false
        }
        val rc = commandQueue!!.add(Runnable {
            // The peer may grant less than this. The agreed size arrives in onMtuChanged, which
            // also completes this command.
            val mtuSize = 500
            if (!mGatt!!.requestMtu(mtuSize)) {
                Log.e("VEXBLEDeviceManager", "requestMtu failed")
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
            // The user's choice comes back to the activity's result handler under request code 1.
            activity!!.startActivityForResult(enableBtIntent, 1)
            Log.d("VEXBLEDeviceManager", "Requested user enables Bluetooth. Try starting the scan again.")
        }
    }

    // MARK: Public Support Methods

    fun hasLocationPermissions(): Boolean? {
        val appContext: Context? = activity?.applicationContext
        return appContext?.let {
            ActivityCompat.checkSelfPermission(
                it,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun hasBLESupport(): Boolean {
        return if (activity!!.applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            true
        else
            false
    }

    // Add full java delays
    private fun sleepWait(milliSeconds: Int) {
        try {
            Thread.sleep(milliSeconds.toLong())
        } catch (e: InterruptedException) {
            Log.d("VEXBLEDeviceManager", "Interrupted while in sleepWait !")
        }
    }

    /**
     * After this every handle is null until it is assigned again.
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
