package stubs

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattService
import com.ixtenex.vex123_ble.Device
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for a VEX GO (or 123 / Coder) robot, a device that is not rebuilt here. It advertises
 * the manufacturer data the app's scan parses, offers the GATT services of
 * com.ixtenex.vex123_ble.Device with its device information, and answers each write the way a
 * robot does: program commands are acknowledged with their command id and a status byte, settings
 * and names are kept and reported back, sensor and port status is notified while subscribed, and
 * a firmware image is taken over the OAD exchange block by block. Every answer is computed from
 * what it was sent and from its own state, which a test may set like the world around the robot.
 */
class GoRobot(
    address: String,
    @Volatile var name: String,
    val id: UByteArray,
    val product: UByte = GO,
    val bootloaderUpdatable: Boolean = true,
) : StandInDevice(address) {
    var version = ubyteArrayOf(1u, 2u, 3u, 0u)
    var bootVersion = ubyteArrayOf(1u, 0u, 2u, 5u)
    @Volatile var updateMode = false
    @Volatile var nack = false

    // what the robot was sent
    val commands = CopyOnWriteArrayList<UInt>()
    val programState = CopyOnWriteArrayList<UByte>()
    val sensorCommands = CopyOnWriteArrayList<UByteArray>()
    val locates = CopyOnWriteArrayList<UByte>()
    @Volatile var preset: UByte = 0xFFu
    val portTypes = arrayOfNulls<UByte>(4)
    val buttons = java.util.concurrent.ConcurrentHashMap<UByte, Pair<Boolean, UInt>>()
    @Volatile var stick = ubyteArrayOf()
    @Volatile var savedControls = 0
    @Volatile var controls = ubyteArrayOf()
    val clearedPorts = CopyOnWriteArrayList<UByte>()
    /** Program and coder command bytes the robot takes in without answering, as when a reply is lost. */
    val unanswered = java.util.concurrent.CopyOnWriteArraySet<Int>()
    @Volatile var idleTimeout = 300000u
    @Volatile var volume: UByte = 15u
    @Volatile var coderTimeout = 30000u
    @Volatile var image: UByteArray? = null

    // the world around it, reported in its status notifications
    @Volatile var battery = 72
    @Volatile var heading: Short = 0
    @Volatile var accel = shortArrayOf(0, 0, 0)
    @Volatile var gyro = shortArrayOf(0, 0, 0)
    @Volatile var tilt = byteArrayOf(0, 0, 0)
    @Volatile var hue: UByte = 0u
    @Volatile var proximity: UByte = 0u
    @Volatile var brightness: UByte = 0u
    @Volatile var floor: UShort = 0u
    @Volatile var motorPosition = 0
    @Volatile var bumperPressed = false
    @Volatile var batteryPercent: UByte = 87u

    init {
        startAdvertising()
        // status notifications every 50 ms, sent while the app is subscribed to them
        every(50) {
            if (isSubscribed(Device.VEXProgramSensorStatusChar)) notify(Device.VEXProgramSensorStatusChar, sensorStatus())
            if (isSubscribed(Device.VEXProgramPortCmdStausChar)) notify(Device.VEXProgramPortCmdStausChar, portStatus())
        }
    }

    fun deviceId(): UInt = id.fold(0u) { acc, b -> (acc shl 8) + b.toUInt() }

    override fun advertisement(): ByteArray {
        val shown = name.padEnd(7).take(7).toByteArray()
        val mode: UByte = if (updateMode) 0x20u else 0x10u
        return byteArrayOf(2, 1, 6, 8, 9) + shown + byteArrayOf(15, 0xFF.toByte(), 0x77, 0x06, product.toByte()) +
            version.asByteArray() + byteArrayOf(mode.toByte()) + id.asByteArray() + byteArrayOf(batteryPercent.toByte())
    }

    private fun ascii(v: UByteArray) = "${v[0]}.${v[1]}.${v[2]}.B${v[3]}".toByteArray()

    private fun model() = when (product) {
        CODER -> "VEX Coder"
        PUCK -> "VEX 123"
        else -> "VEX Go"
    } + if (updateMode) " Bootload" else ""

    override fun services(): List<BluetoothGattService> {
        val read = PROPERTY_READ
        val notify = PROPERTY_NOTIFY
        val write = PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE
        val devInfo = service(
            Device.DevInfoService,
            characteristic(Device.DevInfoFirmwareChar, read, ascii(bootVersion)),
            characteristic(Device.DevInfoSoftwareChar, read, ascii(version)),
            characteristic(Device.DevInfoSystemIDChar, read, byteArrayOf(id[0].toByte(), id[1].toByte(), id[2].toByte(), 0, 0, id[3].toByte(), 0, 0)),
            characteristic(Device.DevInfoModelNumberChar, read, model().toByteArray()),
            characteristic(Device.DevInfoSerialNumberChar, read or notify, name.toByteArray()),
            characteristic(Device.DevInfoHardwareRevChar, read or notify, name.toByteArray()),
            characteristic(Device.DevInfoLogChar, notify),
            characteristic(Device.DevInfoStatusChar, read, byteArrayOf(1, 0)),
        )
        val oad = service(
            Device.OADService,
            characteristic(Device.OADImgIDChar, write or notify),
            characteristic(Device.OADImgBlockChar, write),
            characteristic(Device.OADImgCtrlChar, write or notify),
        )
        val reset = service(Device.NewResetService, characteristic(Device.NewResetCharacteristic, write))
        if (updateMode) return listOf(devInfo, oad, reset)
        val program = service(
            Device.VEXProgramService,
            characteristic(Device.VEXProgramCommandChar, write or notify),
            characteristic(Device.VEXProgramStatusChar, notify),
            characteristic(Device.VEXProgramBotStatusChar, notify),
            characteristic(Device.VEXProgramBotConfigChar, read, ByteArray(20)),
            characteristic(Device.VEXProgramSensorStatusChar, notify),
            characteristic(Device.VEXProgramPortCmdStausChar, notify),
        )
        val sensor = service(
            Device.VEXSensorService,
            characteristic(Device.VEXSensorStatusShortChar, notify),
            characteristic(Device.VEXSensorGyroDetailsChar, notify),
            characteristic(Device.VEXSensorGryoCMDChar, write),
            characteristic(Device.VEXSensorRegWriteChar, write or notify),
            characteristic(Device.VEXSensorPortDetailsChar, notify),
        )
        val all = mutableListOf(devInfo, program, sensor, reset)
        if (bootloaderUpdatable) all += oad
        if (product == CODER) all += service(
            Device.VEXCoderService,
            characteristic(Device.VEXCoderStatusChar, notify),
            characteristic(Device.VEXCoderCommandChar, write or notify),
        )
        return all
    }

    override fun onWrite(uuid: UUID, value: UByteArray) {
        when (uuid) {
            Device.VEXProgramCommandChar -> programCommand(value)
            Device.VEXCoderCommandChar -> coderCommand(value)
            Device.VEXSensorGryoCMDChar -> sensorCommands += value
            Device.NewResetCharacteristic -> powerState(value[0])
            Device.OADImgCtrlChar -> oadControl(value)
            Device.OADImgIDChar -> oadIdentify(value)
            Device.OADImgBlockChar -> oadBlock(value)
        }
    }

    private fun ack(command: UByte, vararg argument: UByte) =
        ubyteArrayOf(0xAAu, if (nack) 0xFFu else 0x76u, command, *argument)

    private fun programCommand(v: UByteArray) {
        if (v[0].toInt() in unanswered) return
        when (v[0].toInt()) {
            0x20 -> {
                // one or more single commands, five bytes each: each is run and acknowledged
                var answer = ubyteArrayOf()
                v.toList().chunked(5).filter { it.size == 5 }.forEach { c ->
                    val word = c.drop(1).foldIndexed(0u) { i, acc, b -> acc + (b.toUInt() shl (8 * i)) }
                    commands += word
                    answer += ack(0x20u, *c.drop(1).toUByteArray())
                }
                reply(answer)
            }
            0x01, 0x02, 0x03, 0x04 -> { programState += v[0]; reply(ack(v[0], 0u)) }
            0x1C -> { volume = v[3]; idleTimeout = le32(v, 6) }
            0x1D -> reply(ack(0x1Du, 8u, 1u, volume, 0u, 0u, *le32Bytes(idleTimeout)))
            0x21 -> { clearedPorts += v[1]; reply(ack(0x21u, v[1])) }
            0x40 -> {
                name = String(v.drop(2).take(v[1].toInt()).toUByteArray().asByteArray())
                reply(ack(0x40u, 0u))
                setValue(Device.DevInfoHardwareRevChar, name.toByteArray())
                notify(Device.DevInfoHardwareRevChar, name.toByteArray())
            }
            0x50 -> { preset = v[1]; reply(ack(0x50u, v[1])) }
            0x51 -> { portTypes[v[1].toInt()] = v[2]; reply(ack(0x51u, v[1])) }
            0x70 -> { locates += v[1]; reply(ack(0x70u, v[1])) }
            0xA0 -> { buttons[v[1]] = (v[2] == 1.toUByte()) to le32(v, 3); reply(ack(0xA0u, v[1])) }
            0xA1 -> controls = v.copyOfRange(1, v.size)
            0xA2 -> { savedControls++; reply(ack(0xA2u, 0u)) }
            0xA3 -> { stick = v.copyOfRange(1, v.size); reply(ack(0xA3u, v[1])) }
        }
    }

    private fun coderCommand(v: UByteArray) {
        val cmd = v[0]
        if (cmd.toInt() in unanswered) return
        when (cmd.toInt()) {
            0x65 -> {
                coderTimeout = le32(v, 5)
                notify(Device.VEXCoderCommandChar, ubyteArrayOf(cmd, 1u, if (nack) 1u else 0u).asByteArray())
            }
            0x66 -> notify(Device.VEXCoderCommandChar, (ubyteArrayOf(cmd, 8u, 2u, 0u, 1u, 0u) + le32Bytes(coderTimeout)).asByteArray())
            0x40 -> {
                name = String(v.drop(2).take(v[1].toInt()).toUByteArray().asByteArray())
                notify(Device.VEXCoderCommandChar, ubyteArrayOf(cmd, 1u, 0x76u).asByteArray())
            }
            0x70 -> locates += v[1]
        }
    }

    private fun reply(bytes: UByteArray) = notify(Device.VEXProgramCommandChar, bytes.asByteArray())

    /**
     * Power commands: 0 powers off, 1 reboots into the firmware update mode, 2 reboots into the
     * app. A reboot drops the link and takes a second before the robot advertises again.
     */
    private fun powerState(state: UByte) {
        silent = true
        updateMode = state == 1.toUByte()
        dropConnection()
        if (state != 0.toUByte()) later(1000) {
            silent = false
            startAdvertising()
        }
    }

    private fun le16(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte())

    private fun sensorStatus(): ByteArray =
        le16(accel[0].toInt()) + le16(accel[1].toInt()) + le16(accel[2].toInt()) +
            le16(gyro[0].toInt()) + le16(gyro[1].toInt()) + le16(gyro[2].toInt()) +
            tilt + byteArrayOf(hue.toByte(), brightness.toByte(), proximity.toByte()) + le16(floor.toInt())

    private fun portStatus(): ByteArray {
        var out = byteArrayOf()
        portTypes.forEachIndexed { port, type ->
            when (type?.toInt()) {
                0x20 -> out += byteArrayOf((0x20 or port).toByte(), 0, 8, 0, 0) + le32Bytes(motorPosition.toUInt()).asByteArray() + byteArrayOf(0, 0)
                0x80 -> out += byteArrayOf((0x80 or port).toByte(), 0, 3, 0, if (bumperPressed) 1 else 0, 0)
                0x10 -> out += byteArrayOf((0x10 or port).toByte(), 0, 2, 0, 0)
            }
        }
        return out + byteArrayOf(0xA4.toByte(), 0, 10, battery.toByte(), preset.toByte(), 0, 0) + le16(heading.toInt()) + le32Bytes(motorPosition.toUInt()).asByteArray()
    }

    // --- the robot's side of the OAD firmware exchange ---
    private var blockSize = 260
    private var imageLength = 0
    private var received = ubyteArrayOf()

    private fun oadControl(v: UByteArray) {
        when (v[0].toInt()) {
            1 -> notify(Device.OADImgCtrlChar, byteArrayOf(1) + le16(blockSize))
            3 -> { received = ubyteArrayOf(); requestBlock(0, 0) }
            4 -> {
                val complete = received.size >= imageLength && imageLength > 0
                if (complete) image = received.copyOf(imageLength)
                notify(Device.OADImgCtrlChar, byteArrayOf(4, if (complete) 0 else 6))
            }
        }
    }

    private fun oadIdentify(v: UByteArray) {
        // the identify request carries the image length (bytes 14..17); a robot refuses none
        imageLength = le32(v, 14).toInt()
        notify(Device.OADImgIDChar, byteArrayOf(if (imageLength > 0) 0 else 1))
    }

    private fun oadBlock(v: UByteArray) {
        val number = le32(v, 0).toInt()
        val data = v.copyOfRange(4, v.size)
        val start = number * (blockSize - 4)
        if (data.isNotEmpty() && start == received.size) received += data
        if (received.size >= imageLength) requestBlock(number + 1, 0x14) else requestBlock(number + 1, 0)
    }

    private fun requestBlock(number: Int, status: Int) =
        notify(Device.OADImgCtrlChar, byteArrayOf(0x12, status.toByte()) + le32Bytes(number.toUInt()).asByteArray())

    companion object {
        const val GO: UByte = 0x31u
        const val PUCK: UByte = 0x41u
        const val CODER: UByte = 0x42u
    }
}
