/*
 * Runs a chunked file download to a device over CDC messages, with the transfer state held in
 * downloadData. downloadData_Init stores the file and returns the file-initialize message, and
 * each device reply is passed to the matching *Response method, which decodes it and, on any ack
 * other than 0x76, records an error text and sets downloadError. The expected order is: the init
 * message, then download_FileInitResponse, then download_sendBlock and download_FileWriteResponse
 * in turn until download_sendBlock returns null, then an optional link-file message, then the exit
 * message. download_sendBlock sets lastChunkSize and download_FileWriteResponse advances by it, so
 * each block needs its write reply before the next block is built.
 */
package com.ixtenex.vexRobotLink

import android.util.Log

class VEXUserDownload {

    companion object {
        const val TAG = "VEXUserDownload"
    }

    /**
     * Holds the state of one transfer. Null flags become false, a null target becomes 0, a null
     * vid becomes 1 and a null exttype becomes 0, and fileOffset always starts at 0 whatever is
     * passed in.
     */
    class downloadInfo(
        fileName: String,
        fileExtention: String,
        downloadTarget: UByte?,
        fileDataBuff: UByteArray,
        downloadState: UByte,
        nextAddress: UInt,
        fileChunkSize: Int,
        fileOffset: Int,
        downloadLastBlock: Boolean?,
        downloadComplete: Boolean?,
        downloadError: Boolean?,
        vid: UByte?,
        exttype: UByte?,
        file_version: UInt?
    ) {

        var fileName: String = ""
        var fileExt: String = ""
        var downloadTarget: UByte? = null
        var fileDataBuf = UByteArray(0)
        var downloadState: UByte = 0u
        var nextAddress: UInt = 0u
        var fileChunkSize: Int = 0
        var fileOffset: Int = 0
        var downloadLastBlock: Boolean? = null
        var downloadComplete: Boolean? = null
        var downloadError: Boolean? = null
        var downloadErrorMsg: String? = ""
        /**
         * Size of the most recently built block, including padding. download_FileWriteResponse
         * adds it to both fileOffset and nextAddress.
         */
        var lastChunkSize: UInt = 0u
        var vid: UByte = 1u
        var exttype: UByte? = 0x0u
        var linkfile: String? = ""
        var linkfilevid: UByte? = 0x0u
        var fileVersion: UInt? = null

        init {
            this.fileName = fileName
            this.fileExt = fileExtention
            if (downloadTarget == null) this.downloadTarget = 0u else this.downloadTarget = downloadTarget
            this.fileDataBuf = fileDataBuff
            this.downloadState = downloadState
            this.nextAddress = nextAddress
            this.fileChunkSize = fileChunkSize
            this.fileOffset = 0
            this.fileVersion = file_version

            if (downloadLastBlock == null) this.downloadLastBlock = false else
                this.downloadLastBlock = downloadLastBlock

            if (downloadComplete == null) this.downloadComplete = false else this.downloadComplete = downloadComplete

            if (downloadError == null) this.downloadError = false else this.downloadError = downloadError
            if (vid == null) this.vid = 1u else this.vid = vid
            if (exttype == null) this.exttype = 0x00u else this.exttype = exttype

        }

    }

    var downloadAddress: UInt = 0u
    var downloadTarget: UInt = 0u
    var downloadAutorun: UInt = 0u
    var downloadData: downloadInfo? = null

    var lastStatus: UByte = 0u

    /**
     * Returns "None" when there is no transfer or its message is null, and otherwise the stored
     * message.
     */
    val downloadErrorString: String
        get() = if (downloadData?.downloadErrorMsg == null) "None" else downloadData!!.downloadErrorMsg!!.toString()

    fun downloadData_Init(
        fileName: String,
        fileExtention: String,
        fileVID: UByte = 1u,
        fileVersion: UInt = 1u,
        fileData: UByteArray,
        chunkSize: Int,
        linkFileVID: UByte = 0u,
        linkFileName: String? = null,
        fileStartAddress: UInt = 0x03800000u,
        extType: UByte? = null,
        downloadTarget: UByte? = 1u
    ): Message {
        // Replaces any earlier transfer state, so the new transfer starts at offset 0 with every
        // flag false.
        downloadData = downloadInfo(
            fileName,
            fileExtention,
            downloadTarget,
            fileData,
            0u,
            fileStartAddress,
            chunkSize,
            0,
            null,
            null,
            null,
            fileVID,
            extType,
            fileVersion
        )

        // These fields are set here because the constructor does not take them.
        // download_sendLinkFileMessage force-unwraps both fields, so linkFileName must be non-null
        // before that message is built.
        downloadData?.linkfile = linkFileName
        downloadData?.linkfilevid = linkFileVID

        return download_FileTransferHeader(downloadData!!)
    }

