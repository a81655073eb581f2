/*
 * Checks the vexRobotLink helpers against hand-built bytes: CRC check values, request framing,
 * file-command layouts, version order, reply decoding and a block-by-block download. Expected
 * requests are compared byte for byte through same(). Replies come from reply(), whose Brain.crc16
 * trailer lets the library's CRC check pass. The download test calls its steps in order, because
 * each step acts on the state the one before it left.
 */
package com.rm.vcj

import com.ixtenex.vexRobotLink.CDCMessageUtils
import com.ixtenex.vexRobotLink.VEXFirmwareVersion
import com.ixtenex.vexRobotLink.VEXUserDownload
import com.ixtenex.vexRobotLink.VEX_CRC
import com.ixtenex.vexRobotLink.cdcMessageStatus
import com.ixtenex.vexRobotLink.cdcMessageStatusReturn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Brain

@RunWith(RobolectricTestRunner::class)
class RobotLinkRulesTest {
    /**
     * Each Int keeps only its low 8 bits, so callers pass values within 0..255.
     */
    private fun u(vararg b: Int) = UByteArray(b.size) { b[it].toUByte() }
    private val header = u(0xC9, 0x36, 0xB8, 0x47)

    /**
     * UByteArray equality is by reference, so the contents are compared as lists.
     */
    private fun same(expected: UByteArray, actual: UByteArray) = assertEquals(expected.toList(), actual.toList())

    /** A brain's CDC2 reply frame: AA 55 56, length, command, payload, CRC16. */
    private fun reply(ext: Int, vararg payload: Int): UByteArray {
        // The length counts the command, the payload and the two CRC bytes, so reply(0x13, 0x76)
        // gives AA 55 56 04 13 76 followed by the CRC. A single length byte serves payloads up to
        // 124 bytes; a length with bit 7 set would be read as two bytes.
        val frame = u(0xAA, 0x55, 0x56, payload.size + 3, ext, *payload)
        val crc = Brain.crc16(frame)
        return frame + u(crc shr 8, crc and 0xFF)
    }

    @Test
    fun crcsMatchTheirStandardCheckValues() {
        // The expected values are the known check results for this input: CRC-16 with polynomial
        // 0x1021 started at 0, and unreflected CRC-32 with polynomial 0x04C11DB7 started at
        // 0xFFFFFFFF, with no final xor.
        val check = "123456789".toByteArray().asUByteArray()
        assertEquals(0x31C3.toUShort(), VEX_CRC().crc16(check, 0u))
        assertEquals(0x0376E6E7u, VEX_CRC().crc32(check, 0xFFFFFFFFu))
    }

