package com.ixtenex.vex123_ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor

/**
 * This class decodes GATT notifications by characteristic, caches the latest decoded value per
 * kind in the last* fields, and forwards each one to the delegate off the callback thread.
 */
open class VEXBLEDeviceManager() : BluetoothGattCallback() {

    private companion object {
        private const val TAG = "VEXBLEDeviceManager"
    }

    /**
     * All delegate callbacks run on this four-thread pool instead of the GATT callback thread.
     * Callbacks from consecutive notifications can therefore run concurrently or out of order.
     */
    private val scopePool: ThreadPoolExecutor = Executors.newFixedThreadPool(4) as ThreadPoolExecutor
    /**
     * This must be initialised before any DevInfo notification arrives, or the first access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var deviceInfo: vexDeviceInfo

    private var ConnectedDevice: vexDevice = vexDevice("", vexProductTypes.Unknown, 0u, 0u, 0u, 0u, byteArrayOf(0x00, 0x00, 0x00, 0x00),
        vexDeviceMode.Unknown)



    /**
     * Every dispatch dereferences this with !!, so it must be set before notifications arrive. If
     * it is null, the exception is thrown on a pool thread.
     */
    var delegate: VEXBLEDeviceManagerDelegate? = null

    var oadImgCtrlChar: BluetoothGattCharacteristic? = null

    val DLD_STATE_IMG_VERIFY = 0x03
    val DLD_STATE_SEND_BLOCK = 0x04

    var CurrentCoderUserSettings: CoderUserSettings? = null

    var oadNextAddress = 0
    var oadLastStatus: UByte = 0u
    var payloadSize = 0
    /**
     * The download starts in the verify state. Control notification 0x01 resets it to verify, and
     * 0x12 moves it to send-block.
     */
    var downloadState = DLD_STATE_IMG_VERIFY

    var lastPortDetaills = Array<vexPortDetails>(4) {vexPortDetails()}
    var lastProgramStatus: vexProgramStatus? = null
    var lastProgramConfig: vexProgramPortConfig? = null
    var lastProgramBotStatus: vexBotStatus? = null
    var lastSensorStatus: vexSensorStatus? = null
    var lastSensorRegValue: vexSensorRegValue? = null
    var lastCoderStatus: vexCoderStatus? = null
    /**
     * This accumulates across Go-type bot status notifications, one port per notification.
     */
    var lastPortStatus: vexGoCustomBotStatus? = null