    private fun download_FileTransferHeader(info: downloadInfo): Message {
        val cdcMessageUtils = CDCMessageUtils
        if (info.downloadTarget == null) info.downloadTarget = 1u

        // files larger than 2MB cannot go to QSPI
        if (info.fileDataBuf.size > 0x200000 && info.downloadTarget == 1.toUByte()) {
            info.downloadTarget = 0u
        }
        Log.d(TAG, "download to " + CDCUtils.hex8(info.nextAddress) + "  with " + info.fileDataBuf.size + "  bytes")

        // These logs only name targets 0 and 1; any other value is logged as SYS.
        when {
            info.downloadTarget != null && info.downloadTarget == 0.toUByte() -> Log.d(TAG, "download target is DDR")
            info.downloadTarget != null && info.downloadTarget == 1.toUByte() -> Log.d(TAG, "download target is QSPI")
            else -> Log.d(TAG, "download target is SYS")
        }

        // The init message carries the whole buffer and the start address. exttype is non-null
        // here because the constructor maps null to 0, and fileVersion is non-null when set
        // through downloadData_Init.
        val msg = cdcMessageUtils.VEX_Cdc2FileInitialize(
            1u, info.downloadTarget!!, info.vid, 1u,
            info.fileDataBuf, info.nextAddress, info.fileName, info.fileExt, info.exttype!!,
            info.fileVersion!!
        )
        return msg
    }

    /**
     * A reply that fails validation or names another command decodes with ack 0xFF, so it takes
     * the error path.
     */
    fun download_FileInitResponse(reply: UByteArray): UByte {
        var r = decodeFileInitReply(reply)
        if (r.ack != 0x76.toUByte()) {
            downloadData?.downloadErrorMsg = decodeFileNack(r.ack)
            downloadData?.downloadError = true
            return r.ack
        }
        // The device packet size is only used to shrink the chunk size. Example: with a chunk size
        // of 4096, a reply of 1024 sets 1024, while a reply of 0 or 8192 keeps 4096.
        if (r.packetSize.toUInt() > 0x00u && r.packetSize.toUInt() <= downloadData?.fileChunkSize!!.toUInt()) {
            downloadData?.fileChunkSize = r.packetSize.toInt()
        } else {
            downloadData?.fileChunkSize = downloadData?.fileChunkSize!!
        }
        // Resetting the offset makes download_sendBlock start from the first byte of the buffer.
        downloadData?.fileOffset = 0

        Log.d(TAG, "download chunk size is " + downloadData?.fileChunkSize)

        return r.ack
    }

    fun download_FileWriteResponse(reply: UByteArray): UByte {
        var r = decodeFileWriteReply(reply)
        if (r.ack != 0x76.toUByte()) {
            downloadData?.downloadErrorMsg = decodeFileNack(r.ack)
            downloadData?.downloadError = true
            return r.ack
        }
        // The offset grows by the padded size, so after the last block it can pass the buffer
        // size. Example: a 10-byte file is sent as 12 bytes, and the offset becomes 12, which
        // download_sendBlock's >= check treats as finished.
        downloadData!!.fileOffset += downloadData!!.lastChunkSize.toInt()
        downloadData!!.nextAddress += downloadData!!.lastChunkSize

        return r.ack
    }

    fun download_FileCompleteResponse(reply: UByteArray): UByte {
        var r = decodeFileExitReply(reply)

        if (r.ack != 0x76.toUByte()) {

            downloadData?.downloadErrorMsg = decodeFileNack(r.ack)
            downloadData?.downloadError = true
            return r.ack
        }
        return r.ack
    }

    fun download_LinkFileResponse(reply: UByteArray): UByte {
        var r = decodeFileLinkReply(reply)

        if (r.ack != 0x76.toUByte()) {
            downloadData?.downloadErrorMsg = decodeFileNack(r.ack)
            downloadData?.downloadError = true
            return r.ack
        }
        return r.ack
    }

    /**
     * Returns null once the offset reaches the end of the buffer, which signals that every block
     * has been written.
     */
    fun download_sendBlock(): Message? {
        var start = 0
        if (downloadData!!.fileOffset >= downloadData!!.fileDataBuf.size) {
            return null
        }

        start = downloadData!!.fileOffset

        var block: UByteArray
        // A full chunk is sent while more than one chunk's worth remains; otherwise the remainder
        // is sent. Example: 10001 bytes with a 4096 chunk size gives blocks of 4096, 4096 and
        // 1809, and the last is padded to 1812.
        if (downloadData!!.fileDataBuf.size - downloadData!!.fileOffset > downloadData!!.fileChunkSize) {
            block = downloadData!!.fileDataBuf.sliceArray(
                start until start + downloadData!!.fileChunkSize
            )
        } else {
            block = downloadData!!.fileDataBuf.sliceArray(start until downloadData!!.fileDataBuf.size)
            // pad the last block to a multiple of 4 bytes
            while ((block.size % 4) != 0) {
                block += 0x00.toUByte()
            }
        }

        // The padded size is stored so the write reply advances the offset and address by exactly
        // what was sent.
        downloadData!!.lastChunkSize = block.size.toUInt()
        Log.d(TAG, "Write addr ${CDCUtils.hex8(downloadData!!.nextAddress)} Size  + ${block.size} ")

        val cdcmsg = CDCMessageUtils.VEX_Cdc2FileDataWrite(downloadData!!.nextAddress, block)
        return cdcmsg
    }

