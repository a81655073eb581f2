package stubs

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattService
import com.ixtenex.vexRobotLink.Device
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for a VEX V5, IQ (2nd gen) or EXP brain, a device that is not rebuilt here. It
 * advertises its product, id and versions, serves the data service's admin, user and lock
 * characteristics, keeps a lock code that it shows and checks, and answers the CDC2 requests
 * written to its admin channel from its own state: system version, status flags, the robot name
 * key, the file transfer (init, write, link, exit), loading a file to run or stop it, and file
 * information. A file it is sent is stored once its CRC32 checks, and its metadata reported back.
 */
class Brain(
    address: String,
    @Volatile var name: String,
    val product: UByte,
    val id: UByteArray,
    private val lockCode: String = "4071",
) : StandInDevice(address) {
    var version = ubyteArrayOf(1u, 1u, 5u, 0u)
    @Volatile var locked = true
    @Volatile var showingCode = false
    @Volatile var battery: UByte = 88u

    class StoredFile(val name: String, val type: UByteArray, val address: UInt, val version: UInt, val timestamp: UInt, val data: UByteArray) {
        val crc: UInt get() = crc32(data)
    }

    val files = ConcurrentHashMap<String, StoredFile>()
    /** Every file load: the option byte (0 runs, 0x80 stops) and the file name. */
    val loads = CopyOnWriteArrayList<Pair<UByte, String>>()

    private var incoming: StoredFile? = null
    private var incomingSize = 0
    private var incomingCrc = 0u
    private var received = ubyteArrayOf()

    init {
        Shadow.extract<ShadowBluetoothDevice>(device).setName(name)
        startAdvertising()
    }

    /** The id as the app reads it: little-endian. */
    fun deviceId(): UInt = id.foldIndexed(0u) { i, acc, b -> acc + (b.toUInt() shl (8 * i)) }

    override fun advertisement(): ByteArray {
        val data = if (product == V5) {
            ubyteArrayOf(version[3]) + id + ubyteArrayOf(version[1], version[2], version[3], 7u)
        } else {
            ubyteArrayOf(1u, 2u, 0u, 0u, 0x10u) + id + ubyteArrayOf(battery)
        }
        val manufacturer = ubyteArrayOf(0xFFu, 0x77u, 0x06u, product) + data
        return byteArrayOf(2, 1, 6, manufacturer.size.toByte()) + manufacturer.asByteArray()
    }

    override fun services(): List<BluetoothGattService> {
        val write = PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE
        return listOf(
            service(
                Device.VEXDataService,
                characteristic(Device.TXBrainAdminChar, PROPERTY_NOTIFY or PROPERTY_READ),
                characteristic(Device.RXBrainAdminChar, write),
                characteristic(Device.TXBrainUserChar, PROPERTY_NOTIFY or PROPERTY_READ),
                characteristic(Device.RXBrainUserChar, write),
                characteristic(Device.RXBrainLockChar, write or PROPERTY_READ or PROPERTY_NOTIFY, lockValue()),
            )
        )
    }

    /** Makes the app's next read of the lock characteristic come back empty, as a failed read does. */
    fun failLockRead() = setValue(Device.RXBrainLockChar, byteArrayOf())

    private fun lockValue(): ByteArray = when {
        !locked -> byteArrayOf(0, 0, 0, 0)
        showingCode -> byteArrayOf(-1, -1, -1, -1)
        else -> byteArrayOf(0xDE.toByte(), 0xAD.toByte(), 0xFA.toByte(), 0xCE.toByte())
    }

    override fun onWrite(uuid: UUID, value: UByteArray) {
        when (uuid) {
            Device.RXBrainLockChar -> {
                if (locked) when {
                    value.all { it == 0xFF.toUByte() } -> showingCode = true
                    value.all { it == 0.toUByte() } -> showingCode = false
                    else -> if (value.joinToString("") == lockCode) { locked = false; showingCode = false }
                }
                setValue(Device.RXBrainLockChar, lockValue())
            }
            Device.RXBrainAdminChar -> request(value)
        }
    }

    /** One request on the admin channel: header C9 36 B8 47, then a simple command or a CDC2 one. */
    private fun request(m: UByteArray) {
        if (m.size < 5 || m.take(4) != HEADER) return
        if (m[4] != 0x56.toUByte()) {
            if (m[4] == 0xA4.toUByte()) send(ubyteArrayOf(0xAAu, 0x55u, 0xA4u, 7u, version[0], version[1], version[2], 2u, version[3], product, 0u))
            return
        }
        val ext = m[5]
        var at = 6
        var length = m[at++].toInt()
        if (length and 0x80 != 0) length = ((length and 0x7F) shl 8) + m[at++].toInt()
        val payload = m.copyOfRange(at, at + length)
        val crc = m.copyOfRange(at + length, at + length + 2)
        if (crc16(m.copyOfRange(0, at + length)) != ((crc[0].toInt() shl 8) + crc[1].toInt())) return reply(ext, NACK_CRC)
        when (ext.toInt()) {
            0x20 -> reply(ext, ACK, 0x01u, 0u, 0u, 3u, battery, 100u, 0u)
            0x2E -> reply(ext, ACK, *name.toByteArray().asUByteArray())
            0x2F -> {
                name = String(payload.asByteArray()).split('\u0000')[1]
                reply(ext, ACK)
            }
            0x11 -> fileInit(payload)
            0x13 -> fileWrite(payload)
            0x12 -> fileExit()
            0x15 -> reply(ext, if (incoming != null) ACK else NACK_INIT)
            0x18 -> {
                loads += payload[1] to fileName(payload, 2)
                reply(ext, ACK)
            }
            0x19 -> fileInfo(fileName(payload, 2))
            else -> reply(ext, 0xFFu)
        }
    }

    private fun fileInit(p: UByteArray) {
        incomingSize = le32(p, 4).toInt()
        incomingCrc = le32(p, 12)
        incoming = StoredFile(fileName(p, 28), p.copyOfRange(16, 20), le32(p, 8), le32(p, 24), le32(p, 20), ubyteArrayOf())
        received = ubyteArrayOf()
        reply(0x11u, ACK, *le16(PACKET_SIZE), *le32Bytes(incomingSize.toUInt()), *le32Bytes(incomingCrc))
    }

    private fun fileWrite(p: UByteArray) {
        val file = incoming ?: return reply(0x13u, NACK_INIT)
        if (le32(p, 0) != file.address + received.size.toUInt()) return reply(0x13u, NACK_ADDRESS)
        received += p.copyOfRange(4, p.size)
        reply(0x13u, ACK)
    }

    private fun fileExit() {
        val file = incoming ?: return reply(0x12u, NACK_INIT)
        incoming = null
        val data = received.copyOf(minOf(incomingSize, received.size))
        if (data.size != incomingSize) return reply(0x12u, NACK_INCOMPLETE)
        if (crc32(data) != incomingCrc) return reply(0x12u, NACK_FILE_CRC)
        files[file.name] = StoredFile(file.name, file.type, file.address, file.version, file.timestamp, data)
        reply(0x12u, ACK)
    }

    private fun fileInfo(fileName: String) {
        val f = files[fileName] ?: return reply(0x19u, NACK_FILE, 0u)
        val name = f.name.toByteArray().asUByteArray().copyOf(24)
        reply(0x19u, ACK, files.keys.indexOf(fileName).toUByte(), *le32Bytes(f.data.size.toUInt()), *le32Bytes(f.address),
            *le32Bytes(f.crc), *f.type, *le32Bytes(f.timestamp), *le32Bytes(f.version), *name)
    }

    /** A CDC2 reply: AA 55 56, the length, the command, the payload and the CRC16 of all before it. */
    private fun reply(ext: UByte, vararg payload: UByte) {
        val length = payload.size + 3
        val size = if (length > 127) ubyteArrayOf((0x80 or (length shr 8)).toUByte(), length.toUByte()) else ubyteArrayOf(length.toUByte())
        val frame = ubyteArrayOf(0xAAu, 0x55u, 0x56u) + size + ubyteArrayOf(ext) + payload
        val crc = crc16(frame)
        send(frame + ubyteArrayOf((crc shr 8).toUByte(), crc.toUByte()))
    }

    private fun send(bytes: UByteArray) = notify(Device.TXBrainAdminChar, bytes.asByteArray())

    companion object {
        const val V5: UByte = 0x10u
        const val IQ2: UByte = 0x20u
        const val EXP: UByte = 0x60u
        private const val PACKET_SIZE = 128
        private const val ACK: UByte = 0x76u
        private const val NACK_CRC: UByte = 0xCEu
        private const val NACK_FILE_CRC: UByte = 0xD2u
        private const val NACK_FILE: UByte = 0xD3u
        private const val NACK_INIT: UByte = 0xD4u
        private const val NACK_ADDRESS: UByte = 0xD7u
        private const val NACK_INCOMPLETE: UByte = 0xD8u
        private val HEADER = listOf<UByte>(0xC9u, 0x36u, 0xB8u, 0x47u)

        private fun fileName(p: UByteArray, at: Int) = String(p.copyOfRange(at, minOf(at + 24, p.size)).asByteArray()).substringBefore('\u0000')
        private fun le16(x: Int) = ubyteArrayOf(x.toUByte(), (x shr 8).toUByte())

        /** CRC-16, polynomial 0x1021, most significant bit first, starting from 0. */
        fun crc16(bytes: UByteArray): Int {
            var crc = 0
            for (b in bytes) {
                crc = crc xor (b.toInt() shl 8)
                repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
            }
            return crc and 0xFFFF
        }

        /** CRC-32, polynomial 0x04C11DB7, most significant bit first, starting from 0, no final xor. */
        fun crc32(bytes: UByteArray): UInt {
            var crc = 0u
            for (b in bytes) {
                crc = crc xor (b.toUInt() shl 24)
                repeat(8) { crc = if (crc and 0x80000000u != 0u) (crc shl 1) xor 0x04C11DB7u else crc shl 1 }
            }
            return crc
        }
    }
}
