package com.ixtenex.vex123_ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import java.io.IOException
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue

open class VEXBLEDeviceManager : BluetoothGattCallback() {

    private var devInfoFirmwareChar: BluetoothGattCharacteristic? = null
    private var devInfoStatusChar: BluetoothGattCharacteristic? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var oadImgCtrlChar: BluetoothGattCharacteristic? = null
    private var programBotStatusChar: BluetoothGattCharacteristic? = null
    private var programPortCmdStatusChar: BluetoothGattCharacteristic? = null
    private var programSensorStatusChar: BluetoothGattCharacteristic? = null
    private var programStatusChar: BluetoothGattCharacteristic? = null
    private var resetChar: BluetoothGattCharacteristic? = null
    private var sensorGryoDetailsChar: BluetoothGattCharacteristic? = null
    private var sensorPortDetailChar: BluetoothGattCharacteristic? = null
    private var subscribeGyro = false
    private var subscribePortDetails = false
    private var subscribeProgramBotStatus = false
    private var subscribeProgramPortCommandStatus = false
    private var subscribeProgramSensorStatus = false
    private var subscribeProgramStatus = false
    /**
     * One entry per BluetoothDevice, so rediscovery replaces rather than duplicates.
     */
    private val vexDevices = HashMap<BluetoothDevice, vexDevice>()
    private var commandQueue: ConcurrentLinkedQueue<Runnable>? = null

    private var lastCommandCharacteristic: String? = null
    private var scanAfterDisconnecting = true

    internal var connected = false
    internal var started = false

    // Queues a command that stops scanning and disconnects from the device
    public fun Stop() {
        // Throws if commandQueue has not been created yet.
        if (commandQueue!!.add(Runnable {
            lastCommandCharacteristic = "stop..."
            stopScanning()
            // Cleared before disconnect() so nothing that runs during the disconnect sees a
            // request to scan again.
            scanAfterDisconnecting = false
            disconnect()
            started = false
        })) {
            nextCommand()
        } else {
            Log.e("VEXBLEDeviceManager", "could not enqueue Start command")
        }
    }

    // Helper for BLE advertising; needs Bluetooth Multiple Advertisement support
    private var peripheral: Peripheral? = null

    fun GetDeviceInfo(): vexDeviceInfo? {
        return deviceInfo
    }

    public fun RequestBootloaderVersion() {
        if (IsConnected())
            readCharacteristic(devInfoFirmwareChar)
    }

    public fun RequestDeviceStatusFlags() {
        if (IsConnected())
            readCharacteristic(devInfoStatusChar)
    }

    /**
     * Placeholder until a device connects: empty name, zero IDs and Unknown type and mode.
     */
    var ConnectedDevice = vexDevice("", vexProductTypes.Unknown, 0u, 0u, 0u, 0u, ubyteArrayOf(0u, 0u, 0u, 0u), vexDeviceMode.Unknown)

