/*
 * Exercises the app's robot Bluetooth support end to end under Robolectric: each test starts the
 * app, takes its JavaScript bridge, makes one or two GoRobot peripherals advertise, and calls
 * bridge methods with a promise id. Results come back through Page, which settles each promise as
 * [id, data, error] and lists the page handlers the app called, with their JSON arguments.
 * Scanning, connection and notifications arrive asynchronously, so every check on them goes
 * through Page.waitFor instead of reading straight after the call. Each test ends by calling
 * stopAdvertising on its robots.
 */
package com.rm.vcj

import android.Manifest
import android.bluetooth.BluetoothAdapter
import com.ixtenex.vex123_ble.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.GoRobot

/**
 * PageShadow takes the place of WebView here, so every script the app evaluates is kept for Page
 * to parse.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class GoRobotTest {
    /**
     * The four id bytes given to robot() read as one big-endian Int: 1, 2, 3, 4 give 0x01020304,
     * which is 16909060, and this is the id the page handlers report for that robot.
     */
    private val idOne = 0x01020304
    private fun robot() = GoRobot("00:11:22:33:44:01", "GoBot01", ubyteArrayOf(1u, 2u, 3u, 4u))

    @Test
    fun scanListsTheRobotsAndReportsOneThatStopsAdvertisingAsLost() {
        val jsi = Fixtures.bridge(Fixtures.startApp())
        val first = robot()
        val second = GoRobot("00:11:22:33:44:02", "GoBot02", ubyteArrayOf(9u, 8u, 7u, 6u)).apply { rssi = -71 }
        // The scan promise resolves true at once; discoveries arrive later as separate handler
        // calls.
        jsi.BLEStartScanning("s")
        assertEquals("""["s",true,null]""", Page.settled("s").toString())
        // The wait counts distinct ids in argument 1, so repeated reports of one robot don't
        // satisfy it.
        Page.waitFor("both robots") { Page.calls("GOBLEInterface.onGO123BLEDeviceDiscovered").map { it[1].asInt }.toSet().size == 2 }
        val listed = Page.calls("GOBLEInterface.onGO123BLEDeviceDiscovered").first { it[1].asInt == idOne }
        // Argument 5 is the signal strength: the robot left at its default reports -50, while the
        // one whose rssi was set to -71 reports -71 in the next check.
        assertEquals(listOf("GoBot01", "$idOne", "49", "16", "1.2.3.B0", "-50", "87"), (0..6).map { listed[it].asString })
        assertEquals(-71, Page.calls("GOBLEInterface.onGO123BLEDeviceDiscovered").first { it[1].asInt != idOne }[5].asInt)

        second.stopAdvertising()
        // This wait allows 30 s for the loss to be reported, instead of Page's default 10 s.
        Page.waitFor("the silent robot lost", 30_000) {
            Page.calls("GOBLEInterface.onGO123BLEDeviceLost").any { it[0].asInt == second.deviceId().toInt() }
        }
        // The first robot keeps advertising, so it must not have been reported lost in the
        // meantime.
        assertTrue(Page.calls("GOBLEInterface.onGO123BLEDeviceLost").none { it[0].asInt == idOne })

        jsi.BLEStopScanning("t")
        Page.settled("t")
        // Stopping the scan reports the still-advertising robot as lost too, so the page's list
        // empties even for robots that are present.
        Page.waitFor("the listed robot dropped") { Page.calls("GOBLEInterface.onGO123BLEDeviceLost").any { it[0].asInt == idOne } }
        first.stopAdvertising()
    }

    @Test
    fun scanningRejectsWithTheReasonWhenBluetoothIsOffOrLocationIsDeniedAndRestartsOnceGranted() {
        // The app starts with Bluetooth off, so the scan rejects: data is null and the reason sits
        // in the error slot.
        val activity = Fixtures.startApp(bluetoothOn = false)
        val jsi = Fixtures.bridge(activity)
        jsi.BLEStartScanning("off")
        assertEquals("""["off",null,"BLE Not Enabled"]""", Page.settled("off").toString())

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Once Bluetooth is on, a denied fine location gives the second reason and makes the
        // activity ask for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        jsi.BLEStartScanning("denied")
        assertEquals("""["denied",null,"Location Permissions Not Granted"]""", Page.settled("denied").toString())

        // The rejected scan left a permission request with code 69 behind; answering it is what
        // restarts the scan.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(69, request.requestCode)
        val robot = robot()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // IntArray defaults to zeros and PERMISSION_GRANTED is 0, so every requested permission
        // reads as granted; no further BLEStartScanning call is made, yet the robot is discovered.
        activity.onRequestPermissionsResult(69, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        Page.waitFor("the scan restarted after the grant") { Page.calls("GOBLEInterface.onGO123BLEDeviceDiscovered").any { it[1].asInt == idOne } }
        robot.stopAdvertising()
    }

    @Test
    fun connectsAndDisconnects() {
        val jsi = Fixtures.bridge(Fixtures.startApp())
        val robot = robot()
        jsi.BLEStartScanning("s")
        Page.waitFor("listed") { Page.calls("GOBLEInterface.onGO123BLEDeviceDiscovered").isNotEmpty() }
        // Connecting to an id no scan listed resolves with false rather than rejecting.
        jsi.BLEConnectToDevice("unknown", 999)
        assertEquals("""["unknown",false,null]""", Page.settled("unknown").toString())

        jsi.BLEConnectToDevice("c", idOne)
        assertEquals("""["c",true,null]""", Page.settled("c").toString())
        Page.waitFor("connected") { Page.calls("GOBLEInterface.onGO123BLEDeviceConnected").isNotEmpty() }
        // The connected handler gets the name, the id, the same version string seen at discovery,
        // and false.
        assertEquals("""["GoBot01",$idOne,"1.2.3.B0",false]""", Page.calls("GOBLEInterface.onGO123BLEDeviceConnected")[0].toString())
        // The test also waits until the robot has subscriptions on both characteristics named in
        // Device.
        Page.waitFor("notifications registered") { robot.isSubscribed(Device.VEXProgramCommandChar) && robot.isSubscribed(Device.VEXProgramSensorStatusChar) }

        jsi.BLEDisconnectFromDevice("d")
        Page.settled("d")
        Page.waitFor("disconnected") { Page.calls("GOBLEInterface.onGO123BLEDeviceDisconnected").isNotEmpty() }
        robot.stopAdvertising()
    }

    @Test
    fun commandsReachTheRobotAsWordsAndResolveWithItsAck() {
        val jsi = Fixtures.bridge(Fixtures.startApp())
        val robot = robot()
        Fixtures.connect(jsi, robot)

        // Each text command reaches the robot as one 32-bit word; the last word it received is
        // compared with the expected encoding.
        jsi.sendGoCommand("g1", "DRIVE_FOR 300 50")
        assertEquals("""["g1",true,null]""", Page.settled("g1").toString())
        assertEquals(0x32012C02u, robot.commands.last())

        jsi.send123Command("g2", "WAIT 1000")
        assertEquals("""["g2",true,null]""", Page.settled("g2").toString())
        assertEquals(0x0003E861u, robot.commands.last())

        // With nack set the robot refuses the command, and the promise resolves false instead of
        // rejecting; the error stays null.
        robot.nack = true
        jsi.sendGoCommand("g3", "WAIT 1000")
        assertEquals("""["g3",false,null]""", Page.settled("g3").toString())
        robot.nack = false

        // An unknown command name also resolves false, with nothing in the error slot.
        jsi.sendGoCommand("bad", "FLY 3")
        assertEquals("""["bad",false,null]""", Page.settled("bad").toString())

        // The batch's words are awaited after it resolves, in order; WAIT 1000 encodes to the same
        // word here as through send123Command above.
        jsi.BLESendRemoteCommands("m", arrayOf("SET_RGB 255 0 0", "WAIT 1000"))
        assertEquals("""["m",true,null]""", Page.settled("m").toString())
        Page.waitFor("both remote commands") { robot.commands.takeLast(2) == listOf(0x0000FF51u, 0x0003E861u) }

        jsi.BLEStopScriptEngine("e")
        Page.settled("e")
        // Stopping the script engine reaches the robot as a program state value of 1.
        Page.waitFor("stop reaches the robot") { robot.programState.contains(1.toUByte()) }

        jsi.BLEDisconnectFromDevice("d")
        Page.waitFor("disconnected") { Page.calls("GOBLEInterface.onGO123BLEDeviceDisconnected").isNotEmpty() }
        // After disconnecting, commands resolve false.
        jsi.sendGoCommand("g4", "WAIT 1000")
        assertEquals("""["g4",false,null]""", Page.settled("g4").toString())
        robot.stopAdvertising()
    }

    @Test
    fun sensorAndPortStatusReachThePageDecodedAndThrottled() {
        val jsi = Fixtures.bridge(Fixtures.startApp())
        val robot = robot()
        // The values cross type limits: a negative tilt byte, floor 40000 above Short.MAX_VALUE,
        // motor position 70000 above 65535, and a negative heading.
        robot.accel = shortArrayOf(-300, 200, 1000)
        robot.gyro = shortArrayOf(-2, 3, -129)
        robot.tilt = byteArrayOf(-128, 10, 100)
        robot.hue = 200u
        robot.floor = 40000u
        robot.motorPosition = 70000
        robot.heading = -90
        Fixtures.connect(jsi, robot)

        jsi.sendGoConfig("cfg", 0, 0x20, 0, 100, 1000)
        assertEquals("""["cfg",true,null]""", Page.settled("cfg").toString())
        jsi.sendConfigPreset("pre", 1)
        assertEquals("""["pre",true,null]""", Page.settled("pre").toString())
        // The message is built once, when waitFor is called, so a timeout shows the ports update
        // from before waiting, not the latest one.
        Page.waitFor("motor on port 1 and the preset reported: ${Page.calls("GOBLEInterface.onGO123BLEPortsUpdate").lastOrNull()}") {
            Page.calls("GOBLEInterface.onGO123BLEPortsUpdate").lastOrNull()?.get(0)?.asJsonObject?.let {
                it["configPreset"].asString == "GO_CODE_BASE" && it["ports"].asJsonArray[0].asJsonObject["position"].asInt == 70000
            } == true
        }
        val ports = Page.calls("GOBLEInterface.onGO123BLEPortsUpdate").last()[0].asJsonObject
        assertEquals(72.0, ports["battery"].asDouble, 0.01)
        // Heading appears on the fifth port entry, not on the first where the motor position is.
        assertEquals(-90, ports["ports"].asJsonArray[4].asJsonObject["heading"].asInt)

        val sensor = Page.calls("GOBLEInterface.onGO123BLESensorUpdate").last()[0].asJsonObject
        assertEquals(listOf(-300, 200, 1000, -2, 3, -129), listOf("accX", "accY", "accZ", "gyroX", "gyroY", "gyroZ").map { sensor[it].asInt })
        // Tilt bytes come out scaled: -128, 10 and 100 become -180, 14 and 141, about 1.41 times
        // each; hue 200 becomes 282 the same way.
        assertEquals(listOf(-180, 14, 141), listOf("pitch", "roll", "yaw").map { sensor[it].asInt })
        assertEquals(282, sensor["hue"].asInt)
        // 40000 would be negative as a signed 16-bit value, so this shows floor is read unsigned.
        assertEquals(40000, sensor["floor"].asInt)

        // The robot sends 20 updates a second; the page gets at most one per 100 ms.
        val before = Page.calls("GOBLEInterface.onGO123BLESensorUpdate").size
        val start = System.currentTimeMillis()
        Page.waitFor("a second of updates") { System.currentTimeMillis() - start >= 1000 }
        // At one update per 100 ms about 10 land in the second; 5..11 leaves slack for a slow run
        // and for an update at each edge of the window.
        assertTrue(Page.calls("GOBLEInterface.onGO123BLESensorUpdate").size - before in 5..11)
        robot.stopAdvertising()
    }
}
