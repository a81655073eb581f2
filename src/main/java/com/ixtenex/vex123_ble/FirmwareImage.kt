/*
 * Turns Intel HEX text into one contiguous byte image, computes a 16-bit CRC over it, and hands
 * the image out as numbered packets. The constructor runs everything once, in order: it drops
 * blank lines, decodes the records into data, derives len in 4-byte words, computes crc0 and
 * resets the block counters. Callers then check AllGood. Blocks come either by index through
 * block(blockNum) and nextBlock, which share the iBlocks cursor, or in caller-sized chunks through
 * block(blockNum, blockSize), which stops once lastBlock is set.
 */
package com.ixtenex.vex123_ble

import android.util.Log

/**
 * Parsing runs in the constructor, so a short line or non-hex text in the count, address, type or
 * offset fields throws from the constructor rather than only clearing AllGood.
 */
class FirmwareImage (hexString: String) {

    val TAG = "FirmwareImage"

    /**
     * True only when every record is DATA, EXT_LIN_ADDR or EOF and at least one data byte was
     * collected; a rejected record stops parsing and leaves in data whatever came before it.
     */
    var AllGood = false

    enum class ImgType( val rawValue: Int )  {
        EFL_OAD_IMG_TYPE_PERIST (0), // For Persist
        EFL_OAD_IMG_TYPE_APP(1), // Application
        EFL_OAD_IMG_TYPE_NONE(0xFF); // None

        companion object {
            /**
             * Any raw value without a matching entry, e.g. 7, yields EFL_OAD_IMG_TYPE_NONE instead
             * of throwing.
             */
            operator fun invoke(rawValue: Int) : ImgType {
                return values().firstOrNull{ it.rawValue == rawValue} ?: EFL_OAD_IMG_TYPE_NONE
            }
        }
    }
    enum class RecordType(value: Int) {
        DATA(0),           // Data Record
        EOF(1),            // End of File Record
        EXT_SEG_ADDR(2),   // Extended Segment Address Record
        START_SEG_ADDR(3), // Start Segment Address Record
        EXT_LIN_ADDR(4),   // Extended Linear Address Record
        START_LIN_ADDR(5); // Start Linear Address Record

        companion object {
            fun fromValue(value: Int) : RecordType? = when (value) {
                0 -> DATA
                1 -> EOF
                2 -> EXT_SEG_ADDR
                3 -> START_SEG_ADDR
                4 -> EXT_LIN_ADDR
                5 -> START_LIN_ADDR
                else -> null
            }
        }
    }
    /**
     * Nothing in this class assigns ver, so it stays 0 unless it is set from outside.
     */
    var ver: Int = 0
    var len: Int = 0
    /**
     * Word address of the first data record (its byte address divided by 4), e.g. 0x1000 gives
     * 0x400.
     */
    var addr: UInt = 0u
    var imgBaseAddr: UInt = 0u // actual firmware start address
    var crc0: Int = 0
    var crc1: Int = 0

    val uid = UByteArray(4) { 'E'.code.toUByte() }  // User ID used to identify who built the Image
    var imgType = ImgType.EFL_OAD_IMG_TYPE_NONE   // Image type

    /**
     * Index k holds the byte at address imgBaseAddr + k.
     */
    var data = UByteArray(0)

    val OAD_BLOCK_SIZE           = 16
    val HAL_FLASH_WORD_SIZE      = 4

    init { invoke(hexString) }

    private fun invoke(hexString: String) {

        AllGood = parseLines(generateLines(hexString))
        if (data.size == 0) {
            AllGood = false
        }

        // len must be set before calcImageCRC and resetProgress, which both size their work from
        // it; for example, 5000 bytes gives len 1250, and any trailing 1 to 3 bytes fall outside
        // both.
        len = data.size / HAL_FLASH_WORD_SIZE
        crc1 = 0xffff
        crc0 = calcImageCRC(0,data)

        resetProgress()
    }

    var iBlocks = 0
    var nBlocks = 0
    /**
     * resetProgress does not clear this flag, so once it is set, block(blockNum, blockSize)
     * returns null for the rest of this object's life.
     */
    var lastBlock = false