    @Test
    fun requestsAreFramedWithLengthAndCrc() {
        val short = CDCMessageUtils.cdc2CommandWithData(0x56u, 0x11u, UByteArray(40) { it.toUByte() })
        // A request's length counts only the payload, 40 here, unlike a reply's length; the CRC
        // trails high byte first.
        same(header + u(0x56, 0x11, 40), short.copyOfRange(0, 7))
        assertEquals(Brain.crc16(short.copyOfRange(0, short.size - 2)), (short[short.size - 2].toInt() shl 8) + short[short.size - 1].toInt())
        val long = CDCMessageUtils.cdc2CommandWithData(0x56u, 0x13u, UByteArray(300))
        // 0x81 0x2C is bit 7 as the two-byte marker plus (1 shl 8) + 0x2C = 300. The size is 4 + 1
        // + 1 + 2 + 300 + 2 = 310.
        same(u(0x81, 0x2C), long.copyOfRange(6, 8))
        assertEquals(300 + 10, long.size)
        val bare = CDCMessageUtils.cdc2Command(0x56u, 0x20u)
        same(header + u(0x56, 0x20, 0), bare.copyOfRange(0, 7))

        same(header + u(0x56, 0x10, 2, 1, 3), CDCMessageUtils.VEX_Cdc2FileControl(1u, 3u).data.copyOfRange(0, 9))
        same(u(6, 0, 1, 0, 0, 0x34, 0x12), CDCMessageUtils.VEX_Cdc2FileDataRead(0x100u, 0x1234u).data.copyOfRange(6, 13))
        val set = CDCMessageUtils.VEX_Cdc2FileMetadataSet(1u, 0u, 0x03800000, 2u, 7, "prog.bin").data
        // Length 35 = 1 + 1 + 4 + 1 + 4 + 24. The address and the 7 are written little-endian, and
        // the name is zero-padded to 24 bytes.
        same(u(35, 1, 0, 0, 0, 0x80, 3, 2, 7, 0, 0, 0) + "prog.bin".toByteArray().asUByteArray() + UByteArray(16), set.copyOfRange(6, set.size - 2))

        val load = CDCMessageUtils.VEX_Cdc2FileLoadAndRun(1u, 0x80u, "___s_02.bin").data
        same(u(1, 0x80) + "___s_02.bin".toByteArray().asUByteArray() + UByteArray(13), load.copyOfRange(7, 33))

        val init = CDCMessageUtils.VEX_Cdc2FileInitialize(1u, 1u, 1u, 1u, u(1, 2, 3, 4), 0x03800000u, "a_long_name_of_thirty_chars.x", "gz", 0u, 7u).data
        val p = init.copyOfRange(7, init.size - 2)
        // p assumes a one-byte length, so the payload starts at index 7. Bytes 4..11 hold the size
        // 4 and the load address, both little-endian.
        same(u(4, 0, 0, 0, 0, 0, 0x80, 3), p.copyOfRange(4, 12))
        assertEquals(VEX_CRC().crc32(u(1, 2, 3, 4), 0u), p.copyOfRange(12, 16).foldIndexed(0u) { i, acc, b -> acc + (b.toUInt() shl 8 * i) })
        assertEquals("bin", String(p.copyOfRange(16, 19).asByteArray()))
        // The 29-character name keeps its first 23 characters, which leaves a zero as the 24th
        // byte of the field at p[28].
        assertEquals("a_long_name_of_thirty_c", String(p.copyOfRange(28, 51).asByteArray()))
        assertEquals(0.toUByte(), p[51])
    }

    @Test
    fun aReleaseRanksAboveTheBetasOfItsVersion() {
        val release = VEXFirmwareVersion(1u, 2u, 3u, 0u)
        val beta = VEXFirmwareVersion(1u, 2u, 3u, 4u)
        assertTrue(VEXFirmwareVersion.lessThan(beta, release) && VEXFirmwareVersion.greaterThan(release, beta))
        assertFalse(VEXFirmwareVersion.lessThan(release, beta) || VEXFirmwareVersion.greaterThan(beta, release))
        assertTrue(VEXFirmwareVersion.greaterThan(VEXFirmwareVersion(1u, 2u, 3u, 5u), beta))
    }

    @Test
    fun repliesAreCheckedAndDecoded() {
        // The payload holds the ack, the index, size 1000, load address 0x03800000, CRC bytes 01
        // 02 03 04, the type, two 32-bit values and a 24-byte name, all little-endian.
        val info = reply(0x19, 0x76, 3, 0xE8, 3, 0, 0, 0, 0, 0x80, 3, 1, 2, 3, 4, 'b'.code, 'i'.code, 'n'.code, 0,
            9, 0, 0, 0, 2, 0, 0, 0, *"prog.bin".map { it.code }.toIntArray(), *IntArray(16))
        assertTrue(CDCMessageUtils.cdc2ValidateMessage(info))
        val entry = CDCMessageUtils.decodeFileEntryReply(info)
        assertEquals(listOf(0x76, 3, 1000), listOf(entry.ackValue.toInt(), entry.index.toInt(), entry.size.toInt()))
        assertEquals(0x03800000u, entry.loadAddress)
        assertEquals(0x04030201u, entry.fileCRC)
        assertEquals("prog.bin", entry.name)

        // Byte 10 is the top byte of the size, so changing it breaks the CRC. A failed frame is
        // expected to decode with ackValue 255.
        val broken = info.copyOf().also { it[10] = (it[10] + 1u).toUByte() }
        assertFalse(CDCMessageUtils.cdc2ValidateMessage(broken))
        assertEquals(255.toUByte(), CDCMessageUtils.decodeFileEntryReply(broken).ackValue)
        assertNull(CDCMessageUtils.decodeFileEntryReply(reply(0x19, 0xD3, 0)).name)

        // The packet length adds the three start bytes and the length bytes to the length: 300 + 3
        // + 2 = 305, and 40 + 3 + 1 = 44.
        assertEquals(300, CDCMessageUtils.cdc2MessageGetLength(u(0xAA, 0x55, 0x56, 0x81, 0x2C)))
        assertEquals(305, CDCMessageUtils.cdc2MessageGetPacketLength(u(0xAA, 0x55, 0x56, 0x81, 0x2C)))
        assertEquals(44, CDCMessageUtils.cdc2MessageGetPacketLength(u(0xAA, 0x55, 0x56, 40)))
        assertEquals(cdcMessageStatus.NackFile, cdcMessageStatusReturn(0xD3u))
        assertEquals(cdcMessageStatus.NackRX, cdcMessageStatusReturn(0x30u))
    }

