package com.ixtenex.vex123_ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import android.util.Log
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
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

private const val TAG = "VEXBLEDeviceManager"

open class VEXBLEDeviceManager : BluetoothGattCallback() {
    private var coderCommandChar: BluetoothGattCharacteristic? = null
    private var coderStatusChar: BluetoothGattCharacteristic? = null
    private var devInfoFirmwareChar: BluetoothGattCharacteristic? = null
    private var devInfoStatusChar: BluetoothGattCharacteristic? = null
    private var oadImgBlockChar: BluetoothGattCharacteristic? = null
    private var oadImgCtrlChar: BluetoothGattCharacteristic? = null
    private var oadImgIDChar: BluetoothGattCharacteristic? = null
    private var programBotConfigChar: BluetoothGattCharacteristic? = null
    private var programBotStatusChar: BluetoothGattCharacteristic? = null
    private var programCommandChar: BluetoothGattCharacteristic? = null
    private var programPortCmdStatusChar: BluetoothGattCharacteristic? = null
    private var programSensorStatusChar: BluetoothGattCharacteristic? = null
    private var programStatusChar: BluetoothGattCharacteristic? = null
    private var resetChar: BluetoothGattCharacteristic? = null
    private var rfTestCmd: BluetoothGattCharacteristic? = null
    private var sensorCommandChar: BluetoothGattCharacteristic? = null
    private var sensorGryoDetailsChar: BluetoothGattCharacteristic? = null
    private var sensorPortDetailChar: BluetoothGattCharacteristic? = null
    private var sensorRegWriteChar: BluetoothGattCharacteristic? = null
    private var sensorStatusShortChar: BluetoothGattCharacteristic? = null
    
    private var mGatt: BluetoothGatt? = null
    
    /**
     * Starts Off. Changes go through setState; in this class that happens when a characteristic
     * that signals a connection is discovered.
     */
    var ConnectionState = vexConnectionState.Off
        private set
    
    /**
     * A placeholder with an empty name and Unknown type and mode keeps this non-null before any
     * device is set, so readers such as the Update-mode check see Unknown rather than null.
     */
    var ConnectedDevice: vexDevice = vexDevice("", vexProductTypes.Unknown, 0, 0, 0, 0, byteArrayOf(0, 0, 0, 0), vexDeviceMode.Unknown, null)
        private set
    
    private var subscribeSensor: Boolean = false
    var subscribeGyro: Boolean = false
    var subscribePortDetails: Boolean = false
    var subscribeProgramStatus: Boolean = false
    var subscribeProgramBotStatus: Boolean = false
    var subscribeProgramSensorStatus: Boolean = false
    private var subscribeProgramPortCommandStatus: Boolean = false
    
    // describes the last queued GATT command, for diagnostics
    private var lastCommandCharacteristic: String? = null
    /************ BLE stack synchronization ***************/
    //GATT can only handle one call at a time so queueing these up
    private var commandQueue: ConcurrentLinkedQueue<Runnable>? = null
    
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // Without permission, the callback returns before anything is stored or queued, and no MTU
        // request is made.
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
                    // Both sides of each comparison come from UUID.toString(), so they use the
                    // same canonical form and compare reliably.
                    val uuidStr = characteristic.uuid.toString()
                    Log.d(TAG,"Characteristic:" + characteristic.uuid)

