/*
 * Points the app at a local FirmwareServer that holds GO catalog files and images. It then checks,
 * over the JavaScript bridge, which versions each channel reports, and that firmware and
 * bootloader updates reach a stubs.GoRobot. Each test's server lives in a temporary folder. The
 * vex.firmware.server property is set before every test and cleared after it.
 */
package com.rm.vcj

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.FirmwareServer
import stubs.GoRobot

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class FirmwareTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: FirmwareServer

    @Before
    fun serve() {
        server = FirmwareServer(folder.root)
        // Catalog names carry the version in underscores, so GO_App_Release_1_2_4_0 is reported as
        // 1.2.4.B0; release sits under public, while beta and dev sit under public_beta.
        server.put("fw/public/Go/catalog.txt", "GO_App_Release_1_2_4_0")
        server.put("fw/public_beta/Go/catalog.txt", "GO_App_Beta_1_2_5_3")
        server.put("fw/public_beta/Go/catalog_dev.txt", "GO_App_Dev_1_3_0_9")
        server.put("fw/public_beta/Go/Bootloader/catalog.txt", "GO_Boot_Loader_1_0_3_0")
        // Set before the activity starts in each test; the After method clears it, so no later
        // test reaches a closed server.
        System.setProperty("vex.firmware.server", server.url)
    }

    @After
    fun stop() {
        System.clearProperty("vex.firmware.server")
        server.close()
    }

    private fun robot(updatable: Boolean = true) = GoRobot("00:11:22:33:44:01", "GoBot01", ubyteArrayOf(1u, 2u, 3u, 4u), bootloaderUpdatable = updatable)

    /**
     * Waits up to 20 seconds for the promise with this id and returns it as [id, result, error]
     * JSON.
     */
    private fun result(id: String) = Page.settled(id, 20_000).toString()

    @Test
    fun versionsComeFromTheCatalogOfTheChosenChannel() {
        val jsi = Fixtures.bridge(Fixtures.startApp())
        jsi.BLEGetCurrentFirmwareFor("dev", 49)
        // Before any channel is chosen, product 49 reports the dev catalog's version, 1.3.0.B9.
        assertEquals("""["dev","1.3.0.B9",null]""", result("dev"))
        jsi.BLESetFirmwareChannel("c1", 1)
        assertEquals("""["c1",true,null]""", result("c1"))
        jsi.BLEGetCurrentFirmwareFor("rel", 49)
        assertEquals("""["rel","1.2.4.B0",null]""", result("rel"))
        // Channels 1 and 2 are accepted, while 9 resolves false.
        jsi.BLESetFirmwareChannel("c9", 9)
        assertEquals("""["c9",false,null]""", result("c9"))
        jsi.BLESetFirmwareChannel("c2", 2)
        jsi.BLEGetCurrentFirmwareFor("beta", 49)
        assertEquals("""["beta","1.2.5.B3",null]""", result("beta"))
        jsi.BLEGetCurrentBootloaderFor("bl", 49)
        assertEquals("""["bl","1.0.3.B0",null]""", result("bl"))
        jsi.BLEGetCurrentBootloaderFor("bl123", 65)
        // Product 65 gets 0.0.0b0, written with a lowercase b, instead of the served bootloader
        // version.
        assertEquals("""["bl123","0.0.0b0",null]""", result("bl123"))

        // Without a product the connected robot's is asked for.
        Fixtures.connect(jsi, robot())
        // Without a product argument, the connected robot's product is used, still on the beta
        // channel chosen above.
        jsi.BLEGetCurrentFirmware("cur")
        assertEquals("""["cur","1.2.5.B3",null]""", result("cur"))
        jsi.BLEGetCurrentBootloader("curbl")
        assertEquals("""["curbl","1.0.3.B0",null]""", result("curbl"))
    }

    @Test
    fun firmwareUpdateRebootsTheRobotIntoUpdateModeAndSendsItTheServedImage() {
        val data = Images.bytes(1000)
        server.put("fw/public_beta/Go/GO_App_Dev_1_3_0_9.vexos", Images.hex(data))
        val jsi = Fixtures.bridge(Fixtures.startApp())
        // With no robot connected, the start resolves 10 at once instead of 0.
        jsi.BLEStartFirmwareUpdate("none")
        assertEquals("""["none",10,null]""", result("none"))

        val robot = robot()
        Fixtures.connect(jsi, robot)
        jsi.BLEStartFirmwareUpdate("u")
        assertEquals("""["u",0,null]""", result("u"))
        // By the time the start resolves 0, the robot is already in update mode. The image is sent
        // afterwards, and the progress reports rise to 100 without going back.
        assertTrue(robot.updateMode)
        Page.waitFor("update complete", 20_000) { Page.calls("GOBLEInterface.onGO123BLEDeviceFWUpdateComplete").isNotEmpty() }
        assertEquals("[0]", Page.calls("GOBLEInterface.onGO123BLEDeviceFWUpdateComplete").single().toString())
        val progress = Page.calls("GOBLEInterface.onGO123BLEDeviceFWUpdateProgress").map { it[0].asInt }
        assertEquals(100, progress.last())
        assertEquals(progress.sorted(), progress)
        // The robot must end up with exactly the bytes that were served as hex.
        assertArrayEquals(data, robot.image!!.asByteArray())
    }

    @Test
    fun bootloaderUpdateSendsTheBootloaderImageInAppModeOrIsUnsupported() {
        val data = Images.bytes(600, type = 0, seed = 3)
        server.put("fw/public_beta/Go/Bootloader/GO_Boot_Loader_1_0_3_0.vexos", Images.hex(data, base = 0x10000))
        val jsi = Fixtures.bridge(Fixtures.startApp())
        val robot = robot()
        Fixtures.connect(jsi, robot)
        jsi.BLEStartBootloaderUpdate("b")
        assertEquals("""["b",0,null]""", result("b"))
        Page.waitFor("bootloader update complete", 20_000) { Page.calls("GOBLEInterface.onGO123BLEDeviceBLUpdateComplete").isNotEmpty() }
        assertEquals("[0]", Page.calls("GOBLEInterface.onGO123BLEDeviceBLUpdateComplete").single().toString())
        assertEquals(100, Page.calls("GOBLEInterface.onGO123BLEDeviceBLUpdateProgress").last()[0].asInt)
        assertArrayEquals(data, robot.image!!.asByteArray())
        // A bootloader update stays in app mode, so updateMode remains false.
        assertTrue(!robot.updateMode)

        jsi.BLEDisconnectFromDevice("d")
        Page.settled("d")
        // The first robot stops advertising after the disconnect, so the next scan and connection
        // go to OldBot1 alone.
        robot.stopAdvertising()
        val old = GoRobot("00:11:22:33:44:02", "OldBot1", ubyteArrayOf(5u, 6u, 7u, 8u), bootloaderUpdatable = false)
        Fixtures.connect(jsi, old)
        jsi.BLEStartBootloaderUpdate("old")
        // A robot built with bootloaderUpdatable false gets 12 instead of 0, and a rename
        // afterwards still succeeds.
        assertEquals("""["old",12,null]""", result("old"))
        jsi.BLERenameDevice("after", "OldBot2")
        assertEquals("""["after",true,null]""", result("after"))
    }
}