    fun download_sendLinkFileMessage(): Message {
        val cdcmsg = CDCMessageUtils.VEX_Cdc2FileLinkFile(downloadData!!.linkfilevid!!, 0u, downloadData!!.linkfile!!)
        return cdcmsg
    }

    fun download_sendDownloadComplete(showRunScreen: Boolean): Message {
        // The exit argument is 0x03 when showRunScreen is true and 0x00 otherwise.
        val msg = if (showRunScreen) {
            CDCMessageUtils.VEX_Cdc2FileExit(0x03u)
        } else {
            CDCMessageUtils.VEX_Cdc2FileExit(0x00u)
        }
        return msg
    }

    /**
     * Gives the percentage sent, truncated toward zero. Example: 1024 of 4096 bytes gives 25. An
     * empty buffer gives NaN, which toUInt turns into 0.
     */
    fun download_progress(): UByte {
        return (((downloadData!!.fileOffset.toDouble() / downloadData!!.fileDataBuf.size.toDouble()) * 100).toUInt()).toUByte()
    }

    /**
     * Decoded fields of the init reply. fileSize and crc32 are filled in but not read by this
     * class.
     */
    class fileHeaderReply(var ack: UByte, var packetSize: UShort, var fileSize: UInt, var crc32: UInt)

    /**
     * The result starts with ack 0xFF, so an invalid message or a different command decodes as
     * "nak received". Byte 4 is the command, byte 5 the ack, bytes 6..7 the packet size, bytes
     * 8..11 the file size and bytes 12..15 the CRC32.
     */
    fun decodeFileInitReply(msg: UByteArray): fileHeaderReply {
        var retval = fileHeaderReply(0xFFu, 0u, 0u, 0u)
        if (CDCMessageUtils.cdc2ValidateMessage(msg)) {
            if (msg[4] == VEX_CDC.ECMDS.FILE_INIT.cmd) {
                retval.ack = msg[5]
                retval.packetSize = CDCUtils.byteToUInt16(msg.sliceArray(6..7))
                retval.fileSize = CDCUtils.byteToUInt32(msg.sliceArray(8..11))
                retval.crc32 = CDCUtils.byteToUInt32(msg.sliceArray(12..15))
                Log.d(TAG, "packetsize " + retval.packetSize.toUShort().toString() + " ")
            }
        }
        return retval
    }

    class fileWriteReply(var ack: UByte)

    /**
     * Follows the init decoder's pattern but reads only the ack at byte 5. A message that fails
     * validation or names another command returns 0xFF.
     */
    fun decodeFileWriteReply(msg: UByteArray): fileWriteReply {
        var retval = fileWriteReply(0xFFu)
        if (CDCMessageUtils.cdc2ValidateMessage(msg)) {
            if (msg[4] == VEX_CDC.ECMDS.FILE_WRITE.cmd) {
                retval.ack = msg[5]
            }
        }
        return retval
    }

    class fileExitReply(var ack: UByte)

    fun decodeFileExitReply(msg: UByteArray): fileExitReply {
        var retval = fileExitReply(0xFFu)
        if (CDCMessageUtils.cdc2ValidateMessage(msg)) {
            if (msg[4] == VEX_CDC.ECMDS.FILE_EXIT.cmd) {
                retval.ack = msg[5]
            }
        }
        return retval
    }

    class fileLinkReply(var ack: UByte)

    fun decodeFileLinkReply(msg: UByteArray): fileLinkReply {
        var retval = fileLinkReply(0xFFu)
        if (CDCMessageUtils.cdc2ValidateMessage(msg)) {
            if (msg[4] == VEX_CDC.ECMDS.FILE_LINK.cmd) {
                retval.ack = msg[5]
            }
        }
        return retval
    }

    /**
     * Besides mapping the code to text, this sets lastStatus as a side effect, even for 0x76.
     * Codes not listed map to "unknown nak received".
     */
    fun decodeFileNack(ack: UByte): String {
        var hstring: String
        lastStatus = ack
        when (ack) {
            0x76.toUByte() -> hstring = "ack received"
            0xFF.toUByte() -> hstring = "nak received"
            0xCE.toUByte() -> hstring = "bad packet crc"
            0xD0.toUByte() -> hstring = "payload length error"
            0xD1.toUByte() -> hstring = "requested transfer size too large"
            0xD2.toUByte() -> hstring = "program crc error"
            0xD3.toUByte() -> hstring = "program file not found error"
            0xD4.toUByte() -> hstring = "file transfer is not initialized"
            0xD5.toUByte() -> hstring = "initialization invalid for this funtion"
            0xD6.toUByte() -> hstring = "data alignment error (not multiple of 4 bytes)"
            0xD7.toUByte() -> hstring = "invalid packet address"
            0xD8.toUByte() -> hstring = "download incomplete"
            0xD9.toUByte() -> hstring = "directory entry at index does not exist"
            0xDA.toUByte() -> hstring = "max user files on file system"
            0xDB.toUByte() -> hstring = "program exists and overwrite flag not set"
            0xDC.toUByte() -> hstring = "file could not be writtem, file system may be full"
            else ->
                hstring = "unknown nak received"
        }
        Log.d(TAG, hstring)
        return hstring
    }

}