    fun PowerOffDevice(mode: vexPowerState = vexPowerState.Off) {
        if (IsConnected()) {
            resetChar?.let {
                // Sends the enum ordinal as a single byte, so reordering vexPowerState changes
                // what the device receives.
                val data = ubyteArrayOf(mode.ordinal.toUByte())
                this.writeCharacteristic(it, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            }
        }
    }

    public fun isBLEEnabled(): Boolean {
        // Reports false when no adapter is set.
        return mBluetoothAdapter?.isEnabled() ?:false
    }

    public fun isStarted(): Boolean {
        return started
    }

    fun Disconnect() {
        if (connected) {
            disconnect()
        }
    }

    public fun IsConnected(): Boolean {
        return connected
    }

    public fun IsBroadcasting(): Boolean {
        return peripheral?.let {
                // This return leaves the function directly with the broadcaster's state; without a
                // Peripheral the result is false.
                return (it.isBroadcasting())
            } ?: false
    }

    public fun BroadcastKeepAwake(productType: vexProductTypes= vexProductTypes.Unknown): Boolean {
        mBluetoothAdapter?.let {
            if (it.isEnabled) {
                if (it.isMultipleAdvertisementSupported()) {
                    // One Peripheral is created lazily and reused by both broadcast modes.
                    if (peripheral == null)
                        peripheral = Peripheral(mBluetoothAdapter!!)
                    peripheral?.startKeepAwake(productType)
                }
                // Returns true whenever the adapter is enabled, even when multiple advertisement
                // is unsupported and nothing was started; BroadcastLocate returns false in that
                // case.
                return true
            }
            else {
                return false
            }
        } ?: return false
    }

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

    public fun StopBroadcasting() {
        peripheral?.let {
            it.stop()
        }
    }

    var deviceInfo: vexDeviceInfo? = null

    fun EnableGyroData(enable: Boolean) {
        // The flag is recorded even when not connected or before the characteristic is known;
        // notification is only changed while connected with the characteristic present. Repeating
        // the current value does nothing.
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

    public fun ClearDeviceList() {
        vexDevices.clear()
    }

    public fun GetDevices(): Array<vexDevice> {
        // Returns a snapshot array; later changes to the map do not affect it.
        return (vexDevices.values.toTypedArray())
    }

    public fun GetDevicesRecent(maxStaleTime: Double = 15.0): Array<vexDevice> {
        var recentDevices: Array<vexDevice> = arrayOf<vexDevice>()
        for (device in vexDevices.values.toTypedArray()) {
            // Whole seconds are compared, so with the default 15.0 a device seen 14999 ms ago is
            // kept and one seen 15000 ms ago is dropped.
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
            // Only the bundled name has its extension stripped, so everything after the first "."
            // is dropped.
            firmwareName = firmwareName.split(".")[0]
            fwNameParts = firmwareName.split("_")
        }
        if (fwNameParts.size > 5) {
            return VEXFirmwareVersion(fwNameParts[fwNameParts.size - 4].toUByte(), fwNameParts[fwNameParts.size - 3].toUByte(), fwNameParts[fwNameParts.size - 2].toUByte(), fwNameParts[fwNameParts.size - 1].toUByte())
        }
        return VEXFirmwareVersion(0U, 0U, 0U, 0U)
    }

    fun CanUpdateBootloader(): Boolean {
        if (IsConnected() && ConnectedDevice.deviceMode != vexDeviceMode.Update) {
            // Requires a connection, a device not already in Update mode, and a discovered OAD
            // image control characteristic.
            return oadImgCtrlChar != null
        }
        return false
    }

    // Downloads the catalog text for the product on a worker thread and blocks until it is done
    fun getFirmwareFileName(firmwareType: vexFirmwareType=vexFirmwareType.Release, productType: vexProductTypes = vexProductTypes.Unknown): String {
        var firmwareURI = ""
        var catalogTxt = ""
        var getFileNameWait = true
        var productType = productType
        // An Unknown product falls back to the connected device's type, but only when its device
        // ID is nonzero; otherwise the type stays Unknown and an empty string is returned without
        // any download.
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
        // The catalog download runs on its own thread while this caller polls every 50 ms until it
        // ends, so the caller stays blocked for the whole network read and must not be a thread
        // that forbids network access.
        Thread {
            getFileNameWait = true
            firmwareURI = ""
            // Any read failure is swallowed and leaves firmwareURI empty, so callers see an empty
            // name rather than an exception.
            try {
                firmwareURI = URL(catalogTxt).readText()
            } catch (e: Exception) {
            }
            Log.d("VEXBLEDeviceManager", "getFirmwareFileName catalogTxt: " + firmwareURI)
            getFileNameWait = false
        }.start()
        while (getFileNameWait) {
            sleepWait(50)
        }
        // A response containing "<html>" is treated as no catalog and also yields an empty string.
        return if (firmwareURI.contains("<html>")) "" else firmwareURI
    }
}
