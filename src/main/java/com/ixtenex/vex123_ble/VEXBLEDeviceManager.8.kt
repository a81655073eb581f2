package com.ixtenex.vex123_ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor

// This file holds one section of the VEXBLEDeviceManager class: the handlers that parse
// incoming sensor, command-acknowledgement, log and connection-state data from the robot.
// The members below are declared elsewhere in the class and are used here:
//   private fun checkBluetoothPermission(): Boolean
//   fun Stop()
//   private fun setState(newState: vexConnectionState)
//   private fun stopScanning()
//   private fun startScanning()
//   private fun readRSSI(): Boolean
//   private fun queueCleanup()
//   private fun callbackCleanup()
//   private fun completedCommand()
//   private fun resetCharacteristics()
@OptIn(ExperimentalUnsignedTypes::class)
open class VEXBLEDeviceManager() : BluetoothGattCallback() {
    private companion object

    private var Current123RobotUserSettings: vex123RobotUserSettings? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mGatt: BluetoothGatt? = null
    private var mRssiTimer: Timer? = null

    private var ConnectionState = vexConnectionState.Off
    var delegate: VEXBLEDeviceManagerDelegate? = null
    private var ConnectedDevice = vexDevice("", vexProductTypes.Unknown, 0, 0, 0, 0,
        ubyteArrayOf(0u, 0u, 0u, 0u), vexDeviceMode.Unknown)
    private var scanAfterDisconnecting = true
    private val vexDevices = HashMap<BluetoothDevice, vexDevice>()
    /**
     * The pool has ten core threads, so delegate callbacks can run at the same time and in a
     * different order than the packets arrived.
     */
    private val scopePool: ThreadPoolExecutor = Executors.newScheduledThreadPool(10) as ThreadPoolExecutor
    private var deviceInfo: vexDeviceInfo? = null

    private var connected = false
    private var started = false

    private var lastProgramSensorStatus: vexProgramSensorStatus? = null

    private fun processProgramSensorStatus(value: UByteArray) {
        // Shorter buffers are dropped without a callback and leave lastProgramSensorStatus
        // unchanged.
        if (value.size >= 18) {

            var status = vexProgramSensorStatus()
            // Each axis is a little-endian signed 16-bit value: 0x34 0x12 gives 4660, 0xFF 0xFF
            // gives -1.
            status.accX = (((value[1].toUInt() and 0xFF.toUInt()) shl 8) + ((value[0].toUInt() and 0xFF.toUInt()))).toUShort().toShort()
            status.accY = (((value[3].toUInt() and 0xFF.toUInt()) shl 8) + ((value[2].toUInt() and 0xFF.toUInt()))).toUShort().toShort()
            status.accZ = (((value[5].toUInt() and 0xFF.toUInt()) shl 8) + ((value[4].toUInt() and 0xFF.toUInt()))).toUShort().toShort()
            status.gyroX = (((value[7].toUInt() and 0xFF.toUInt()) shl 8) + ((value[6].toUInt() and 0xFF.toUInt()))).toUShort().toShort()
            status.gyroY = (((value[9].toUInt() and 0xFF.toUInt()) shl 8) + ((value[8].toUInt() and 0xFF.toUInt()))).toUShort().toShort()
            status.gyroZ = (((value[11].toUInt() and 0xFF.toUInt()) shl 8) + ((value[10].toUInt() and 0xFF.toUInt()))).toUShort().toShort()
            // Angles arrive as signed bytes scaled by 1.41, truncated toward zero: 127 gives 179,
            // 0x80 (-128) gives -180.
            status.pitch = (value[12].toByte() * 1.41).toInt().toShort()
            status.roll = (value[13].toByte() * 1.41).toInt().toShort()
            status.yaw = (value[14].toByte() * 1.41).toInt().toShort()
            // Hue is unsigned: 255 * 1.41 gives 359.
            status.hue = (value[15].toFloat() * 1.41).toUInt().toUShort()
            status.brightness = value[16].toUByte()
            status.proximity = value[17].toUByte()

            // Floor is only sent in 20-byte packets; otherwise it keeps the value
            // vexProgramSensorStatus starts with.
            if (value.size >= 20) {
                status.floor = (((value[19].toUInt() shl 8)) + (value[18].toUInt())).toUShort()
            }

            lastProgramSensorStatus = status

            scopePool.execute {
                delegate!!.didUpdateProgramSensor(this@VEXBLEDeviceManager, status)
            }
        }
    }

