/*
 * Tests the vex123_ble side: script lines to 32-bit command words and back to text, Intel HEX
 * firmware images cut into blocks, version order, and how VEXBLEDeviceManager decodes
 * notifications. The notification tests use no radio. Fed hands raw bytes to
 * onCharacteristicChanged as the GATT callback would, then waits on the Recorder for the decoded
 * results, by type and count.
 */
package com.rm.vcj

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import com.ixtenex.vex123_ble.BotSensors
import com.ixtenex.vex123_ble.Device
import com.ixtenex.vex123_ble.FirmwareImage
import com.ixtenex.vex123_ble.RequestSensorReg
import com.ixtenex.vex123_ble.VEXFirmwareVersion
import com.ixtenex.vex123_ble.WriteSensorReg
import com.ixtenex.vex123_ble.VEXBLEDeviceManager
import com.ixtenex.vex123_ble.VEXProgrammerUtils
import com.ixtenex.vex123_ble.vexAckValue
import com.ixtenex.vex123_ble.vexBotCommandStatus
import com.ixtenex.vex123_ble.vexDevice
import com.ixtenex.vex123_ble.vexGoCustomBotStatus
import com.ixtenex.vex123_ble.vexPortCommandDriveStatus
import com.ixtenex.vex123_ble.vexPortCommandMotorStatus
import com.ixtenex.vex123_ble.vexProgramBumperPortStatus
import com.ixtenex.vex123_ble.vexProgramMotorPortStatus
import com.ixtenex.vex123_ble.vexRobotConfigPreset
import com.ixtenex.vex123_ble.vexSensorStatus
import com.ixtenex.vex123_ble.vexUserSettingsUpdateStatus
import com.rm.vcj.ui.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBluetoothGatt
import stubs.Brain
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class Vex123RulesTest {
    @Test
    fun scriptLinesBecomeCommandWordsAndWordsReadBack() {
        // The low byte of a word is the command, and its arguments follow little-endian. DRIVE_FOR
        // 300 250 gives 02, then 2C 01 for 300, then 0x64, so the 250 comes back as 100.
        // ARM_TILT_FOR -45 puts D3 FF in the top two bytes. Lowercase lines are accepted, while
        // unknown, empty, space-led and argument-less lines give 0.
        val words = mapOf(
            "DRIVE_FOR 300 250" to 0x64012C02u, "drive_for 300 50" to 0x32012C02u, "WAIT 1000" to 0x0003E861u,
            "SET_RGB 255 0 0" to 0x0000FF51u, "ARM_ROTATE_TO 90" to 0x005A0073u, "ARM_TILT_FOR -45" to 0xFFD30372u,
            "GOTO 5" to 0x0590u, "NONE" to 0xFFu, "FLY 3" to 0u, "" to 0u, " WAIT 1000" to 0u, "DRIVE_FOR" to 0u,
            "SET_ARM_ROTATE_VEL" to 0u, "SET_ARM_TILT_VEL" to 0u, "PLAY_TONE 5 100" to 0x01640541u,
        )
        words.forEach { (line, word) -> assertEquals(line, word, VEXProgrammerUtils.scriptLineToCommand(line)) }
        // The distance is signed: 38 FF in bytes 1..2 reads as -200, and the top byte is the
        // speed.
        assertEquals("Drive For -200 mm, 50 mmps", VEXProgrammerUtils.byteCommandToString(0x32FF3802u))
        // A turn scripted at speed 25 is expected to read back at 50.
        assertEquals("Turn For 90 degs, 50 mmps", VEXProgrammerUtils.byteCommandToString(VEXProgrammerUtils.scriptLineToCommand("TURN_FOR 90 25")))
        assertEquals("Delay: 1000 (ms)", VEXProgrammerUtils.byteCommandToString(0x0003E861u))
        assertEquals("No Command", VEXProgrammerUtils.byteCommandToString(0xFFu))
        // 0xFF on its own is No Command, while 0x1FF, which has the same low byte, is Unknown.
        assertEquals("Unknown", VEXProgrammerUtils.byteCommandToString(0x1FFu))
    }

    @Test
    fun firmwareImagesParseFillGapsAndCutIntoBlocks() {
        val data = Images.bytes(64)
        val image = FirmwareImage(Images.hex(data, base = 0x10000))
        assertTrue(image.AllGood)
        assertArrayEquals(data, image.data.asByteArray())
        // len and addr are the byte count and the base divided by 4: 64 / 4 = 16 and 0x10000 / 4 =
        // 0x4000. The low 16 bits of crc0 cover bytes 4..63 and skip the first four.
        assertEquals(16, image.len)
        assertEquals(0x10000u, image.imgBaseAddr)
        assertEquals(0x4000u, image.addr)
        assertEquals(Brain.crc16(data.asUByteArray().copyOfRange(4, 64)), image.crc0 and 0xFFFF)

        // identify request: id bytes, then the header fields the robot checks
        val id = image.imgIdRequestData()
        // Image bytes 0..7 go to 0..7, 24..27 go to 14..17, and 32..35 go to 18..21.
        assertArrayEquals(data.copyOfRange(0, 8), id.asByteArray().copyOfRange(0, 8))
        assertArrayEquals(data.copyOfRange(24, 28), id.asByteArray().copyOfRange(14, 18))
        assertArrayEquals(data.copyOfRange(32, 36), id.asByteArray().copyOfRange(18, 22))
        val persist = FirmwareImage(Images.hex(Images.bytes(64, type = 0), base = 0x10000))
        // With the helper's type set to 0, bytes 18..21 are expected to be 0 0 1 0 rather than the
        // image's own bytes.
        assertEquals(listOf(0, 0, 1, 0), persist.imgIdRequestData().asByteArray().copyOfRange(18, 22).map { it.toInt() })

        // 20-byte blocks: a 4-byte block number, then 16 bytes; after the last, nothing
        assertArrayEquals(byteArrayOf(3, 0, 0, 0) + data.copyOfRange(48, 64), image.block(3, 20)!!.asByteArray())
        assertArrayEquals(byteArrayOf(4, 0, 0, 0), image.block(4, 20)!!.asByteArray())
        assertNull(image.block(5, 20))

        val gap = FirmwareImage(":0400000001020304F2\n:0400080005060708DA\n:00000001FF")
        // The records at 0 and 8 leave 4..7 unwritten. Those bytes are filled with 0xFF, which
        // reads as -1 when taken as signed bytes.
        assertEquals(listOf(1, 2, 3, 4, -1, -1, -1, -1, 5, 6, 7, 8), gap.data.asByteArray().map { it.toInt() })
        // Text ending in a type-03 record with no type-01 end record is expected to fail, and so
        // is empty text.
        assertFalse(FirmwareImage(":0400000001020304F2\n:00000003FD").AllGood)
        assertFalse(FirmwareImage("").AllGood)
    }

    @Test
    fun aReleaseRanksAboveTheBetasOfItsVersion() {
        val release = VEXFirmwareVersion(1u, 2u, 3u, 0u)
        val beta = VEXFirmwareVersion(1u, 2u, 3u, 4u)
        assertTrue(vexDevice.lessThan(beta, release) && vexDevice.greaterThan(release, beta))
        assertFalse(vexDevice.lessThan(release, beta) || vexDevice.greaterThan(beta, release))
        assertTrue(vexDevice.lessThan(beta, VEXFirmwareVersion(1u, 2u, 3u, 5u)))
    }

    /** A manager fed notifications directly, as the GATT callback delivers them. */
    private class Fed {
        val recorder = Recorder()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = VEXBLEDeviceManager(activity, recorder)
        val gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99"))

        fun feed(uuid: UUID, vararg bytes: Int) =
            manager.onCharacteristicChanged(gatt, BluetoothGattCharacteristic(uuid, 0, 0), ByteArray(bytes.size) { bytes[it].toByte() })

        /**
         * Waits until count events of type T are recorded and returns the count-th one, counting
         * from 1. Generic types are erased, so next<Triple<*, *, *>> counts every Triple, whatever
         * it holds.
         */
        inline fun <reified T> next(count: Int = 1): T {
            Page.waitFor(T::class.simpleName!!) { recorder.events.filterIsInstance<T>().size >= count }
            return recorder.events.filterIsInstance<T>()[count - 1]
        }
    }

    @Test
    fun sensorStatusBytesAreReadLittleEndianWithoutSignExtension() {
        val fed = Fed()
        // The colors are unsigned 16-bit little-endian: FF 01 = 511 and 80 00 = 128. Pitch, roll
        // and yaw are signed, so 9C FF = -100. 78 56 34 12 is absHeading, and the final 90 01 is
        // the floor value, 400.
        fed.feed(Device.VEXSensorStatusShortChar, 0xFF, 0x01, 0x80, 0x00, 0x10, 0x27, 0, 0, 200, 9, 0x9C, 0xFF, 0x90, 0x01, 0, 0,
            0x78, 0x56, 0x34, 0x12, 1, 2, 3, 4, 5, 0, 0x90, 0x01)
        val s = fed.next<vexSensorStatus>()
        assertEquals(listOf(511, 128, 10000, 0), listOf(s.red, s.green, s.blue, s.clear).map { it.toInt() })
        assertEquals(280, s.hue.toInt())
        assertEquals(listOf(-100, 400, 0), listOf(s.pitch, s.roll, s.yaw).map { it.toInt() })
        assertEquals(0x12345678, s.absHeading)
        assertEquals(400, s.floorSensorVal.toInt())
    }

    @Test
    fun sensorRegisterRequestsWhileDisconnectedSendNothing() {
        val fed = Fed()
        // With no robot connected, both calls are expected to record nothing.
        fed.manager.WriteSensorReg(BotSensors.Light, 0x80u, arrayOf(1u))
        fed.manager.RequestSensorReg(BotSensors.Light, 0x80u, 1u)
        assertTrue(fed.recorder.events.isEmpty())
    }

    @Test
    fun programAcksCarryTheCommandAndItsWordOrTheSettings() {
        val fed = Fed()
        // After AA and the status byte come the command and its word: 02 2C 81 32 reads
        // little-endian as 0x32812C02, and 0x76 maps to success.
        fed.feed(Device.VEXProgramCommandChar, 0xAA, 0x76, 0x20, 0x02, 0x2C, 0x81, 0x32)
        assertEquals(Triple(vexAckValue.success, 0x20.toUByte(), 0x32812C02u), fed.next<Triple<*, *, *>>())
        // 0xFF maps to genericError, and one argument byte gives the word 1. next(2) is needed
        // because all Triples are counted together.
        fed.feed(Device.VEXProgramCommandChar, 0xAA, 0xFF, 0x50, 0x01)
        assertEquals(Triple(vexAckValue.genericError, 0x50.toUByte(), 1u), fed.next<Triple<*, *, *>>(2))

        // Volume 9 is the third byte after 1D, and the following 40 0D 03 00 is 200000
        // little-endian, read as idleTimeout.
        fed.feed(Device.VEXProgramCommandChar, 0xAA, 0x76, 0x1D, 8, 1, 9, 0, 0, 0x40, 0x0D, 0x03, 0)
        assertEquals(vexUserSettingsUpdateStatus.SUCCESS, fed.next<vexUserSettingsUpdateStatus>())
        assertEquals(200000u to 9.toUByte(), fed.manager.Current123RobotUserSettings!!.let { it.idleTimeout to it.soundVolume })
        // Only the byte after the 8 changes, from 1 to 2, which gives VERSION_ERR and clears the
        // stored settings.
        fed.feed(Device.VEXProgramCommandChar, 0xAA, 0x76, 0x1D, 8, 2, 9, 0, 0, 0x40, 0x0D, 0x03, 0)
        assertEquals(vexUserSettingsUpdateStatus.VERSION_ERR, fed.next<vexUserSettingsUpdateStatus>(2))
        assertNull(fed.manager.Current123RobotUserSettings)
        fed.feed(Device.VEXProgramCommandChar, 0xAA, 0x76, 0x1D, 8, 1, 9)
        assertEquals(vexUserSettingsUpdateStatus.PARSE_ERROR, fed.next<vexUserSettingsUpdateStatus>(3))
    }

    @Test
    fun goPortStatusKeepsEachPortsDevice() {
        val fed = Fed()
        // motor on port 0: position 0x0001_80FF, velocity -2, current 0x0190
        fed.feed(Device.VEXProgramBotStatusChar, 4, 1, 72, 9, 0x86, 0x00, 100, 0x20, 0xFF, 0x80, 0x01, 0x00, 0xFE, 0xFF, 0x90, 0x01, 0, 0, 3, 1)
        val motor = (fed.next<vexGoCustomBotStatus>().ports[0] as vexProgramMotorPortStatus)
        assertEquals(listOf(0x180FF, -2, 400), listOf(motor.position, motor.velocity.toInt(), motor.current.toInt()))
        // bumper on port 2: its analog value sits in its own bytes, not in the heading
        fed.feed(Device.VEXProgramBotStatusChar, 4, 1, 72, 9, 0x86, 0x00, 100, 0x82, 50, 1, 0xC8, 0x02, 0, 0, 0, 0, 0, 0, 0, 0)
        // 0x82 is a bumper on port 2, with C8 02 = 712 three bytes after it. The 86 00 at bytes
        // 4..5 stays the heading, 134.
        val status = fed.next<vexGoCustomBotStatus>(2)
        assertEquals(134, status.heading.toInt())
        assertEquals(712, (status.ports[2] as vexProgramBumperPortStatus).analogReading.toInt())
        // Port 0 is absent from the second packet, yet it keeps the motor that the first packet
        // reported.
        assertTrue(status.ports[0] is vexProgramMotorPortStatus)
    }

    @Test
    fun portCommandStatusDecodesTheDrivetrainPresetAndMotorPosition() {
        val fed = Fed()
        // 0x21 starts a motor record for port 1: command 5, velocity FE as one signed byte, and
        // position 70 11 01 00 = 0x11170. A4 starts the port-4 drive record with battery 72,
        // preset 2 and heading 4C FF = -180.
        fed.feed(Device.VEXProgramPortCmdStausChar, 0x21, 5, 8, 3, 0xFE, 0x70, 0x11, 0x01, 0x00, 0, 0,
            0xA4, 0, 10, 72, 2, 0, 0, 0x4C, 0xFF, 0, 0, 0, 0)
        val s = fed.next<vexBotCommandStatus>()
        assertEquals(72f, s.battery)
        assertEquals(vexRobotConfigPreset.GO_ARM, s.configPreset)
        val motor = s.ports[1] as vexPortCommandMotorStatus
        assertEquals(listOf(0x11170, -2, 5, 1), listOf(motor.position, motor.velocity.toInt(), motor.activeCommand.toInt(), motor.updateCounter.toInt()))
        assertEquals(-180, (s.ports[4] as vexPortCommandDriveStatus).heading.toInt())
        // The same motor record arrives alone, and the port's updateCounter goes from 1 to 2.
        fed.feed(Device.VEXProgramPortCmdStausChar, 0x21, 5, 8, 3, 0xFE, 0x70, 0x11, 0x01, 0x00, 0, 0)
        assertEquals(2, (fed.next<vexBotCommandStatus>(2).ports[1] as vexPortCommandMotorStatus).updateCounter.toInt())
    }
}