                    /* Store the known characteristics, reading or subscribing
                    to the ones that need it
                     */
                    if (uuidStr == VEXSensorStatusShortChar.toString()) {
                        // The subscribe flags are read when the characteristic is found, so for
                        // the subscription to be queued here they must be set before discovery.
                        sensorStatusShortChar = characteristic
                        if (subscribeSensor) {
                            registerNotify(characteristic)
                        }
                    }
                    else if (uuidStr == DevInfoLogChar.toString()) {
                        registerNotify(characteristic)
                    }
                    else if (uuidStr == DevInfoStatusChar.toString()) {
                        devInfoStatusChar = characteristic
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
                        registerNotify(characteristic)
                    } else if (uuidStr == VEXSensorPortDetailsChar.toString()) {
                        sensorPortDetailChar = characteristic
                        if (subscribePortDetails) {
                            registerNotify(characteristic)
                        }
                    } else if (uuidStr == VEXProgramCommandChar.toString()) {
                        programCommandChar = characteristic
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
                        // The bot-status characteristic marks the link connected only outside
                        // Update mode. In Update mode, the OAD block characteristic below does it
                        // instead.
                        if (ConnectedDevice.deviceMode != vexDeviceMode.Update) {
                            setState(vexConnectionState.Connected)
                        }
                    } else if (uuidStr == VEXProgramBotConfigChar.toString()) {
                        programBotConfigChar = characteristic
                    } else if (uuidStr == NewResetCharacteristic.toString()) {
                        resetChar = characteristic
                    } else if (uuidStr == OADImgIDChar.toString() || uuidStr == OADImgIDCharV2.toString()) {
                        oadImgIDChar = characteristic
                        registerNotify(characteristic)
                    } else if (uuidStr == OADImgCtrlChar.toString() || uuidStr == OADImgCtrlCharV2.toString()) {
                        oadImgCtrlChar = characteristic
                        registerNotify(characteristic)
                    } else if (uuidStr == OADImgBlockChar.toString() || uuidStr == OADImgBlockCharV2.toString()) {
                        // Connected is set here regardless of device mode, since this
                        // characteristic is matched for both OAD UUID variants.
                        oadImgBlockChar = characteristic
                        //only if something is off.
                        if (ConnectionState != vexConnectionState.Connected) {
                            setState(vexConnectionState.Connected)
                        }
                    } else if (uuidStr == VEXRFTestCmdChar.toString()) {
                        rfTestCmd = characteristic
                    } else if (uuidStr == VEXCoderStatusChar.toString()) {
                        coderStatusChar = characteristic
                        // The guard keeps setState from firing again when several of the
                        // characteristics that signal a connection are found in one pass.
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
        // The MTU request is made even when discovery failed.
        this.requestMTU()
    }

    /**
     * Queues enabling notifications for one characteristic. Returns false without queueing when
     * permission is missing, there is no GATT connection, or the characteristic is null.
     */
    private fun registerNotify(characteristic: BluetoothGattCharacteristic?): Boolean {
        if (!checkBluetoothPermission()) return false
        // This is the standard Bluetooth Client Characteristic Configuration descriptor.
        // setCharacteristicNotification only enables delivery on this side; writing this
        // descriptor is what makes the peripheral send notifications.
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
                // The queue moves on only through completedCommand(). The failure branches below
                // call it directly because no GATT callback will follow, and a successful
                // descriptor write reaches it through onDescriptorWrite. Leaving out either path
                // would stall every later queued command. The label is set when the command runs,
                // not when it is queued.
                lastCommandCharacteristic = "registerNotify " + characteristic.uuid
                if (!mGatt!!.setCharacteristicNotification(characteristic, true)) {
                    Log.e(TAG, "Failed to register notification for " + characteristic.uuid)
                    // This branch does not return, so the descriptor lookup and write below still
                    // run after a failed local enable.
                    completedCommand()
                }

                val descriptor = characteristic.getDescriptor(CCC)


                if (descriptor != null) {
                    // From API 33, writeDescriptor takes the value and returns a
                    // BluetoothStatusCodes int. Older levels need the value stored on the
                    // descriptor first and return a Boolean.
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

        // True means queued, not subscribed. The result of the descriptor write only shows up
        // later in onDescriptorWrite.
        return success
    }

    /**
     * Counterpart of registerNotify that writes DISABLE_NOTIFICATION_VALUE. If there is no
     * configuration descriptor, the command completes at once so the queue is not held.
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

    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor, status: Int) {
        super.onDescriptorWrite(gatt, descriptor, status)
        // The queue advances whatever the status is, so a rejected descriptor write is only logged
        // and the next command still runs.
        Log.d(TAG, "onDescriptorWrite $descriptor")
        // Once descriptor is written, we are done with the command
        completedCommand()
    }

    /**
     * enumValueOf throws IllegalArgumentException when the name matches no constant. Matching is
     * case-sensitive.
     */
    private inline fun <reified T> getEnumValue(type: String): T where T : Enum<T> {
        return enumValueOf(type)
    }

    /**
     * Older Android versions deliver changes only through this overload, and the bytes are taken
     * from characteristic.value.
     */
    @Deprecated(
        message = "Called in Android 12 and lower",
        replaceWith = ReplaceWith("onCharacteristicChanged(gatt, characteristic, characteristic.value")
    )
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // A null value is passed on as an empty array, so the three-argument handler never
        // receives null.
        characteristic.value?.let { onCharacteristicChanged(gatt, characteristic, it) }
            ?: onCharacteristicChanged(gatt, characteristic, byteArrayOf())
    }
}
