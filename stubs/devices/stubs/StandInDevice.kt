package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The radio side shared by the stand-in devices (a robot or a brain is a device, so it is not
 * rebuilt): it advertises to the app's BLE scans and serves its GATT characteristics through
 * Robolectric's Bluetooth shadows. The app's writes reach [onWrite] before they are confirmed; the
 * device answers with [notify], which its radio thread delivers in order, and keeps readable
 * values in its characteristics.
 */
abstract class StandInDevice(address: String) {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val radio = Executors.newSingleThreadScheduledExecutor()
    private var advertiser: ScheduledFuture<*>? = null
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val chars = ConcurrentHashMap<UUID, BluetoothGattCharacteristic>()
    private val subscribed = ConcurrentHashMap.newKeySet<UUID>()
    @Volatile var connected = false
        private set

    /** While set, the device does not advertise again when a link drops, as while it reboots. */
    @Volatile var silent = false

    /** The signal strength the app's scans see, in dBm. */
    @Volatile var rssi = -50

    /** The raw advertising record. */
    abstract fun advertisement(): ByteArray

    /** The GATT services offered on a new connection. */
    abstract fun services(): List<BluetoothGattService>

    /** A value the app wrote to one of the characteristics. */
    abstract fun onWrite(uuid: UUID, value: UByteArray)

    init {
        Shadow.extract<ShadowBluetoothDevice>(device).setGattConnectionInterceptor { attach(it) }
        running += this
    }

    fun startAdvertising() {
        advertiser?.cancel(false)
        advertiser = radio.scheduleAtFixedRate({ announce() }, 0, 100, TimeUnit.MILLISECONDS)
    }

    fun stopAdvertising() {
        advertiser?.cancel(false)
        advertiser = null
    }

    /** Runs work on the device's radio thread every periodMs. */
    fun every(periodMs: Long, work: () -> Unit) {
        radio.scheduleAtFixedRate(work, 0, periodMs, TimeUnit.MILLISECONDS)
    }

    /** Runs work on the device's radio thread after delayMs. */
    fun later(delayMs: Long = 0, work: () -> Unit) {
        radio.schedule(work, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun announce() {
        try {
            val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner ?: return
            val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos())
            // Every active scan callback gets each advertisement, whatever filters or settings the
            // scan was started with, unlike Android's scanner, which reports only results that
            // match the scan's filters.
            Shadow.extract<ShadowBluetoothLeScanner>(scanner).scanCallbacks.forEach {
                it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        } catch (e: RuntimeException) {
            // a scan started or stopped meanwhile: the next advertisement goes out as usual
        }
    }

    /** A characteristic with the given properties and the client configuration descriptor. */
    protected fun characteristic(uuid: UUID, properties: Int, value: ByteArray? = null) =
        BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            if (value != null) this.value = value
        }

    protected fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach { addCharacteristic(it) } }

    /** Sets the value that the app's next read of this characteristic returns. */
    protected fun setValue(uuid: UUID, value: ByteArray) {
        chars[uuid]?.value = value
    }

    /** Sends a notification, if the app subscribed to the characteristic; it arrives after the radio's latency. */
    fun notify(uuid: UUID, value: ByteArray) = later(LATENCY_MS) {
        val c = chars[uuid]
        val g = gatt
        if (c != null && g != null && connected && uuid in subscribed) app?.onCharacteristicChanged(g, c, value)
    }

    fun isSubscribed(uuid: UUID) = uuid in subscribed

    /** Drops the link from the device's side, as a reboot or power-off does. */
    fun dropConnection() = later {
        gatt?.let { Shadow.extract<ShadowBluetoothGatt>(it).notifyDisconnection(device.address) }
    }

    private fun attach(g: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(g)
        chars.clear()
        subscribed.clear()
        services().forEach { s ->
            shadow.addDiscoverableService(s)
            s.characteristics.forEach { c ->
                chars[c.uuid] = c
                shadow.allowCharacteristicNotification(c)
            }
        }
        app = shadow.gattCallback
        shadow.setGattCallback(side)
        gatt = g
        // The connection is always reported as established 20 ms after the app connects, unlike a
        // real Android link, which can also fail or time out.
        later(20) { shadow.notifyConnection(device.address) }
    }

    private val side = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            connected = newState == BluetoothGatt.STATE_CONNECTED
            if (connected || silent) stopAdvertising() else startAdvertising()
            app?.onConnectionStateChange(g, status, newState)
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            app?.onServicesDiscovered(g, status)
        }

        @Deprecated("the shadow reports reads through this overload")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION") app?.onCharacteristicRead(g, c, status)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // the device takes the value in before the write is confirmed to the app
            onWrite(c.uuid, c.value.copyOf().asUByteArray())
            app?.onCharacteristicWrite(g, c, status)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (d.value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) subscribed.remove(d.characteristic.uuid)
            else subscribed.add(d.characteristic.uuid)
            app?.onDescriptorWrite(g, d, status)
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            app?.onMtuChanged(g, mtu, status)
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            app?.onReadRemoteRssi(g, rssi, status)
        }
    }

    companion object {
        private val running = java.util.concurrent.CopyOnWriteArrayList<StandInDevice>()

        /** Switches off every device made so far, so that none outlives the test that made it. */
        fun switchAllOff() {
            running.forEach { it.radio.shutdownNow() }
            running.clear()
        }

        /** About one connection interval of a BLE link. */
        const val LATENCY_MS = 15L

        val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}

/** The little-endian 32-bit value at v[at]. */
internal fun le32(v: UByteArray, at: Int) = (0..3).fold(0u) { acc, i -> acc + (v[at + i].toUInt() shl (8 * i)) }

/** x as four little-endian bytes. */
internal fun le32Bytes(x: UInt) = ubyteArrayOf(x.toUByte(), (x shr 8).toUByte(), (x shr 16).toUByte(), (x shr 24).toUByte())