    @Test
    fun aDownloadAdvancesOnlyOnAcknowledgedBlocks() {
        val download = VEXUserDownload()
        val data = UByteArray(10) { (it + 1).toUByte() }
        download.downloadData_Init("prog.bin", "bin", fileData = data, chunkSize = 224)
        // The reply gives the ack, packet size 4, file size 10 and CRC 0. The download then uses
        // 4-byte blocks rather than the 224 it was given.
        assertEquals(0x76.toUByte(), download.download_FileInitResponse(reply(0x11, 0x76, 4, 0, 10, 0, 0, 0, 0, 0, 0, 0)))
        assertEquals(4, download.downloadData!!.fileChunkSize)

        // A block is its target address, 0x03800000 for the first, followed by 4 file bytes. A
        // block that gets no answer is sent again.
        val first = download.download_sendBlock()!!.data
        same(u(0, 0, 0x80, 3, 1, 2, 3, 4), first.copyOfRange(7, 15))
        same(first, download.download_sendBlock()!!.data)
        assertEquals(0xD7.toUByte(), download.download_FileWriteResponse(reply(0x13, 0xD7)))
        assertEquals("invalid packet address", download.downloadErrorString)
        assertEquals(0, download.download_progress().toInt())

        assertEquals(0x76.toUByte(), download.download_FileWriteResponse(reply(0x13, 0x76)))
        // 4 of 10 bytes acknowledged gives 40, and the next block starts at 0x03800004.
        assertEquals(40, download.download_progress().toInt())
        same(u(4, 0, 0x80, 3, 5, 6, 7, 8), download.download_sendBlock()!!.data.copyOfRange(7, 15))
        download.download_FileWriteResponse(reply(0x13, 0x76))
        // the last block is padded to a whole word
        same(u(8, 0, 0x80, 3, 9, 10, 0, 0), download.download_sendBlock()!!.data.copyOfRange(7, 15))
        download.download_FileWriteResponse(reply(0x13, 0x76))
        // The blocks carried 12 bytes for a 10-byte file, and progress only has to reach at least
        // 100.
        assertNull(download.download_sendBlock())
        assertTrue(download.download_progress().toInt() >= 100)
        assertEquals(3.toUByte(), download.download_sendDownloadComplete(true).data[7])

        // a file over 2 MiB cannot go to the QSPI target
        val big = VEXUserDownload().downloadData_Init("big.bin", "bin", fileData = UByteArray(0x200001), chunkSize = 224, downloadTarget = 1u)
        // 0x200001 is one byte over 2 MiB, so the target byte at index 8 becomes 0, while the
        // small file keeps the 1 it asked for.
        assertEquals(0.toUByte(), big.data[8])
        val small = VEXUserDownload().downloadData_Init("small.bin", "bin", fileData = data, chunkSize = 224, downloadTarget = 1u)
        assertEquals(1.toUByte(), small.data[8])
    }
}