    fun resetProgress() {
        iBlocks = 0
        // Only whole 16-byte blocks count: 100 bytes gives len 25 and nBlocks 6, so bytes 96..99
        // are never sent by block(blockNum).
        nBlocks = len / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE)
    }
    /**
     * Returns null once iBlocks reaches nBlocks; because block() moves iBlocks, a call to block(n)
     * makes the next call here return block n+1.
     */
    fun nextBlock(): UByteArray? {
        val block = block(iBlocks)
        iBlocks++
        return block
    }

    fun block(blockNum: Int): UByteArray? {
        if( blockNum < nBlocks ) {
            iBlocks = blockNum
            // 2-byte block number, 2 unused bytes, then the block data
            val iNum = UByteArray( OAD_BLOCK_SIZE + 4 )
            // E.g. block 300 (0x12C) is written as 0x2C, 0x01.
            iNum[0] = (blockNum and 0xFF).toUByte()
            iNum[1] = ((blockNum shr 8) and 0xFF).toUByte()
            val iData = data.sliceArray((OAD_BLOCK_SIZE * blockNum)..<((OAD_BLOCK_SIZE * blockNum) + OAD_BLOCK_SIZE))
            iData.copyInto(iNum, 4, 0, OAD_BLOCK_SIZE)
            return iNum
        }
        return null
    }
    /**
     * Each packet is blockSize bytes, made of a 4-byte little-endian block number and data, e.g.
     * blockSize 244 gives 240 data bytes, and block 2 covers bytes 480..719. When data.size is an
     * exact multiple of the payload, the following call returns only the header and sets
     * lastBlock.
     */
    fun block(blockNum: Int,blockSize: Int): UByteArray? {
        if( !lastBlock ) {
            var iStart = (blockNum * (blockSize - 4))
            var iEnd = iStart + (blockSize - 4)
            if( iEnd > data.size ) { iEnd = data.size; lastBlock = true }
            val iNum = UByteArray( 4 ) { j -> ((blockNum shr (8 * j)) and 0xFF).toUByte() }
            val iData = data.sliceArray(iStart..<iEnd)
            return iNum + iData
        }
        return null
    }
    private fun generateLines(string: String): List<String> {
        val lines = mutableListOf<String>()
        string.lines().forEach { line ->
            if( line.length > 0 ) {
                lines.add(line)
            }
        }
        return lines
    }
    private fun parseLines(lines: List<String>): Boolean {

        // Upper linear offset from the latest EXT_LIN_ADDR record, added to every following data
        // address.
        var i: Int = 0

        // Address just past the last appended byte; it is null until the first DATA record, which
        // fixes the image base.
        var iAddr: UInt? = null

        for (srcLine in lines) {

            // Fields sit at fixed positions after the start character: count at 1..2, address at
            // 3..6, type at 7..8 and data from 9. The checksum is not read.
            val byteCount     = srcLine.slice(1..2).toInt(radix=16)
            val record        = srcLine.slice(7..8).toInt(radix=16)
            val recordType = RecordType.fromValue(record)
            when( recordType ){
                RecordType.DATA -> {
                    // E.g. after an EXT_LIN_ADDR of 0x0001, a record at 0x0100 gets lineAddr
                    // 0x10100.
                    val lineAddr = (srcLine.slice(3..6).toInt(radix=16)).toUInt() +i.toUInt()
                    if( iAddr == null ) {
                        addr = lineAddr / 4u
                        imgBaseAddr = lineAddr
                    }
                    // Fill gaps between records with 0xFF
                    if( iAddr != null && iAddr!! < lineAddr ) {
                        // E.g. if the last record ended at 0x0110 and this one starts at 0x0120,
                        // 16 bytes of 0xFF keep the data indices aligned with addresses.
                        val pad = UByteArray(((lineAddr - iAddr!!)).toInt()) {_ -> (-1).toUByte() }
                        data += pad
                    }
                    val lineData = srcLine.slice(9..<(9+(byteCount*2))).hexStringToByteArray().asUByteArray()
                    data += lineData
                    iAddr = lineAddr + lineData.size.toUInt()
                }
                RecordType.EXT_LIN_ADDR -> {
                    val offset = (srcLine.slice(9..<13).toInt(radix=16)).toUInt()
                    i = (offset shl 16).toInt()
                }
                RecordType.EOF -> {
                    // End of file record carries no data
                }
                else -> { return false }
            }
        }
        // Finished with no errors
        if( data.size > 19 ) {
            // With 19 bytes or fewer, imgType stays EFL_OAD_IMG_TYPE_NONE.
            imgType = ImgType(data[18].toInt() and 0xFF)
        }
        return true
    }

    fun printHdr() {
        Log.d(TAG, "FwUpdateActivity_CC26xx ImgHdr.len = $len ")
        Log.d(TAG, "FwUpdateActivity_CC26xx ImgHdr.ver = $ver")
        Log.d(TAG, "FwUpdateActivity_CC26xx ImgHdr.imgType = $imgType")
        Log.d(TAG, "FwUpdateActivity_CC26xx ${imgIdentifyRequestData().toString()}")
    }

    /**
     * Feeds the image page by page and then two zero bytes. E.g. with 5000 bytes: len 1250,
     * pageCount 1, bytesLeft 904, so absolute bytes 4..4999 are hashed. Empty data returns -1.
     */
    private fun calcImageCRC(startPage: Int, data: UByteArray): Int {

        var crc : Int = 0x0000
        val HAL_FLASH_PG_SIZE = 4096

        var dataOffset = startPage * HAL_FLASH_PG_SIZE

        val pageCount = len / 1024 // 1024 WORD Size (4k page)
        val wordsLeft = len - (pageCount * 1024)
        val bytesLeft = wordsLeft * 4
        val endPage = startPage + pageCount

        if ( data.size == 0 ) {
            return 0xffffffff.toInt()
        }

        var page = startPage
        while (true) {
            var offset = 0
            while (offset < HAL_FLASH_PG_SIZE) {
                // offset jumps to 3 and the offset++ below makes it 4, so bytes 0..3 are skipped.
                if( (page == startPage) && (offset == 0) ) {
                    // Ignore the first 4 bytes of flash, which is the CRC and CRC shadow.
                    offset += 3
                } else if( (page == endPage) && (offset == bytesLeft) ) {
                    // The two zero bytes push the last 16 data bits through the register, because
                    // data bits enter at the low end.
                    crc = crc16(crc, 0) // Need two iterations per CRC algorithm
                    crc = crc16(crc, 0) // Need two iterations per CRC algorithm
                    return crc
                } else {
                    crc = crc16(crc, data[dataOffset+offset].toInt())
                }
                offset++
            }
            page++
            dataOffset = page * HAL_FLASH_PG_SIZE
        }
    }

    /**
     * Copies image bytes 0..7, 12..13, 16..19 and 24..27 to positions 0, 8, 10 and 14. The last 4
     * bytes are imgBaseAddr for the persist type, else image bytes 32..35. Smaller images make
     * sliceArray throw.
     */
    fun imgIdRequestData(): UByteArray {
        var puckImgHdr = UByteArray(22)   // Build Image Identify Request
        data.sliceArray(0..<HAL_FLASH_WORD_SIZE*2).copyInto(puckImgHdr, 0)
        data.sliceArray(12..<14).copyInto(puckImgHdr, 8)
        data.sliceArray(16..<20).copyInto(puckImgHdr, 10)
        data.sliceArray(24..<28).copyInto(puckImgHdr, 14)
        if (imgType == ImgType.EFL_OAD_IMG_TYPE_PERIST) {
            puckImgHdr[18] = PuckUtils.UInt32toBytes(imgBaseAddr)[0]
            puckImgHdr[19] = PuckUtils.UInt32toBytes(imgBaseAddr)[1]
            puckImgHdr[20] = PuckUtils.UInt32toBytes(imgBaseAddr)[2]
            puckImgHdr[21] = PuckUtils.UInt32toBytes(imgBaseAddr)[3]
            return puckImgHdr
        } else {
            data.sliceArray(8 * HAL_FLASH_WORD_SIZE..<9 * HAL_FLASH_WORD_SIZE).copyInto(puckImgHdr, 18)
            return puckImgHdr
        }
    }
    /**
     * A 16-byte packet with all fields little-endian, holding only the low 16 bits of addr.
     */
    fun imgIdentifyRequestData() : UByteArray {
        return ubyteArrayOf(
            (crc0 and 0xFF).toUByte(),
            ((crc0 shr  8) and 0xFF).toUByte(),
            (crc1 and 0xFF).toUByte(),
            ((crc1 shr  8) and 0xFF).toUByte(),
            (ver and 0xFF).toUByte(),
            ((ver shr  8) and 0xFF).toUByte(),
            (len and 0xFF).toUByte(),
            ((len shr  8) and 0xFF).toUByte(),
            uid[0],
            uid[1],
            uid[2],
            uid[3],
            (addr and 0xFFu).toUByte(),
            ((addr shr 8) and 0xFFu).toUByte(),
            (imgType.rawValue and 0xFF).toUByte(),
            0xFF.toUByte()
        )
    }
    /**
     * crc is never masked to 16 bits, but bits above 15 never reach bit 15 or below, and
     * imgIdentifyRequestData sends only the low 16.
     */
    private fun crc16(startCrc: Int, startVal: Int): Int {
        var crc = startCrc
        var msb: Boolean   // Most significant bit
        var valAdjusted: Int = startVal // src_val

        for (j in 0..7) {
            msb = (crc and 0x8000) == 0x8000
            crc = crc shl 1
            if ((valAdjusted and 0x80) == 0x80){
                crc = crc or 0x01
            }
            if (msb){
                crc = crc xor 0x1021}

            valAdjusted = valAdjusted shl 1
        }
        return crc
    }
}

private const val HEX_CHARS = "0123456789ABCDEF"

/**
 * Expects an even count of uppercase hex digits, e.g. "1A" gives 1*16+10 = 26; an odd length
 * throws on the missing second digit.
 */
fun String.hexStringToByteArray() : ByteArray {

    val result = ByteArray(length /2 )

    for( i in 0..<length step 2 ) {
        val firstIndex = HEX_CHARS.indexOf(this[i])
        val secondIndex = HEX_CHARS.indexOf(this[i+1])

        val octect = firstIndex.shl(4).or(secondIndex)
        result.set( i.shr(1), octect.toByte() )
    }
    return result
}
