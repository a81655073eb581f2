/*
 * Drives the V5 and IQ2 brain managers of MainActivity against stubs.Brain over Robolectric's
 * Bluetooth. It checks what the page is told through the IQBLEInterface calls recorded by Page.
 * The tests cover scanning per product, the retry after a location permission grant, the lock code
 * handshake, program run and stop requests, a file download with its metadata read back, a
 * download cut off by a dropped link, and disconnecting. Each test first calls Fixtures.startApp,
 * and calls connectAndUnlock where it needs an unlocked brain. All waits go through Page.waitFor,
 * because answers arrive asynchronously.
 */
package com.rm.vcj

import android.util.Base64
import com.ixtenex.vexRobotLink.vexConnectionState
import com.ixtenex.vexRobotLink.vexDevice
import com.ixtenex.vexRobotLink.vexDeviceMode
import com.ixtenex.vexRobotLink.vexFileEntry
import com.ixtenex.vexRobotLink.vexProductTypes
import com.rm.vcj.ui.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Brain
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class BrainTest {
    private fun v5() = Brain("00:11:22:33:55:01", "V5Brain", Brain.V5, ubyteArrayOf(0x44u, 0x33u, 0x22u, 0x11u))

    /**
     * Discovery calls carry the device id at index 2 as a string, which Gson's asLong parses, so
     * the comparison is numeric.
     */
    private fun discovered(brain: Brain) = Page.calls("IQBLEInterface.onVEXBLEDeviceDiscovered").any { it[2].asLong == brain.deviceId().toLong() }

    /** Connects the V5 interface to the brain and unlocks it with its code. */
    private fun connectAndUnlock(brain: Brain) {
        // Runs the same handshake the lock code test checks step by step: scan, connect, wait for
        // the brain to ask for its code, then send 4071, the code this Brain accepts.
        val v5 = MainActivity.v5Manager
        v5.startScanning()
        Page.waitFor("brain discovered") { discovered(brain) }
        assertTrue(v5.connectToDevice(brain.deviceId()))
        Page.waitFor("lock code requested") { Page.calls("IQBLEInterface.onVEXBLERequestLockCode").isNotEmpty() }
        val unlocked = AtomicReference<Boolean>()
        v5.sendLockCode("4071") { unlocked.set(it) }
        Page.waitFor("unlocked") { unlocked.get() == true }
    }

    @Test
    fun eachInterfaceListsItsOwnBrainsAndDropsSilentOnes() {
        Fixtures.startApp()
        val v5 = v5()
        val iq2 = Brain("00:11:22:33:55:02", "IQBrain", Brain.IQ2, ubyteArrayOf(1u, 2u, 3u, 4u))
        MainActivity.v5Manager.startScanning()
        Page.waitFor("V5 listed") { discovered(v5) }
        val listed = Page.calls("IQBLEInterface.onVEXBLEDeviceDiscovered").first { it[2].asLong == v5.deviceId().toLong() }
        assertEquals(listOf("V5Brain", "0.1.5.B0", "${v5.deviceId()}", "16"), (0..3).map { listed[it].asString })
        // The half-second pause lets further discoveries arrive before the test checks that the V5
        // scan never listed the IQ2 brain.
        Thread.sleep(500)
        assertFalse(discovered(iq2))

        MainActivity.iq2Manger.startScanning()
        Page.waitFor("IQ listed") { discovered(iq2) }
        // A brain that stops advertising is reported lost by the IQ2 scan; the wait allows up to
        // 30 seconds for this.
        iq2.stopAdvertising()
        Page.waitFor("silent IQ brain lost", 30_000) {
            Page.calls("IQBLEInterface.onVEXBLEDeviceLost").any { it[0].asLong == iq2.deviceId().toLong() }
        }
        // Stopping the V5 scan reports its listed brain lost too; index 0 of a lost call is the
        // device id.
        MainActivity.v5Manager.stopScanning()
        Page.waitFor("V5 dropped") { Page.calls("IQBLEInterface.onVEXBLEDeviceLost").any { it[0].asLong == v5.deviceId().toLong() } }
        MainActivity.iq2Manger.stopScanning()
    }

    @Test
    fun aScanRefusedForLocationRestartsOnceItIsGranted() {
        val activity = Fixtures.startApp()
        val fine = android.Manifest.permission.ACCESS_FINE_LOCATION
        // With fine location denied, startScanning does not scan and instead asks for the
        // permission with request code 70.
        org.robolectric.Shadows.shadowOf(activity.application).denyPermissions(fine)
        val brain = v5()
        MainActivity.v5Manager.startScanning()
        val request = org.robolectric.Shadows.shadowOf(activity).lastRequestedPermission
        assertEquals(70, request.requestCode)
        org.robolectric.Shadows.shadowOf(activity.application).grantPermissions(fine)
        // The array of zeros means every permission was granted, because 0 is
        // PackageManager.PERMISSION_GRANTED. This result alone restarts the scan: the brain is
        // found without a second startScanning.
        activity.onRequestPermissionsResult(70, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        Page.waitFor("the scan restarted after the grant") { discovered(brain) }
    }

    @Test
    fun connectingAsksForTheLockCodeAndOnlyTheRightOneUnlocks() {
        Fixtures.startApp()
        val brain = v5()
        val v5 = MainActivity.v5Manager
        v5.startScanning()
        Page.waitFor("brain discovered") { discovered(brain) }
        assertTrue(v5.connectToDevice(brain.deviceId()))
        Page.waitFor("lock code requested") { Page.calls("IQBLEInterface.onVEXBLERequestLockCode").isNotEmpty() }
        assertEquals("[${brain.deviceId()}]", Page.calls("IQBLEInterface.onVEXBLERequestLockCode").last().toString())

        assertEquals(List(4) { 0.toUByte() }, v5.brainManager.GenerateDeviceKey().toList())

        val shown = AtomicReference<Boolean>()
        // showLockCode(true) makes the brain display its code, which Brain records in showingCode.
        v5.showLockCode(true) { shown.set(true) }
        Page.waitFor("code shown") { shown.get() == true }
        assertTrue(brain.showingCode)

        val wrong = AtomicReference<Boolean>()
        v5.sendLockCode("1234") { wrong.set(it) }
        Page.waitFor("wrong code refused") { wrong.get() != null }
        // A wrong code completes the callback with false and leaves the brain locked, so the right
        // code can still be sent afterwards.
        assertFalse(wrong.get())
        assertTrue(brain.locked)

        val right = AtomicReference<Boolean>()
        v5.sendLockCode("4071") { right.set(it) }
        Page.waitFor("unlocked") { right.get() == true }
        // Both an unlock call and a connect call for V5Brain with index 3 false must be recorded
        // before the brain details are checked.
        Page.waitFor("unlock and brain info reach the page") {
            Page.calls("IQBLEInterface.onVEXBLEDeviceUnlocked").isNotEmpty() &&
                Page.calls("IQBLEInterface.onVEXBLEDeviceConnect").any { it[0].asString == "V5Brain" && !it[3].asBoolean }
        }
        val info = Page.calls("IQBLEInterface.onVEXBLEDeviceConnect").last { it[0].asString == "V5Brain" }
        // a V5 brain does not advertise a mode, so it is Unknown (0)
        assertEquals("""["V5Brain",${brain.deviceId()},"1.1.5.B0",false,0]""", info.toString())
    }

    @Test
    fun programsRunAndStopAsFileLoadRequests() {
        Fixtures.startApp()
        val brain = v5()
        connectAndUnlock(brain)
        // A failed lock read counts as locked and leaves the request queue moving.
        brain.failLockRead()
        // runProgram still returns true after this failed read, which shows the request queue kept
        // moving.
        MainActivity.v5Manager.brainManager.ReadLockDevice()
        Page.waitFor("locked") { MainActivity.v5Manager.isDeviceLocked() }
        assertTrue(MainActivity.v5Manager.runProgram(2u))
        Page.waitFor("run request") { brain.loads.isNotEmpty() }
        // Running program 2 sends a file load request with action 0 for ___s_02.bin, with the slot
        // written as two digits.
        assertEquals(0.toUByte() to "___s_02.bin", brain.loads[0])
        // one request at a time: the brain's answer to the run request comes back first
        val answered = System.currentTimeMillis() + 300
        // Page.waitFor with a clock condition serves here as a 300 ms pause.
        Page.waitFor("the answer") { System.currentTimeMillis() > answered }
        assertTrue(MainActivity.v5Manager.stopProgram())
        Page.waitFor("stop request") { brain.loads.size == 2 }
        // Stopping sends action 0x80 with the name null, so two loads are recorded in order.
        assertEquals(0x80.toUByte() to "null", brain.loads[1])
    }

    @Test
    fun aDownloadedFileIsStoredOnTheBrainAndItsMetadataReadBack() {
        Fixtures.startApp()
        val brain = v5()
        connectAndUnlock(brain)
        // Byte i is i * 7 + 1, giving 1, 8, 15 and so on, so a shifted or dropped byte in the
        // stored copy fails the comparison.
        val data = ByteArray(1000) { (it * 7 + 1).toByte() }
        val done = AtomicReference<Boolean>()
        // The file goes to the manager Base64 encoded, with its name and extension passed
        // separately; the brain stores it as prog.bin.
        MainActivity.v5Manager.downloadFile(Base64.encodeToString(data, Base64.DEFAULT), "prog", "bin") { done.set(it) }
        Page.waitFor("download", 30_000) { done.get() != null }
        assertTrue(done.get())
        assertArrayEquals(data, brain.files["prog.bin"]!!.data.asByteArray())
        val progress = Page.calls("IQBLEInterface.onVEXBLEDownloadProgressUpdate").map { it[0].asDouble }
        // There must be more than three progress updates for 1000 bytes and the last must be
        // exactly 1.0, so progress is a fraction of the whole.
        assertTrue(progress.size > 3)
        assertEquals(1.0, progress.last(), 0.0)

        val entry = AtomicReference<vexFileEntry?>()
        val asked = AtomicReference(false)
        // The name, the 1000-byte size and the CRC that Brain keeps for the file all come back in
        // the entry.
        MainActivity.v5Manager.getFileMetadata("prog.bin", 1u) { entry.set(it); asked.set(true) }
        Page.waitFor("metadata") { asked.get() }
        assertEquals("prog.bin", entry.get()!!.name)
        assertEquals(1000u, entry.get()!!.size)
        assertEquals(brain.files["prog.bin"]!!.crc, entry.get()!!.fileCRC)
        // The type field may come back padded with NUL characters, so it is trimmed before the
        // comparison.
        assertEquals("bin", entry.get()!!.fileType!!.trimEnd('\u0000'))

        val missing = AtomicReference(false)
        // For a name the brain does not hold, the callback gets null rather than an entry.
        MainActivity.v5Manager.getFileMetadata("none.bin", 1u) { missing.set(it == null) }
        Page.waitFor("missing file") { missing.get() }
    }

    @Test
    fun aDownloadCutOffByALostLinkFails() {
        Fixtures.startApp()
        val brain = v5()
        connectAndUnlock(brain)
        val done = AtomicReference<Boolean>()
        MainActivity.v5Manager.downloadFile(Base64.encodeToString(ByteArray(40000), Base64.DEFAULT), "big", "bin") { done.set(it) }
        // The link is dropped only after the first progress update, so the transfer is under way
        // when it breaks.
        Page.waitFor("download under way") { Page.calls("IQBLEInterface.onVEXBLEDownloadProgressUpdate").isNotEmpty() }
        brain.dropConnection()
        Page.waitFor("download ended", 30_000) { done.get() != null }
        // A cut-off download completes with false and leaves nothing stored on the brain.
        assertFalse(done.get())
        assertTrue(brain.files.isEmpty())
    }

    @Test
    fun disconnectingTellsThePage() {
        Fixtures.startApp()
        val brain = v5()
        connectAndUnlock(brain)
        MainActivity.v5Manager.disconnectFromDevice()
        Page.waitFor("disconnect") { Page.calls("IQBLEInterface.onVEXBLEDeviceDisconnect").isNotEmpty() }
        assertFalse(brain.connected)

        // A brain that is no longer listed is not connected to, and the link stays off.
        val gone = vexDevice("Gone", vexProductTypes.V5_Brain, 1u, 1u, 5u, 0u, 0u, 0u, 0u, 0u, ubyteArrayOf(9u, 9u, 9u, 9u), vexDeviceMode.Unknown)
        MainActivity.v5Manager.brainManager.ConnectDevice(gone)
        assertEquals(vexConnectionState.Off, MainActivity.v5Manager.brainManager.ConnectionState())
    }
}