    // Decodes incoming BLE characteristic notifications and forwards the values to the delegate.
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,

    ) {

        // The match is on the UUID's string form, so each Device constant is compared through
        // toString().
        when(characteristic.uuid.toString()) {
            Device.VEXSensorStatusShortChar.toString() -> {
                // Nothing is decoded or dispatched for a payload shorter than 28 bytes.
                if(value.size >= 28) {
                    // Pairs are little-endian: bytes 0x34,0x12 give 0x1234. Byte 8 is scaled by
                    // 1.4, so 255 becomes 357. Bytes 16..19 are read as one 32-bit value.
                    val status: vexSensorStatus = vexSensorStatus(
                        (((value[1].toInt() and 0x000000FF) shl 8) + value[0]).toUShort(),
                        (((value[3].toInt() and 0x000000FF) shl 8) + value[2]).toUShort(),
                        (((value[5].toInt() and 0x000000FF) shl 8) + value[4]).toUShort(),
                        (((value[7].toInt() and 0x000000FF) shl 8) + value[6]).toUShort(),
                        (((value[8].toInt() and 0x000000FF) * 1.4).toUInt()).toUShort(),
                        value[9].toUByte(),

                        value[20].toUByte(),
                        value[21].toUByte(),
                        value[22].toUByte(),
                        value[23].toUByte(),

                        (((value[11].toInt() and 0x000000FF) shl 8) + value[10]).toShort(),
                        (((value[13].toInt() and 0x000000FF) shl 8) + value[12]).toShort(),
                        (((value[15].toInt() and 0x000000FF) shl 8) + value[14]).toShort(),

                        PuckUtils.byteToInt32(value.copyOf().asUByteArray().sliceArray(16..<20)),

                        value[24].toUByte(),
                        (((value[27].toInt() and 0x000000FF) shl 8) + value[26]).toUShort()
                    )
                    // Each pool task captures its own status object, so a later notification
                    // overwriting lastSensorStatus does not change what an earlier callback
                    // receives.
                    lastSensorStatus = status
                    scopePool.execute {
                        delegate!!.didUpdateSensor(this, status)
                    }
                }
            }
            Device.VEXProgramSensorStatusChar.toString() -> {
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
                // The payload holds single ASCII digits at positions 0, 2, 4 and 7, and
                // subtracting 0x30 turns each into a number. For example, '1' (0x31) gives 1. A
                // non-digit wraps around when cast back to UByte.
                if(value.size > 7) {

                    deviceInfo.appVersion = VEXFirmwareVersion(
                        (value[0].toUByte() - 0x30u).toUByte(), (value[2].toUByte() - 0x30u).toUByte(),
                        (value[4].toUByte() - 0x30u).toUByte(), (value[7].toUByte() - 0x30u).toUByte())
                }
            }
            Device.DevInfoFirmwareChar.toString() -> {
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
                // Both bytes are masked; bytes 0x10,0x02 give 0x0210. There is no size check, so a
                // payload shorter than 2 bytes throws.
                deviceInfo.deviceStatus = (((value[1].toInt() and 0x000000FF) shl 8) + (value[0].toInt() and 0x000000FF)).toUShort()
                scopePool.execute {
                    delegate!!.didUpdateDeviceInfo(this, deviceInfo)
                }

            }
            Device.DevInfoSystemIDChar.toString() -> {
                // The ID takes bytes 0, 1, 2 and 5, so the payload must hold at least 6 bytes.
                deviceInfo.deviceID = ubyteArrayOf(value[0].toUByte(), value[1].toUByte(), value[2].toUByte(), value[5].toUByte())

            }
            Device.DevInfoModelNumberChar.toString() -> {
                // Decoding never yields null; malformed bytes become replacement characters. So
                // the else branch runs only for an empty payload.
                val model: String? = String(value, Charsets.UTF_8)
                if (model != null && model.isNotEmpty()) {

                    Log.d(TAG, model)
                    // Coder is checked first. A model string matching none of the three leaves
                    // productType at its previous value. The mode is decided independently: any
                    // "Bootload" substring means Update.
                    if(model.contains("VEX Coder")) {
                        deviceInfo.productType = vexProductTypes.VEX_Coder
                    }
                    else if(model.contains("VEX 123")) {
                        deviceInfo.productType = vexProductTypes.VEX_123_Puck
                    }
                    else if(model.contains("VEX Go")) {
                        deviceInfo.productType = vexProductTypes.VEX_GO
                    }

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
            // Both the serial number and the hardware revision write name, so whichever
            // notification arrives last wins.
            Device.DevInfoSerialNumberChar.toString(), Device.DevInfoHardwareRevChar.toString() -> {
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
                // Nine signed 16-bit little-endian values fill bytes 0..17. Bytes 18–19 are not
                // read, and bytes 20..23 form one 32-bit value.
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

                // Only the motor-detail value type is decoded. Other types are ignored, even when
                // 36 bytes long.
                if(value.size >= 36 &&  value[3].toUByte() == vexPortDetailIDs.rawValue(vexPortDetailIDs.VALUE_TYPE_MOTOR_DETAIL)) {

                    val motorDetail =  vexPortMotorDetails()

                    motorDetail.portNumber = value[0].toUByte()
                    motorDetail.deviceID = value[1].toUByte()
                    motorDetail.portFlags = value[2].toUByte()
                    motorDetail.valueType = value[3].toUByte()

                    motorDetail.timestamp =
                        ((value[7].toInt() shl 24) + (value[6].toInt() shl 16) + (value[5].toInt() shl 8) + value[4].toInt()).toUInt()
                    motorDetail.velocity =
                        (value[11].toInt() shl 24) + (value[10].toInt() shl 16) + (value[9].toInt() shl 8) + value[8]
                    motorDetail.position =
                        (value[15].toInt() shl 24) + (value[14].toInt() shl 16) + (value[13].toInt() shl 8) + value[12]

                    motorDetail.positionError =
                        ((value[17].toInt() shl 8) + (value[16])).toShort()
                    motorDetail.velocityError =
                        ((value[19].toInt() shl 8) + (value[18])).toShort()

                    motorDetail.targetPosition =
                        ((value[21].toInt() shl 8) + (value[20])).toShort()
                    motorDetail.targetVelocity =
                        ((value[23].toInt() shl 8) + (value[22])).toShort()
                    motorDetail.commandVelocity =
                        ((value[25].toInt() shl 8) + (value[24])).toShort()

                    motorDetail.motorI =
                        ((value[27].toInt() shl 8) + (value[26])).toShort()
                    motorDetail.motorMode = value[28].toUByte()
                    motorDetail.PWM = value[29]

                    if(motorDetail.portNumber < lastPortDetaills.size.toUInt()) {
                        lastPortDetaills[motorDetail.portNumber.toInt()] = motorDetail
                    }

                    // The live lastPortDetaills array is passed, not a snapshot. A port number of
                    // 4 or more stores nothing but still dispatches the unchanged array.
                    scopePool.execute {
                        delegate!!.didUpdatePortDetails(this@VEXBLEDeviceManager, lastPortDetaills);
                    }
                }
            }

            Device.VEXProgramStatusChar.toString() -> {

                if(value.size >= 20) {

                    var state = vexProgramState.fromValue(value[2].toUByte()!!)
                    var status: vexProgramStatus = vexProgramStatus(
                        value[0].toUByte(),
                        vexProgramMode.fromValue(value[1].toUByte()),
                        state,

                        value[3].toUByte(),
                        ((value[7].toInt() shl 24) + (value[6].toInt() shl 16) + (value[5].toInt() shl 8) + value[4].toInt()).toUInt(),
                        ((value[11].toInt() shl 24) + (value[10].toInt() shl 16) + (value[9].toInt() shl 8) + value[8].toInt()).toUInt(),
                        ((value[15].toInt() shl 24) + (value[14].toInt() shl 16) + (value[13].toInt() shl 8) + value[12].toInt()).toUInt(),

                        vexRobotConfigPreset(value[16].toUByte()),
                        ((value[19].toInt() shl 8).toUShort() + value[18].toUShort()).toUShort()
                    )
                    lastProgramStatus = status

                    scopePool.execute {

                        delegate!!.didUpdateProgramStatus(this@VEXBLEDeviceManager, status);
                    }



                }
            }
            Device.VEXProgramBotConfigChar.toString() -> {
                if(value.size >= 20) {


                    // There are four 5-byte port records: device ID, one byte, then three bytes,
                    // covering bytes 0..19.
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
                if(value.size >= 20) {

                    // Byte 0 selects the layout, and the offsets differ per type. For example, the
                    // puck reads velocity from bytes 8–9, but the code bot reads turn rate there.
                    // An unrecognised type is neither stored nor dispatched.
                    if( vexProgramBotStatusTypes.fromValue(value[0].toUByte()) == vexProgramBotStatusTypes.BOT_STATUS_TYPE_PUCK ) {

                        var statusPuck = vex123BotStatus()

                        statusPuck.configPreset = vexRobotConfigPreset.BOT_123
                        statusPuck.deviceFlags = value[1].toUByte()
                        statusPuck.batteryVoltage = value[2] * 0.1
                        statusPuck.heading = (((value[5].toInt() and 0x000000FF) shl 8) + value[4]).toShort()
                        // Hue is scaled by 1.4, so byte 255 becomes 357 and byte 100 becomes 140.
                        statusPuck.hue = ((value[6].toInt() and 0x000000FF).toFloat() * 1.4).toUInt().toUShort()
                        statusPuck.proximity = value[3].toUByte()
                        statusPuck.turnRate = (((value[11].toInt() and 0x000000FF) shl 8) + value[10]).toShort()
                        statusPuck.position = (((value[15].toInt() and 0x000000FF) shl 8) + value[14]).toShort()
                        statusPuck.velocity = (((value[9].toInt() and 0x000000FF) shl 8) + value[8]).toShort()
                        statusPuck.floorSensorValue = (((value[13].toInt() and 0x000000FF) shl 8) + value[12]).toUShort()
                        statusPuck.buttonState = value[7].toUByte()

                        lastProgramBotStatus = statusPuck

                        scopePool.execute {

                            delegate!!.didUpdateProgramBotStatus(this@VEXBLEDeviceManager, statusPuck);
                        }
                    }
                    else if( vexProgramBotStatusTypes.fromValue(value[0].toUByte()) == vexProgramBotStatusTypes.BOT_STATUS_TYPE_CODE ) {

                        var statusGo = vexGoCodeBotStatus()

                        statusGo.configPreset = vexRobotConfigPreset.GO_CODE_BASE
                        statusGo.deviceFlags = value[1].toUByte()
                        // Battery is the unsigned byte in tenths of a volt: 200 gives 20.0.
                        statusGo.batteryVoltage = ((value[2].toInt() and 0x000000FF).toFloat() * 0.1)
                        statusGo.heading = (((value[5].toInt() and 0x000000FF) shl 8) + value[4]).toShort()
                        statusGo.hue = ((value[6].toInt() and 0x000000FF).toFloat() * 1.4).toUInt().toUShort()
                        statusGo.proximity = value[3].toUByte()
                        statusGo.switchState = value[7].toUByte()
                        statusGo.turnRate = (((value[9].toInt() and 0x000000FF) shl 8) + (value[8].toInt() and 0x000000FF)).toShort()
                        statusGo.magnetPWM = value[10]
                        statusGo.switchPWM = value[11]

                        // Position and velocity are 32-bit little-endian with every byte masked.
                        // Bytes 0x10,0x00,0x00,0x00 give 16.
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

                        var statusArm = vexGoArmBotStatus()

                        statusArm.configPreset = vexRobotConfigPreset.GO_ARM
                        statusArm.deviceFlags = value[1].toUByte()
                        statusArm.batteryVoltage = value[2] * 0.1
                        statusArm.heading = (((value[5].toInt() and 0x000000FF) shl 8) + value[4]).toShort()
                        statusArm.hue = ((value[6].toInt() and 0x000000FF).toFloat() * 1.4).toUInt().toUShort()
                        statusArm.proximity = value[3].toUByte()
                        statusArm.switchState = value[7].toUByte()
                        statusArm.turnRate = (((value[9].toInt() and 0x000000FF) shl 8) + value[8]).toShort()
                        statusArm.magnetPWM = value[10]
                        statusArm.switchPWM = value[11]

                        statusArm.tiltPosition = (((value[13].toInt() and 0x000000FF) shl 8) + value[12]).toShort()
                        statusArm.rotationPosition = (((value[15].toInt() and 0x000000FF) shl 8) + value[14]).toShort()

                        lastProgramBotStatus = statusArm

                        scopePool.execute {

                            delegate!!.didUpdateProgramBotStatus(this@VEXBLEDeviceManager, statusArm);
                        }
                    }
                    else if( vexProgramBotStatusTypes.fromValue(value[0].toUByte()) == vexProgramBotStatusTypes.BOT_STATUS_TYPE_GO ) {

                        // Low nibble of byte 7 is the port index, high nibble the device type on that port
                        var portIndex = value[7].toInt() and 0x0F



                        // The same object is reused across notifications, and each notification
                        // fills only one port slot, so the other slots keep whatever earlier
                        // notifications stored in them.
                        if(lastPortStatus == null) {
                            lastPortStatus = vexGoCustomBotStatus()
                        }

                        lastPortStatus!!.configPreset = vexRobotConfigPreset.CUSTOM_CONFIG
                        lastPortStatus!!.deviceFlags = value[1].toUByte()
                        lastPortStatus!!.batteryVoltage = value[2] * 0.1
                        lastPortStatus!!.proximity = value[3].toUByte()
                        lastPortStatus!!.heading = (((value[5].toInt() and 0x000000FF) shl 8) + value[4]).toShort()
                        lastPortStatus!!.hue = ((value[6].toInt() and 0x000000FF).toFloat() * 1.4).toUInt().toUShort()


                        // The port index can be 0..15 but only indices below ports.size are
                        // stored. For a larger index nothing is dispatched, although the header
                        // fields above have already been overwritten.
                        if(portIndex < lastPortStatus!!.ports.size) {


                            // The device type is compared with its high nibble left in place (byte
                            // & 0xF0), not shifted down. A type that matches none of the four
                            // branches leaves the slot's previous entry in place, and the update
                            // is still dispatched.
                            if(vexPortDeviceID((value[7].toInt() and 0xF0).toUByte()) == vexPortDeviceID.Motor) {

                                val motorStatus = vexProgramMotorPortStatus()

                                    motorStatus.position = ((value[11].toInt() and 0x000000FF) shl 24) +
                                            ((value[10].toInt() and 0x000000FF) shl 16) +
                                            ((value[9].toInt() and 0x000000FF) shl 8) +
                                            (value[8].toInt() and 0x000000FF)

                                    motorStatus.velocity =
                                        (((value[13].toInt() and 0x000000FF) shl 8) + value[12])
                                            .toShort()
                                    motorStatus.current =
                                        (((value[15].toInt() and 0x000000FF) shl 8) + value[14])
                                            .toShort()
                                    motorStatus.absoluteAngle =
                                        (((value[17].toInt() and 0x000000FF) shl 8) + value[16])
                                            .toUShort()
                                    motorStatus.modeBits = value[18].toUByte()
                                    motorStatus.flags = value[19].toUByte()

                                   lastPortStatus!!.ports[portIndex] = motorStatus


                            }

                            else if(vexPortDeviceID((value[7].toInt() and 0xF0).toUByte()) == vexPortDeviceID.Magnet) {

                                val magnetStatus =  vexProgramMagnetPortStatus()

                                magnetStatus.onTime =
                                    ((((value[11].toInt() and 0x000000FF) shl 24) + ((value[10].toInt() and 0x000000FF) shl 16) + ((value[9].toInt() and 0x000000FF) shl 8) + value[8])).toUInt()
                                magnetStatus.power = value[12]

                                magnetStatus.boostPowerSetting =  value[13]

                                magnetStatus.flags = value[14].toUByte()

                                lastPortStatus!!.ports[portIndex] = magnetStatus

                            }

                            else if(vexPortDeviceID((value[7].toInt() and 0xF0).toUByte()) == vexPortDeviceID.Bumper) {

                                val bumperStatus =  vexProgramBumperPortStatus()

                                bumperStatus.power = value[8]

                                bumperStatus.flags = value[9].toUByte()

                                bumperStatus.analogReading =
                                    (((value[5].toInt() and 0x000000FF) shl 8) + value[4]).toUShort()

                                lastPortStatus!!.ports[portIndex] = bumperStatus

                            }
                            else if(vexPortDeviceID((value[7].toInt() and 0xF0).toUByte()) == vexPortDeviceID.Unknown) {

                                var emptyStatus =  vexProgramEmptyPortStatus()


                                lastPortStatus!!.ports[portIndex] = emptyStatus

                            }


                            // The delegate receives the shared lastPortStatus object itself, which
                            // the next Go-type notification mutates in place.
                            scopePool.execute {

                                delegate!!.didUpdateProgramBotStatus(this@VEXBLEDeviceManager, lastPortStatus!!);
                            }
                        }
                    }
                }
            }

            Device.VEXCoderStatusChar.toString() -> {

                if(value.size >= 28) {

                        var state = vexProgramState.fromValue(value[3].toUByte()!!)
                    var status: vexCoderStatus = vexCoderStatus(
                        ((value[1].toInt() shl 8) + value[0]).toUShort(),
                        value[2].toUByte(),
                            state,

                            value[4].toUByte(),
                            value[5].toUByte(),
                            ((value[7].toInt() shl 8) + value[6]).toUShort(),
                            value[8].toUByte(),
                            value.sliceArray(9..19).copyOf().asUByteArray(),

                            ushortArrayOf(
                                ((value[21].toInt() shl 8)+ value[20]).toUShort(),
                                ((value[23].toInt() shl 8)+ value[22]).toUShort(),
                                ((value[25].toInt() shl 8)+ value[24]).toUShort()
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
                when(value[0].toUByte()) {

                    ProgramConst.CODER_CMD_CODER_READ_REG -> {

                        // Byte 1 is compared as a signed byte, so length bytes of 0x80 and above
                        // fail this check and nothing is dispatched.
                        if(value[1] >= 1) {
                            var address = value[2].toUByte()
                            // register data runs from index 3 up to data length + 2
                            val payloadLen =  (value[1].toUByte().toUInt() + 2u).toUInt()
                            // A length byte of 4 gives payloadLen 6 and the slice 3..6, which is
                            // four bytes. A length larger than the payload holds makes sliceArray
                            // throw.
                            var data = value.copyOf().toUByteArray().sliceArray(3..payloadLen.toInt())

                            scopePool.execute {
                                delegate!!.didReadCoderReg(this, address, data)
                            }
                        }
                    }
                    ProgramConst.PROG_CMD_SET_BOT_NAME -> {

                        if(value[1] >= 1) {
                            // The delegate receives the ack, the command byte and a fixed 0.
                            var ack = vexAckValue(value[2].toUByte())

                            scopePool.execute {
                                delegate!!.didReceiveAckStatus(this, ack,value[0].toUByte(), 0)
                            }
                        }
                    }
                    ProgramConst.CODER_CMD_SET_USER_SETTINGS -> {
                        if(value[1] >= 1) {
                            // Byte 2 is 0 on success. Any other value is passed through as the
                            // failure status, and the cached settings are discarded.
                            if(value[2] == (0).toByte()) {
                                // Success
                                Log.d(TAG, "Coder User Setting Set Success.")
                                scopePool.execute {
                                    delegate!!.didUpdateUserSettings(this@VEXBLEDeviceManager, vexUserSettingsUpdateStatus.SUCCESS)
                                }
                            }
                            else {
                                var errr = value[2].toInt()
                                Log.d(TAG, "Coder User Getting Set Failed Error: " + errr )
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
                        // The expected settings version depends on the version of ConnectedDevice,
                        // so that must reflect the connected device before this notification is
                        // handled.
                        val targetUserVersionCompare = getUserPrefsVersion(vexProductTypes.VEX_Coder, ConnectedDevice.Version())


                        // A version mismatch clears the cached settings and reports VERSION_ERR. A
                        // matching version whose byte 1 is 7 or less reports PARSE_ERROR.
                        if(userVersionTarget == targetUserVersionCompare) {

                            if (userVersion > 7) {
                                // An existing settings object is reused, so fields not carried in
                                // this payload keep their earlier values.
                                if (CurrentCoderUserSettings == null) {
                                    CurrentCoderUserSettings = CoderUserSettings()
                                }

                                 // [3] custom on boot
                                 // [4] connect to pair
                                 // [5] NA
                                 // [6 - 9] idle timer

                                CurrentCoderUserSettings?.commandOnBoot = vexCoderCommandState(value[3].toUByte())
                                // connectToPair is true exactly when byte 4 is nonzero.
                                CurrentCoderUserSettings?.connectToPair = !(((value[4]).compareTo(0) == 0) ?: true)
                                // The idle timer is little-endian over bytes 6..9: 0x3C,0,0,0
                                // gives 60.
                                CurrentCoderUserSettings?.idleTimeout = ((value[9].toUInt() shl 24) + (value[8].toUInt() shl 16) + (value[7].toUInt() shl 8) + value[6].toUInt())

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

                if(value.size >= 4) {
                    val sensorReg = vexSensorRegValue()
                    sensorReg.flags = value[0].toUByte()
                    sensorReg.deviceAddress = value[1].toUByte()
                    sensorReg.registerAddress = value[2].toUByte()
                    sensorReg.dataLen = value[3].toUByte()
                    val dataEndIndex = 4 + sensorReg.dataLen.toInt()
                    // The end index is limited to size − 4, so a dataLen larger than the payload
                    // does not read past the array.
                    val clampedEndIndex = if (dataEndIndex > value.size - 4) value.size - 4 else dataEndIndex

                    sensorReg.data = value.sliceArray(4..clampedEndIndex).copyOf().toUByteArray()
                    lastSensorRegValue = sensorReg

                    scopePool.execute {
                        delegate!!.didUpdateSensorReg(this, sensorReg)
                    }
                }
            }

            Device.OADImgIDChar.toString(), Device.OADImgIDCharV2.toString() -> {
                Log.d(TAG, "ID Bytes transferred (OADImgIDChar): ${value.size}")
                // A first byte of 0 answers with command 3 on the control characteristic.
                // oadImgCtrlChar must already be set, or the !! throws.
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
                if (value[0].toInt() == 0x01) {
                    // The size is the sum of bytes 1 and 2 read unsigned, so it ranges from 0 to
                    // 510.
                    payloadSize = value[2].toUByte().toInt() + value[1].toUByte().toInt()
                    Log.d(TAG, payloadSize.toString())
                    // A size of 0 skips the download but still resets oadLastStatus.
                    if (payloadSize > 0) {
                        downloadState = DLD_STATE_IMG_VERIFY
                        doDownload()
                    }
                    oadLastStatus = 0u
                }

                else if (value[0].toInt() == 0x12) {
                    oadLastStatus = value[1].toUByte()
                    oadNextAddress = (((value[5].toInt() and 0xff) shl 24) + (value[4].toInt() and 0xff) shl 16) + (((value[3].toInt() and 0xff) shl 8) + (value[2].toInt() and 0xff))
                    // The state is set to SEND_BLOCK before doDownload is called for this
                    // notification.
                    downloadState = DLD_STATE_SEND_BLOCK
                    doDownload()
                }

                else if (value[0].toInt() == 4) {
                    oadLastStatus = value[1].toUByte()

                    // A status of 0 reports Success; any other value is mapped to the matching
                    // update status.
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
}
