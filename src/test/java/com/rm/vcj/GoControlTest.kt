/*
 * Connects the app to a stubs.GoRobot through the JavaScript bridge. It checks that controller,
 * configuration, naming, version and settings calls change the robot and settle their promises
 * with true or false. Most tests start from connected, which starts the app and runs
 * Fixtures.connect. The disconnected test shows every call resolving false without a robot. The
 * last two tests bypass the bridge: one calls go123Manager.bleManager directly for sensor commands
 * and broadcasts, and the other drives its own VEXBLEController.
 */
package com.rm.vcj

import android.bluetooth.BluetoothAdapter
import com.ixtenex.vex123_ble.Device
import com.ixtenex.vex123_ble.Peripheral
import com.ixtenex.vex123_ble.SetSensorLED
import com.ixtenex.vex123_ble.StartCalibrateGyro
import com.ixtenex.vex123_ble.VEXBLEController
import com.ixtenex.vex123_ble.vexButtonValues
import com.ixtenex.vex123_ble.vexConnectionState
import com.ixtenex.vex123_ble.vexProductTypes
import com.rm.vcj.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.GoRobot

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class GoControlTest {
    /**
     * Every test's robot shares this address, name and key; product chooses between GO, PUCK and
     * CODER robots.
     */
    private fun robot(product: UByte = GoRobot.GO) = GoRobot("00:11:22:33:44:01", "GoBot01", ubyteArrayOf(1u, 2u, 3u, 4u), product)

    private fun connected(product: UByte = GoRobot.GO): Pair<JavaScriptInterface, GoRobot> {
        val jsi = Fixtures.bridge(Fixtures.startApp())
        val robot = robot(product)
        Fixtures.connect(jsi, robot)
        return jsi to robot
    }

    @Test
    fun controllerButtonsSticksAndValuesReachTheRobot() {
        val (jsi, robot) = connected()
        jsi.sendGoControllerButton("b", "DRIVE_FOR 300 50", 5, true)
        assertEquals("""["b",true,null]""", Page.settled("b").toString())
        // The button's command text arrives packed into one 32-bit value, stored under button 5
        // together with its flag.
        assertEquals(true to 0x32012C02u, robot.buttons[5.toUByte()])

        jsi.sendGoControllerJoystick("j", 2, 60, 30)
        assertEquals("""["j",true,null]""", Page.settled("j").toString())
        // The stick index and both axes reach the robot unchanged.
        assertEquals(listOf(2, 60, 30), robot.stick.map { it.toInt() })

        jsi.sendGoControllerSaveConfig("s")
        assertEquals("""["s",true,null]""", Page.settled("s").toString())
        assertEquals(1, robot.savedControls)

        jsi.sendGoControllerValues("v", 10, 20, 30, 40, "[true,false,true]")
        assertEquals("""["v",true,null]""", Page.settled("v").toString())
        // The values are polled for because they land after the promise settles; the flags true,
        // false, true arrive as 5, binary 101, followed by 0.
        Page.waitFor("values") { robot.controls.map { it.toInt() } == listOf(10, 20, 30, 40, 5, 0) }

        // A button command whose text is not a command is refused before anything is sent.
        jsi.sendGoControllerButton("bad", "FLY 3", 5, true)
        assertEquals("""["bad",false,null]""", Page.settled("bad").toString())
    }

    @Test
    fun robotConfigurationPresetsPortEventsAndSensorMode() {
        val (jsi, robot) = connected()
        jsi.sendGoConfig("c", 2, 0x80, 0, 100, 1000)
        assertEquals("""["c",true,null]""", Page.settled("c").toString())
        // The robot stores port 2's type, 0x80 here; the remaining arguments are not checked.
        assertEquals(0x80.toUByte(), robot.portTypes[2])

        jsi.sendConfigPreset("p", 17)
        assertEquals("""["p",true,null]""", Page.settled("p").toString())
        assertEquals(17.toUByte(), robot.preset)

        jsi.BLEClearPortEvents("e", 3)
        assertEquals("""["e",true,null]""", Page.settled("e").toString())
        assertEquals(listOf(3.toUByte()), robot.clearedPorts)
        // Port 7 is refused with false, while port 3 was cleared.
        jsi.BLEClearPortEvents("bad", 7)
        assertEquals("""["bad",false,null]""", Page.settled("bad").toString())

        jsi.sendGoSensorMode("m", 2)
        assertEquals("""["m",true,null]""", Page.settled("m").toString())
        // Sensor mode 2 reaches the robot as the sensor command bytes 0x10 and 2.
        Page.waitFor("sensor mode") { robot.sensorCommands.any { it.toList() == listOf<UByte>(0x10u, 2u) } }
    }

    @Test
    fun renameLocateAndNameWithOneOperationAtATime() {
        val (jsi, robot) = connected()
        jsi.BLEGetDeviceName("n0")
        assertEquals("""["n0","GoBot01",null]""", Page.settled("n0").toString())

        jsi.BLERenameDevice("r", "Rover2000")
        assertEquals("""["r",true,null]""", Page.settled("r").toString())
        // Names are cut to seven characters, so Rover2000 becomes Rover20, which is what
        // BLEGetDeviceName then returns.
        assertEquals("Rover20", robot.name)
        jsi.BLEGetDeviceName("n1")
        assertEquals("""["n1","Rover20",null]""", Page.settled("n1").toString())

        jsi.BLELocateDevice("l", 5)
        // While the locate is running, a rename is refused with false at once; the locate itself
        // still resolves true afterwards.
        jsi.BLERenameDevice("busy", "Other")
        assertEquals("""["busy",false,null]""", Page.settled("busy").toString())
        assertEquals("""["l",true,null]""", Page.settled("l").toString())
        jsi.BLELocateDevice("l10", 10)
        assertEquals("""["l10",true,null]""", Page.settled("l10").toString())
        // Both locates reach the robot with their durations, in order.
        assertEquals(listOf<UByte>(5u, 10u), robot.locates)
    }

    @Test
    fun versionsComeFromTheRobotsDeviceInformation() {
        val (jsi, _) = connected()
        jsi.BLEGetBrainFirmware("f")
        // Both version strings come from the robot's device information, which Fixtures.connect
        // waits for.
        assertEquals("""["f","1.2.3.B0",null]""", Page.settled("f").toString())
        jsi.BLEGetBrainBootloader("b")
        assertEquals("""["b","1.0.2.B5",null]""", Page.settled("b").toString())
    }

    @Test
    fun settingsOf123RobotsAreWrittenAndReadBack() {
        val (jsi, robot) = connected(GoRobot.PUCK)
        jsi.BLEUpdate123UserSettings("u", 7, 120000)
        assertEquals("""["u",true,null]""", Page.settled("u").toString())
        // Volume and idle timeout are written together and read back as one JSON object.
        assertEquals(7.toUByte() to 120000u, robot.volume to robot.idleTimeout)

        robot.volume = 3u
        jsi.BLEGet123UserSettings("g")
        assertEquals("""["g",{"timeout":120000,"volume":3},null]""", Page.settled("g").toString())

        // A read-back that never comes fails that change only.
        robot.unanswered += 0x1D
        jsi.BLEUpdate123UserSettings("lost", 5, 60000)
        assertEquals("""["lost",false,null]""", Page.settled("lost").toString())
        robot.unanswered.clear()
        // Once the list is empty, the same change succeeds, so the failed one did not block later
        // updates.
        jsi.BLEUpdate123UserSettings("again", 5, 60000)
        assertEquals("""["again",true,null]""", Page.settled("again").toString())
    }

    @Test
    fun coderTimeoutIsWrittenAndReadBack() {
        val (jsi, robot) = connected(GoRobot.CODER)
        jsi.BLEUpdateCoderTimeout("u", 45000)
        assertEquals("""["u",true,null]""", Page.settled("u").toString())
        assertEquals(45000u, robot.coderTimeout)

        robot.coderTimeout = 60000u
        jsi.BLEGetCoderUserSettings("g")
        assertEquals("""["g",{"timeout":60000},null]""", Page.settled("g").toString())

        // With both 0x65 and 0x66 left unanswered, the update resolves false; after clearing them,
        // the same update succeeds.
        robot.unanswered += listOf(0x65, 0x66)
        jsi.BLEUpdateCoderTimeout("lost", 30000)
        assertEquals("""["lost",false,null]""", Page.settled("lost").toString())
        robot.unanswered.clear()
        jsi.BLEUpdateCoderTimeout("again", 30000)
        assertEquals("""["again",true,null]""", Page.settled("again").toString())
    }

    @Test
    fun controllerCommandsWhileDisconnectedResolveFalse() {
        val jsi = Fixtures.bridge(Fixtures.startApp())
        jsi.sendGoControllerButton("b", "DRIVE_FOR 300 50", 5, true)
        jsi.sendGoControllerValues("v", 10, 20, 30, 40, "[true]")
        jsi.BLERenameDevice("r", "Rover")
        jsi.BLEUpdate123UserSettings("u", 7, 120000)
        // Each of these calls resolves false when no robot is connected, rather than failing or
        // hanging.
        listOf("b", "v", "r", "u").forEach { assertEquals("""["$it",false,null]""", Page.settled(it).toString()) }
    }

    @Test
    fun sensorExtrasAndBroadcastsReachTheRobotAndTheAdvertiser() {
        val (_, robot) = connected()
        val manager = MainActivity.go123Manager.bleManager
        // These calls go straight to the BLE manager rather than through the bridge, so the
        // commands are polled for.
        manager.StartCalibrateGyro()
        manager.SetSensorLED(150u)
        Page.waitFor("gyro calibration and LED") { robot.sensorCommands.size >= 2 }
        assertEquals(listOf(0x22), robot.sensorCommands[0].map { it.toInt() })
        // The LED command carries 100 for the 150 requested, followed by 19 zero bytes.
        assertEquals(listOf(0x12, 100) + List(19) { 0 }, robot.sensorCommands[1].map { it.toInt() })

        // Broadcasts go through the adapter's BluetoothLeAdvertiser, so the shadow adapter is
        // first told that it supports multiple advertisement.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(true)
        val advertiser = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser)
        assertTrue(manager.BroadcastKeepAwake(vexProductTypes.VEX_GO))
        assertEquals(Peripheral.AWAKE_GO_UUID, advertiser.lastAdvertisingData.serviceUuids.single().uuid)
        assertTrue(manager.BroadcastLocate(robot.deviceId(), 10))
        // Each broadcast replaces the advertised service UUID, and the locate UUID is compared as
        // exact text.
        assertEquals("b01dface-0677-0000-000a-555501020304", advertiser.lastAdvertisingData.serviceUuids.single().uuid.toString())
    }

    @Test
    fun aControllerSendsItsSticksAndButtonsEvery50Ms() {
        val activity = Fixtures.startApp()
        val robot = robot()
        val recorder = Recorder()
        // A separate VEXBLEController, which reports the robot it finds and its connection state
        // to the Recorder.
        val controller = VEXBLEController(activity, recorder)
        assertTrue(controller.Start(""))
        Page.waitFor("robot found") { recorder.found != null }
        controller.Connect(recorder.found!!)
        Page.waitFor("connected") { recorder.state == vexConnectionState.Connected }

        // Stick values pass through unchanged, including the ends 0 and 255.
        controller.SetStickValues(0u, 255u, 127u, 64u)
        controller.SetButonValue(vexButtonValues.E_UP, true)
        controller.SetButonValue(vexButtonValues.R_STICK, true)
        // Enabling controls starts the periodic sends; the wait allows five seconds for the stick
        // values and the button bytes 0x08 and 0x02 to appear.
        controller.EnableControls(true)
        Page.waitFor("controller values", 5_000) { robot.controls.map { it.toInt() } == listOf(0, 255, 127, 64, 0x08, 0x02) }
        // A WAIT 1000 command bound to L_UP ends up stored under button 5 with the flag false.
        assertTrue(controller.AddButtonCommand("WAIT 1000", vexButtonValues.L_UP, false))
        Page.waitFor("button command") { robot.buttons[5.toUByte()] == (false to 0x0003E861u) }
        // Disabling controls at the end stops the periodic sends.
        controller.EnableControls(false)
    }
}
