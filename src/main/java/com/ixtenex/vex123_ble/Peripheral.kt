/*
 * Builds BLE advertisements whose only payload is one 128-bit service UUID, and broadcasts them
 * through the adapter's LE advertiser. For keep-awake the UUID is picked by product type; for
 * locate it is built from a device ID and a duration. Both start methods first stop the
 * advertisement tied to the shared callback, so at most one of them is live at a time. The
 * callback sets isAdvertising when the start result arrives, and isBroadcasting reports that flag.
 */
package com.ixtenex.vex123_ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.os.ParcelUuid
import android.util.Log
import java.util.UUID

/**
 * Sends BLE advertisements that keep VEX devices awake or ask a device to locate itself.
 */
@ExperimentalUnsignedTypes
class Peripheral(private val bluetoothAdapter: BluetoothAdapter) {
    companion object {
        val AWAKE_GO_UUID = UUID.fromString("B01DFACE-0677-0031-9F48-555555555555")
        val AWAKE_123_UUID = UUID.fromString("B01DFACE-0677-0041-9F48-555555555555")
        val AWAKE_CODER_UUID = UUID.fromString("B01DFACE-0677-0042-9F48-555555555555")
        val AWAKE_ALL_UUID = UUID.fromString("B01DFACE-0677-00FF-9F48-555555555555")
        /**
         * Formats duration as four hex digits and the device ID as eight, so duration 10 with ID
         * 0x1234 gives B01DFACE-0677-0000-000a-555500001234.
         */
        val LOCATE_UUID_FORMAT = "B01DFACE-0677-0000-%04x-5555%08x"
    }

    /**
     * Set only by the callback results and by stop, so it stays false between a start call and
     * onStartSuccess.
     */
    private var isAdvertising = false

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            Log.w("Peripheral", String.format("Advertisement failure (code %d)", errorCode))
            isAdvertising = false
        }

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            Log.i("Peripheral", "Advertisement started")
            isAdvertising = true
        }
    }

    fun startKeepAwake(productType: vexProductTypes = vexProductTypes.Unknown){
        val settings = AdvertiseSettings.Builder().build()
        // Falls back to the GO UUID for any product type other than the three tested below.
        var serviceUuid = ParcelUuid(AWAKE_GO_UUID)
        if(productType == vexProductTypes.VEX_123_Puck){
            serviceUuid = ParcelUuid(AWAKE_123_UUID)
        }
        else if(productType == vexProductTypes.VEX_Coder){
            serviceUuid = ParcelUuid(AWAKE_CODER_UUID)
        }
        else if(productType == vexProductTypes.Unknown){
            serviceUuid = ParcelUuid(AWAKE_ALL_UUID)
        }
        val data = AdvertiseData.Builder().addServiceUuid(serviceUuid).build()
        val bluetoothLeAdvertiser = bluetoothAdapter.bluetoothLeAdvertiser
        // Android rejects a start whose callback is already in use, so the previous advertisement
        // on this callback is stopped first.
        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback)
        bluetoothLeAdvertiser.startAdvertising(settings,data,advertiseCallback)
    }

    fun startLocate(deviceIDVal: UInt, duration: Int) {
        val settings = AdvertiseSettings.Builder().build()
        // toLong gives a non-negative Long that %x accepts, so the full UInt range fits in eight
        // digits.
        val uuidStr = LOCATE_UUID_FORMAT.format(duration,deviceIDVal.toLong())
        val ctrlUUID = ParcelUuid(UUID.fromString(uuidStr))
        val data = AdvertiseData.Builder().addServiceUuid(ctrlUUID).build()
        val bluetoothLeAdvertiser = bluetoothAdapter.bluetoothLeAdvertiser
        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback)
        bluetoothLeAdvertiser.startAdvertising(settings,data,advertiseCallback)
    }

    fun stop(){
        bluetoothAdapter.bluetoothLeAdvertiser.stopAdvertising(advertiseCallback)
        isAdvertising = false
    }

    fun isBroadcasting():Boolean{
        return isAdvertising
    }
}
