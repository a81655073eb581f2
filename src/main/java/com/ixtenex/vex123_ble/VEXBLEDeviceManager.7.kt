package com.ixtenex.vex123_ble

import android.bluetooth.BluetoothGattCallback
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor

open class VEXBLEDeviceManager: BluetoothGattCallback() {

    private companion object

    private var delegate : VEXBLEDeviceManagerDelegate? = null

    /**
     * Delegate callbacks are run on this pool so that parsing does not wait for them.
     */
    private val scopePool: ThreadPoolExecutor = Executors.newCachedThreadPool() as ThreadPoolExecutor

    private var lastPortCommandStatus: vexBotCommandStatus? = null

    // Parses the per port records of a port command status message into lastPortCommandStatus
    // and reports the result to the delegate.
    private fun processPortCommandStatus(data : UByteArray) {

            // bi is the read index into data and starts at the first port header byte.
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
                // A zero header byte ends the record list, even if more bytes follow.
                if (data[bi] == 0.toUByte()) break //0byte is field term '00'

                val port = (data[bi].toInt() and 0x0F)

                // The device type stays in the high nibble and is not shifted down. For example, a
                // header byte of 0x31 gives port 1 and deviceid 0x30.
                val deviceid = (data[bi].toInt() and 0x0F.inv()).toUByte()
                bi += 1
                // Port numbers above 4 stop the whole parse, not just this record. The size test
                // requires two more bytes for the active command and byte count. For example, with
                // 3 bytes and bi now 1, indices 1 and 2 exist, so parsing continues.
                if (port > 4 || data.size <= bi + 1 ) {
                    break
                }

                val activeCommand = data[bi]

                val byteCount = data[bi + 1]
                bi += 2

                // The status object is created on the first record with a valid header and kept
                // between messages. Port entries not present in this message keep their earlier
                // values.
                if (lastPortCommandStatus == null) {
                    lastPortCommandStatus = vexBotCommandStatus()
                }

                if (vexPortDeviceID(deviceid) == vexPortDeviceID.Motor) {
                    //must have at least the motor data size
                    if (byteCount.toInt() >= 8 && data.size >= bi + byteCount.toInt()) {
                        val status = vexPortCommandMotorStatus()
                        status.portNumber = port.toUByte()
                        status.deviceID = deviceid
                        status.activeCommand = activeCommand
                        // The conversion to Byte sign-extends the value, so 0xFF becomes -1 and
                        // not 255.
                        status.current = data[bi + 0].toByte().toShort()
                        status.velocity = data[bi + 1].toByte().toShort()
                        // This is a little-endian 32-bit value in payload bytes 2..5. Bytes 10 27
                        // 00 00 give 10000, and FF FF FF FF gives -1 because the shift into bit 31
                        // wraps the Int.
                        status.position =
                            ((data[bi + 5].toInt() and 0xFF) shl 24) +
                            ((data[bi + 4].toInt() and 0xFF) shl 16) +
                            ((data[bi + 3].toInt() and 0xFF) shl 8) +
                            (data[bi + 2].toInt() and 0xFF)

                        status.flags = (data[bi + 6])
                        status.modeBits = (data[bi + 7])
                        // bi moves by the fixed size of the fields that were read, which is 8
                        // here.
                        bi += 8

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
                } else if (vexPortDeviceID(deviceid) == vexPortDeviceID.Magnet) {
                    //must have at least the data size
                    if (byteCount.toInt() >= 2 && data.size >= bi + byteCount.toInt()) {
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
                        val status = vexPortCommand123BotStatus()
                        status.portNumber = port.toUByte()
                        status.deviceID = deviceid
                        status.activeCommand = activeCommand

                        // A 123 drive record sets the preset to BOT_123 and updates the battery
                        // value shared by all ports.
                        lastPortCommandStatus!!.configPreset = vexRobotConfigPreset.BOT_123
                        // The battery level is stored as a signed byte.
                        lastPortCommandStatus!!.battery = data[bi + 0].toByte()

                        status.flags = data[bi + 1]
                        status.velocity = data[bi + 2].toByte().toShort()
                        // This is a little-endian 16-bit value in payload bytes 3..4, read as
                        // signed. Bytes 68 01 give 360, and bytes 00 80 give -32768.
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
                        val status = vexPortCommandMotorStatus()
                        status.portNumber = port.toUByte()
                        status.deviceID = deviceid
                        status.activeCommand = activeCommand

                        // The 123 motor layout has no current byte, so velocity is at offset 0 and
                        // the fields after it sit one byte earlier than in the Motor layout.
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
                        val status = vexPortCommandDriveStatus()
                        status.portNumber = port.toUByte()
                        status.deviceID = deviceid
                        status.activeCommand = activeCommand
                        lastPortCommandStatus?.battery = data[bi + 0].toByte()
                        // For a drivetrain record the preset comes from the payload. The 123
                        // records instead force BOT_123.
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
                        status.portNumber = port.toUByte()
                        status.deviceID = deviceid
                        status.activeCommand = activeCommand
                        lastPortCommandStatus?.battery = data[bi + 0].toByte()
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
        // The delegate is notified whenever a status exists, even if this message changed no port.
        // The call runs on a pool thread, not the caller's.
        if( lastPortCommandStatus != null)
            // The lambda reads lastPortCommandStatus when it runs, so it sees the object as it is
            // at that moment. This is the same object that the next message will update.
            scopePool.execute(Runnable { delegate!!.didUpdatePortCommand(this@VEXBLEDeviceManager, lastPortCommandStatus!!) })
    }

}