    private fun processProgramCommandAck(value: UByteArray) {
        print("got Prog Ack")

        var i = 0
        while (i < value.size) {
            // A packet starts at 0xAA and needs at least ack, command and one argument byte after
            // it; other bytes, or a header too close to the end, are skipped one at a time.
            if ((value[i].toUByte() == 0xAA.toUByte()) && (i + 3 < value.size)) {
                // get ack and command from stream
                val ack = vexAckValue(value[i+1])
                val command = value[i+2]
                if (command == ProgramConst.PROG_CMD_GET_USER_SETTINGS) {
                    val argumentBytes = value[i+3].toUByte()

                    // The settings reply needs 12 bytes from the header, through the last
                    // idle-timeout byte at i+11.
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
                        // Each return ends the whole scan, so any packet after a settings reply in
                        // the same buffer is never parsed.
                        return
                    }

                    val versionMajor = value[i+4].toUByte()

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
                    return

                } else if (command == ProgramConst.PROG_CMD_EXE_SINGLE) {
                    // a single step was ACKed
                    // the argument takes up to four bytes, unless an 0xAA 0x76 pair
                    // shows that the next packet starts within them
                    var add: UInt = value[i+3].toUInt()
                    if (i + 6 < value.size) {
                        var hasFoundFlowControlByte = true
                        // Checks the pairs at bytes 4-5 and 5-6 for 0xAA 0x76; the flag stays true
                        // only when neither pair is found, and then bytes 3..6 form a
                        // little-endian argument.
                        for (j in 1 until 3)
                        {
                            if ((value[i+3+j].toUByte() == 0xAA.toUByte()) &&
                                (value[i+4+j].toUByte() == 0x76.toUByte()))
                            {
                                hasFoundFlowControlByte = false
                            }
                        }

                        if (hasFoundFlowControlByte) {
                            add = add + (value[i+4].toUInt().shl(8))
                            add = add + (value[i+5].toUInt().shl(16))
                            add = add + (value[i+6].toUInt().shl(24))
                            // Together with the i++ at the end of the loop, the scan resumes just
                            // past the consumed bytes: i+7 after a four-byte argument, i+4 after a
                            // one-byte one.
                            i += 6
                        } else {
                            i += 3
                        }
                    } else {
                        // With fewer than seven bytes from the header, a second argument byte is
                        // taken only if it is not the start of the next packet, e.g. 0x34 0x12
                        // gives 0x1234.
                        if ((i+4 < value.size) && (value[i+4].toUByte() != 0xAA.toUByte())) {
                            add = (value[i+4].toUInt().shl(8)) + value[i+3].toUShort().toUInt()
                            i += 4
                        } else {
                            i += 3
                        }
                    }

                    // send
                    scopePool.execute {
                        delegate!!.didReceiveAckStatus(this@VEXBLEDeviceManager, ack, command, add)
                    }

                } else {
                    // walk the stream forward to see if optional following bytes are present for an argument
                    // note that these won't be present on basic ACKs with just an ID, not a stack layer value
                    var add: UInt = value[i+3].toUInt()
                    if ((i+4 < value.size) && (value[i+4].toUByte() != 0xAA.toUByte())) {

                        val high: UShort = (value[i+4].toUShort().toUInt().shl(8)).toUShort()
                        val low: UShort = value[i+3].toUShort()
                        add = high.toUInt() + low.toUInt()
                        i += 4
                    } else {
                        i += 3
                    } // end we have some more data for an argument

                    // send
                    scopePool.execute {
                        delegate!!.didReceiveAckStatus(this@VEXBLEDeviceManager, ack, command, add)
                    }
                } // end if standard argument ack
            } // end if has valid struct and more data
            i++
        } // end loop array of bytes
    }

    private fun processDevLog(value: UByteArray) {
        var myCopy: ByteArray = value.toByteArray()

        // Decodes as UTF-8, with malformed bytes replaced rather than thrown; lines are split on
        // carriage return, and a trailing one yields an empty last line.
        var str = myCopy.decodeToString()

        var arr = str.split("\r")

        for (s in arr) {
            Log.d("VEXBLEDeviceManager", "Log: " + s)
        }
    }

    // Calls the hidden BluetoothGatt.refresh() to clear the cached services of the device
    private fun refreshDeviceCache(gatt: BluetoothGatt): Boolean {
        var bool = false
        // Any failure, including a missing method, is logged and returns false.
        return try {
            val localMethod = gatt.javaClass.getMethod("refresh")
            bool = localMethod.invoke(gatt) as Boolean
            Log.i("VEXBLEDeviceManager", "Gatt cache refresh successful: " + bool)
            bool
        } catch (localException: Exception) {
            Log.e("VEXBLEDeviceManager", "An exception occured while refreshing device " + localException)
            bool
        }
    }

    // Vex  Gatt Callback
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (checkBluetoothPermission()) {

            if ((newState == BluetoothProfile.STATE_CONNECTED)) {
                stopScanning()
                ConnectedDevice = vexDevices.get(gatt.device)!!
                connected = true
                if (mGatt!!.discoverServices()) {
                    Log.d("VEXBLEDeviceManager", "Discovering Services")
                } else {
                    Log.e("VEXBLEDeviceManager", "Failed to discover Services, Retrying")
                    // One retry on the main looper after 1250 ms; a second failure is only logged.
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

                if (mRssiTimer == null) {
                    var delay: Long = 5000
                    var period: Long = 2000
                    mRssiTimer = Timer()

                    // The catch keeps an exception in readRSSI from ending the Timer thread, which
                    // would stop all later reads.
                    var tt: TimerTask = object : TimerTask() {
                        override fun run() {
                            try {
                                readRSSI()
                            } catch (ex: Exception) {

                            }
                        }
                    }

                    // First RSSI read 5 s after connecting, then every 2 s; the null check keeps
                    // repeated connect events from starting a second timer.
                    mRssiTimer!!.schedule(tt, delay, period)
                }

            } else {
                if (newState == BluetoothProfile.STATE_CONNECTING) {
                    setState(vexConnectionState.Connecting)
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    setState(vexConnectionState.Off)
                    // Only a full disconnect releases the command in progress.
                    completedCommand()
                }

                if (mRssiTimer != null) {
                    mRssiTimer?.cancel()
                    mRssiTimer = null
                }

                connected = false
                resetCharacteristics()

                // Same placeholder as at construction, used while no robot is connected.
                ConnectedDevice = vexDevice("", vexProductTypes.Unknown, 0, 0, 0, 0,
                    ubyteArrayOf(0u, 0u, 0u, 0u), vexDeviceMode.Unknown)
                deviceInfo = vexDeviceInfo()
                if (scanAfterDisconnecting) {
                    startScanning()
                }
                queueCleanup()
                callbackCleanup()
            }

            Log.d("VEXBLEDeviceManager", "Sent didUpdate_vexConnectionState: " + ConnectionState)

            // While started, a disconnect restarts scanning if the adapter is on, otherwise shuts
            // the manager down.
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

}
