/*
 * Builds and parses framed packets for a serial CDC link. Plain commands are a header plus one
 * command byte, while extended requests add an extended command byte, a one- or two-byte length, a
 * payload and a big-endian CRC-16. The file and key-value builders assemble their payloads, pass
 * them through cdc2CommandWithData and wrap the resulting packet, with its expected reply length,
 * in a Message. Every builder and the validator share the single crcgen instance. Incoming bytes
 * go through cdc2ValidateMessage before the length helpers or decodeFileEntryReply read fields at
 * fixed offsets.
 */
package com.ixtenex.vexRobotLink

import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date

@OptIn(ExperimentalUnsignedTypes::class)
class CDCMessageUtils {
    companion object {
        const val TAG = "CDCMessageUtils"
        /**
         * Shared by every builder and the validator. crc16 is always called with a seed of 0 here,
         * so the packets built and the replies checked agree on that starting value.
         */
        var crcgen : VEX_CRC = VEX_CRC()

        fun createMessage(dataArray: UByteArray, replyLength: Int): Message {
            return Message(dataArray, replyLength)
        }

        /**
         * Renders each byte as two uppercase hex digits with no separators, so [0x0A, 0xFF] gives
         * "0AFF". An empty array gives "".
         */
        fun convertByteArrayToString(dataArray: UByteArray): String {
            var str = ""

            for(i in dataArray.indices) {
                str += "%02X".format((dataArray[i]).toInt() and 0xFF)
            }

            return str
        }

        /**
         * Prepends the outgoing header bytes. Replies are checked against a separate constant,
         * HEADERR, in validateHeaderAndLength.
         */
        fun header(dataArray: UByteArray): UByteArray {

            return VEX_CDC.HEADERS + dataArray
        }

        /**
         * Builds the header followed by one command byte, with no length or CRC. query1 and
         * systemVersion use this form.
         */
        fun cdcCommand(cmd: UByte): UByteArray {
            var temp = UByteArray(0)
            for(i in VEX_CDC.HEADERS.indices) {
                temp += VEX_CDC.HEADERS[i]
            }

            temp += cmd

            return temp
        }

        /**
         * Older framing: header, command, then a single length byte equal to the payload size plus
         * 6, then the payload, with no CRC. For 3 payload bytes the length byte is 9.
         */
        fun cdcCommandWithData(cmd: UByte, data: UByteArray): UByteArray {
            var returnValue = header(UByteArray(0))
            returnValue = returnValue + cmd
            returnValue = returnValue + (data.size + 6).toUByte()
            returnValue += data

            for(i in returnValue.indices) {
                // The hex dump goes to standard output through print, not to Log, and ends with no
                // line break.
                print("%02X".format(returnValue[i].toInt()))
            }
            return returnValue
        }

        /**
         * Extended command with an empty payload: header, cmd, ext and a zero length byte, then
         * the CRC-16 over all of those bytes, high byte first.
         */
        fun cdc2Command(cmd: UByte, ext: UByte): UByteArray {
            var returnValue: UByteArray = header(UByteArray(0))
            returnValue += ubyteArrayOf(cmd, ext, 0u)
            var crc: UShort = ((crcgen.crc16(returnValue, 0u).toInt()) and 0xFFFF).toUShort()
            returnValue += ubyteArrayOf(((crc.toInt() and 0xFFFF) shr 8).toUByte(), (crc.toInt() and 0xFF).toUByte())
            return returnValue
        }

        /**
         * Predicts the size cdc2CommandWithData produces: a fixed overhead of 9 plus the payload,
         * plus one more byte when the length needs two bytes. 200 payload bytes give 210, and 127
         * give 136. The switch point matches cdc2CommandWithData, which moves to two bytes at 128.
         */
        fun cdc2CommandBufferLength(data: UByteArray): Int {
            return if(data.size > 127) {
                9 + data.size + 1
            } else {
                9 + data.size
            }
        }

        fun cdc2CommandWithData(cmd: UByte, ext: UByte, data: UByteArray): UByteArray {
            var returnValue = header(UByteArray(0))
            // Lengths above 127 are sent as two bytes, the first one flagged with 0x80
            if(data.size < 128) {
                returnValue += ubyteArrayOf(cmd, ext, (data.size).toUByte()) + data
            } else {
                // For 300 bytes (0x012C) the length bytes are 0x81 then 0x2C. Only 15 bits carry
                // the size, so sizes must stay below 32768.
                returnValue += ubyteArrayOf(cmd, ext, ((data.size shr 8) or 0x80).toUByte(), (data.size and 0xFF).toUByte()) + data
            }
            // The CRC covers the header, both command bytes, the length and the payload. It is
            // appended high byte first, the same order in which cdc2ValidateMessage reads it back.
            var crc: UShort = crcgen.crc16(returnValue, 0u)
            returnValue += ubyteArrayOf(((crc.toInt() and 0xFFFF) shr 8).toUByte(), (crc.toInt() and 0xFF).toUByte())
            return returnValue
        }

        /**
         * Accepts a reply only when it starts with the reply header, its third byte is the
         * USER_CDC command, and the CRC-16 of every byte except the last two equals those last two
         * bytes read big-endian. Otherwise it returns false.
         */
        fun cdc2ValidateMessage(msg: UByteArray): Boolean {
            if(validateHeaderAndLength(msg)) {

                if(msg[2] != VEX_CDC.TYPES.USER_CDC.cmd) {
                    return false
                }

                val crcVal = crcgen.crc16(msg.sliceArray(0..msg.size-3), 0u)

                // Rebuilds the received CRC from the final two bytes, so a trailing 0x12 0x34
                // gives 0x1234.
                val crcVal2 = ((( (msg[msg.size - 2].toInt() and 0xFF) shl 8) + (msg[msg.size - 1].toInt() and 0xFF)) and 0xFFFF).toUShort()

                if(crcVal != crcVal2) {
                    Log.d(TAG, "CRC FAIL for $msg")
                    Log.d(TAG, "CRC 1: $crcVal")
                    Log.d(TAG, "CRC 2: $crcVal2")
                    return false
                }

                Log.d(TAG, "CRC GOOD for $msg")
                return true
            }

            return false
        }

        /**
         * Reads the payload length at offset 3 using the same encoding cdc2CommandWithData writes.
         * A byte below 0x80 is the length itself. A first byte of 0x81 followed by 0x2C gives (1
         * shl 8) + 44 = 300.
         */
        fun cdc2MessageGetLength(msg: UByteArray): Int {
            var length = msg[3]
            var longAdd: UByte = 0u
            // A set top bit marks a two-byte length: high 7 bits here, low byte next
            if((length.toInt() and 0x80) == 0x80) {
                longAdd = length and 0x7Fu
                length = msg[4]
            }
            return (longAdd.toInt() shl 8) + length.toInt()
        }

        /**
         * Adds 4 to the decoded length, plus 1 more when that sum exceeds 127. A length of 10
         * gives 14, and a length of 124 gives 129.
         */
        fun cdc2MessageGetPacketLength(msg: UByteArray): Int {
            val length = cdc2MessageGetLength(msg)
            return if(length + 4 > 127) {
                length + 5
            } else {
                length + 4
            }
        }

        fun query1(): Message {
            return Message(cdcCommand(VEX_CDC.TYPES.QUERY1.cmd), VEX_CDC.TYPES.QUERY1.replyLength)
        }

        fun systemVersion(): Message {
            return Message(cdcCommand(VEX_CDC.TYPES.SYSTEM_VERSION.cmd), VEX_CDC.TYPES.SYSTEM_VERSION.replyLength)
        }


        /**
         * Compares only the first two bytes with the reply header and does not examine the message
         * length. An empty array returns false.
         */
        fun validateHeaderAndLength(msg: UByteArray): Boolean {
            if(msg.isEmpty()) {
                return false
            }

            return (msg[0] == VEX_CDC.HEADERR[0] && msg[1] == VEX_CDC.HEADERR[1])
        }

        /**
         * Maps the four known command bytes to their expected reply lengths and returns 0 for any
         * other byte. The USER_CDC value can change at runtime, because VEX_Cdc2FileDataRead
         * reassigns it.
         */
        fun getReplyLengthFromCommand(cmd: UByte): Int {
            if(cmd == (VEX_CDC.TYPES.ACK.cmd)) {
                return VEX_CDC.TYPES.ACK.replyLength
            } else if(cmd == (VEX_CDC.TYPES.QUERY1.cmd)) {
                return VEX_CDC.TYPES.QUERY1.replyLength
            } else if(cmd == (VEX_CDC.TYPES.SYSTEM_VERSION.cmd)) {
                return VEX_CDC.TYPES.SYSTEM_VERSION.replyLength
            } else if(cmd == (VEX_CDC.TYPES.USER_CDC.cmd)) {
                return VEX_CDC.TYPES.USER_CDC.replyLength
            }
            return 0
        }

        /**
         * Sends the two-byte payload (action, data) as a FILE_CTRL request. Like most builders
         * here, the Message carries the extended command's reply length, not USER_CDC's.
         */
        fun VEX_Cdc2FileControl(action: UByte, data: UByte): Message {
            val userCDC = VEX_CDC.TYPES.USER_CDC
            val cmd = VEX_CDC.ECMDS.FILE_CTRL
            val payload = ubyteArrayOf(action, data)
            val packet = cdc2CommandWithData(userCDC.cmd, cmd.cmd, payload)
            return Message(packet, cmd.replyLength)
        }

        fun VEX_Cdc2FileExit(action: UByte): Message {
            val userCDC = VEX_CDC.TYPES.USER_CDC
            val cmd = VEX_CDC.ECMDS.FILE_EXIT
            val payload = ubyteArrayOf(action)
            val packet = cdc2CommandWithData(userCDC.cmd, cmd.cmd, payload)
            return Message(packet, cmd.replyLength)
        }

        /**
         * The payload is the 4-byte address from CDCUtils.UInt32_2ByteArr with the flag true,
         * followed by the raw data. Chunks of 124 bytes or more push the length into the two-byte
         * form.
         */
        fun VEX_Cdc2FileDataWrite(address: UInt, data: UByteArray): Message {
            val userCDC = VEX_CDC.TYPES.USER_CDC
            val cmd = VEX_CDC.ECMDS.FILE_WRITE
            val payload: UByteArray = CDCUtils.UInt32_2ByteArr(address, true) + data
            val packet = cdc2CommandWithData(userCDC.cmd, cmd.cmd, payload)
            return Message(packet, cmd.replyLength)
        }

        /**
         * The payload is a 4-byte address followed by a 2-byte count. Unlike the other builders,
         * this one writes the expected reply size into the shared USER_CDC.replyLength, so the
         * value persists for later callers of getReplyLengthFromCommand.
         */
        fun VEX_Cdc2FileDataRead(address: UInt, bytes: UShort): Message {
            val userCDC = VEX_CDC.TYPES.USER_CDC
            val cmd = VEX_CDC.ECMDS.FILE_READ
            val payload: UByteArray = CDCUtils.UInt32_2ByteArr(address, true) + CDCUtils.UInt16_2ByteArr(bytes, true)
            val packet = cdc2CommandWithData(userCDC.cmd, cmd.cmd, payload)
            // The expected reply is 11 bytes plus the requested count, with one more byte when the
            // count is above 123. A count of 100 expects 111 bytes, and a count of 200 expects
            // 212.
            userCDC.replyLength = 11 + (bytes.toInt() and 0xFFFF)

            if((bytes.toInt() and 0xFFFF) > 123) {
                userCDC.replyLength++
            }
            return Message(packet, userCDC.replyLength)
        }

        /**
         * The payload is vid, options, then the UTF-8 name padded with zeros to 24 bytes.
         */
        fun VEX_Cdc2FileLinkFile(vid: UByte, options: UByte, name: String): Message{
            val userCDC = VEX_CDC.TYPES.USER_CDC
            val cmd = VEX_CDC.ECMDS.FILE_LINK
            var payload = ubyteArrayOf(vid, options)
            Log.d(TAG, name)
            Log.d(TAG, name.toByteArray(Charsets.UTF_8).toString())
            payload += (name.toByteArray(Charsets.UTF_8).toUByteArray())
            // The range 0..(23 - n) appends 24 - n zeros. A 4-byte name gets 20 zeros, for a
            // 26-byte payload. A name of 24 bytes or more gets no padding and is sent at full
            // length.
            for (c in 0..(23 - (name.toByteArray(Charsets.UTF_8).toUByteArray()).size)) {
                payload += 0.toUByte()
            }
            val packet = cdc2CommandWithData(userCDC.cmd, cmd.cmd, payload)
            return Message(packet, cmd.replyLength)
        }

        /**
         * The payload is vid and options only.
         */
        fun VEX_Cdc2FileDir(vid: UByte, options: UByte): Message {
            val userCDC = VEX_CDC.TYPES.USER_CDC
            val cmd = VEX_CDC.ECMDS.FILE_DIR
            val payload = ubyteArrayOf(vid, options)
            val packet = cdc2CommandWithData(userCDC.cmd, cmd.cmd, payload)
            return Message(packet, cmd.replyLength)
        }

        /**
         * Requests one directory entry by index, and the second payload byte is always zero. The
         * reply can be parsed with decodeFileEntryReply.
         */
        fun VEX_Cdc2FileDirEntry(index: UByte): Message {
            val userCDC = VEX_CDC.TYPES.USER_CDC
            val cmd = VEX_CDC.ECMDS.FILE_DIR_ENTRY
            val payload = ubyteArrayOf(index, 0u)
            val packet = cdc2CommandWithData(userCDC.cmd, cmd.cmd, payload)
            return Message(packet, cmd.replyLength)
        }

        /**
         * Uses the same vid, options and padded-name layout as VEX_Cdc2FileLinkFile, under the
         * FILE_LOAD command.
         */
        fun VEX_Cdc2FileLoadAndRun(vid: UByte, options: UByte, name: String): Message {
            val userCDC = VEX_CDC.TYPES.USER_CDC
            val cmd = VEX_CDC.ECMDS.FILE_LOAD
            var payload: UByteArray = ubyteArrayOf(vid, options)
            Log.d(TAG, name)
            Log.d(TAG, name.toByteArray(Charsets.UTF_8).toString())
            payload += (name.toByteArray(Charsets.UTF_8).toUByteArray())
            for (c in 0..(23 - (name.toByteArray(Charsets.UTF_8).toUByteArray()).size)) {
                payload += 0.toUByte()
            }
            Log.d(TAG, payload.toString())
            val packet = cdc2CommandWithData(userCDC.cmd, cmd.cmd, payload)
            return Message(packet, cmd.replyLength)
        }

        /**
         * Uses the same vid, options and 24-byte padded-name layout. Its reply is also accepted by
         * decodeFileEntryReply.
         */
        fun VEX_Cdc2FileMetadataGet(vid: UByte, options: UByte, name: String): Message {
            val userCDC = VEX_CDC.TYPES.USER_CDC
            val cmd = VEX_CDC.ECMDS.FILE_GET_INFO
            val nameArray = name.toByteArray(Charsets.UTF_8).toUByteArray()
            var payload = ubyteArrayOf(vid, options) + nameArray
            for (c in 0..(23 - nameArray.size)) {
                payload += 0.toUByte()
            }
            val packet = cdc2CommandWithData(userCDC.cmd, cmd.cmd, payload)
            return Message(packet, cmd.replyLength)
        }

        /**
         * The payload is vid, options, a 4-byte address, a type byte, a 4-byte version, then the
         * padded name. That makes 35 bytes for names of up to 24 bytes.
         */
        fun VEX_Cdc2FileMetadataSet(vid: UByte, options: UByte, addr: Int, type: UByte, version: Int, name: String): Message {
            val userCDC = VEX_CDC.TYPES.USER_CDC
            val cmd = VEX_CDC.ECMDS.FILE_SET_INFO
            val nameArray = name.toByteArray(Charsets.UTF_8).toUByteArray()
            var payload = ubyteArrayOf(vid, options)

            // Address and version are little-endian, as in the other file requests.
            val bb: ByteBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            // putInt writes all 32 bits, so a negative addr is sent as its two's-complement bytes.
            bb.putInt(addr)

            payload += bb.array().toUByteArray()
            payload += type
            payload += CDCUtils.UInt32_2ByteArr(version.toUInt(), true) + nameArray
            for (c in 0..(23 - nameArray.size)) {
                payload += 0.toUByte()
            }

            val packet = cdc2CommandWithData(userCDC.cmd, cmd.cmd, payload)
            return Message(packet, cmd.replyLength)
        }

        /**
         * Uses the same vid, options and padded-name layout under FILE_ERASE.
         */
        fun VEX_Cdc2FileErase(vid: UByte, options: UByte, name: String): Message {
            val userCDC = VEX_CDC.TYPES.USER_CDC
            val cmd = VEX_CDC.ECMDS.FILE_ERASE
            val nameArray = name.toByteArray(Charsets.UTF_8).toUByteArray()
            var payload = ubyteArrayOf(vid, options) + nameArray
            for (c in 0..(23 - nameArray.size)) {
                payload += 0.toUByte()
            }
            val packet = cdc2CommandWithData(userCDC.cmd, cmd.cmd, payload)
            return Message(packet, cmd.replyLength)
        }

        /**
         * Uses the same vid, options and padded-name layout under FILE_USER_STAT.
         */
        fun VEX_Cdc2FileUserStatus(vid: UByte, options: UByte, name: String): Message {
            val userCDC = VEX_CDC.TYPES.USER_CDC
            val cmd = VEX_CDC.ECMDS.FILE_USER_STAT
            val nameArray = name.toByteArray(Charsets.UTF_8).toUByteArray()
            var payload = ubyteArrayOf(vid, options) + nameArray
            for (c in 0..(23 - nameArray.size)) {
                payload += 0.toUByte()
            }
            val packet = cdc2CommandWithData(userCDC.cmd, cmd.cmd, payload)
            return Message(packet, cmd.replyLength)
        }

        /**
         * Carries no payload, so it uses cdc2Command, which writes a zero length byte.
         */
        fun VEX_Cdc2FlagsStatus(): Message {
            val userCDC = VEX_CDC.TYPES.USER_CDC
            val cmd = VEX_CDC.ECMDS.SYS_STATUS
            val packet = cdc2Command(userCDC.cmd, cmd.cmd)
            return Message(packet, cmd.replyLength)
        }

        /**
         * The key bytes come from key.entry, encoded as UTF-8.
         */
        fun VEX_Cdc2KeyValueSave(key: VEXDataKeys, value: String): Message {
            val userCDC = VEX_CDC.TYPES.USER_CDC
            val cmd = VEX_CDC.ECMDS.KEYVALUE_SAVE
            val keyArray = key.entry.toByteArray(Charsets.UTF_8).toUByteArray()
            val valueArray = value.toByteArray(Charsets.UTF_8).toUByteArray()
            // Key and value are each sent NUL-terminated
            val payload = UByteArray(0) + keyArray + 0x00.toUByte() + valueArray + 0x00.toUByte()
            val packet = cdc2CommandWithData(userCDC.cmd, cmd.cmd, payload)
            return Message(packet, cmd.replyLength)
        }

        /**
         * Unlike the save request, the key is sent without a trailing NUL, so the payload length
         * alone marks where it ends.
         */
        fun VEX_Cdc2KeyValueRequest(key: VEXDataKeys): Message {
            val userCDC = VEX_CDC.TYPES.USER_CDC
            val cmd = VEX_CDC.ECMDS.KEYVALUE_LOAD
            val keyArray = key.entry.toByteArray(Charsets.UTF_8).toUByteArray()
            val payload = UByteArray(0) + keyArray
            val packet = cdc2CommandWithData(userCDC.cmd, cmd.cmd, payload)
            return Message(packet, cmd.replyLength)
        }

        fun VEX_Cdc2FactoryPing(data: UByteArray): Message {
            val userCDC = VEX_CDC.TYPES.USER_CDC
            val cmd = VEX_CDC.ECMDS.FACTORY_PING
            // With empty data both branches produce the same bytes, because cdc2CommandWithData
            // then writes a zero length and the CRC just as cdc2Command does.
            val packet = if(data.isNotEmpty() && data.size > 0) {
                cdc2CommandWithData(userCDC.cmd, cmd.cmd, data)
            } else {
                cdc2Command(userCDC.cmd, cmd.cmd)
            }
            return Message(packet, cmd.replyLength)
        }

        /**
         * Sends a FACTORY_PONG request with an empty payload.
         */
        fun VEX_Cdc2FactoryPong(len: UShort): Message {
            val userCDC = VEX_CDC.TYPES.USER_CDC
            val cmd = VEX_CDC.ECMDS.FACTORY_PONG
            val payload = UByteArray(0)
            val packet = cdc2CommandWithData(userCDC.cmd, cmd.cmd, payload)
            return Message(packet, cmd.replyLength)

        }


        /**
         * The payload holds operation, target, vid and options, then little-endian 32-bit words
         * for the source size, address, CRC-32 of src (0 when src is empty), a 4-byte extension,
         * timestamp and version. A 24-byte name field follows, for 52 bytes in all.
         */
        fun VEX_Cdc2FileInitialize(operation: UByte, target: UByte, vid: UByte, options: UByte, src: UByteArray, addr: UInt, name: String, ext: String, exttype: UByte = 0u, file_version: UInt): Message {
            val userCDC = VEX_CDC.TYPES.USER_CDC
            val cmd = VEX_CDC.ECMDS.FILE_INIT
            val nameString = name.toByteArray(Charsets.UTF_8).toUByteArray()
            var payload: UByteArray = UByteArray(0) + ubyteArrayOf(operation, target, vid, options)
            payload += if(src.isNotEmpty()) {
                CDCUtils.UInt32_2ByteArr(src.size.toUInt(), true)
            } else {
                CDCUtils.UInt32_2ByteArr(0u, true)
            }
            payload += CDCUtils.UInt32_2ByteArr(addr, true)
            payload += if(src.isNotEmpty()) CDCUtils.UInt32_2ByteArr(crcgen.crc32(src, 0u), true) else CDCUtils.UInt32_2ByteArr(0u,true)
            // A "gz" extension is announced as "bin", and any other extension is used as given.
            val file_extension = if(ext == "gz") "bin" else ext
            val file_extension_type: UByteArray = ubyteArrayOf(0x00u, 0x00u, 0x00u, 0x00u)
            // Fills the 4 extension bytes with the extension's characters and pads any slot past
            // its end with exttype. So "bin" with exttype 0 gives 'b', 'i', 'n', 0. Characters
            // beyond the fourth are dropped.
            for(j in 0..3) {
                if(file_extension.length > j) {
                    file_extension_type[j] = file_extension.toByteArray(Charsets.UTF_8).toUByteArray()[j]
                } else {
                    file_extension_type[j] = exttype
                }
            }
            payload+=file_extension_type
            // Seconds since 2000-01-01 00:00:00 UTC
            val timestamp = (Date().time / 1000L) - 946684800
            // toUInt keeps the low 32 bits of the Long second count.
            payload+= CDCUtils.UInt32_2ByteArr(timestamp.toUInt(), true)
            payload+= CDCUtils.UInt32_2ByteArr(file_version, true)
            // Copies at most 23 name bytes and zero-fills the rest. With the zero appended after
            // the loop, the name field is always 24 bytes and always ends in a NUL.
            for(j in 0..22) {
                if(nameString.size > j) {
                    payload += nameString[j]
                } else {
                    payload += 0.toUByte()
                }
            }
            payload+=0.toUByte()
            Log.d(TAG, payload.toString())
            val packet = cdc2CommandWithData(userCDC.cmd, cmd.cmd, payload)
            return Message(packet, cmd.replyLength)
        }

        /**
         * Starts from a placeholder entry (255 first, zeros and nulls elsewhere) and returns it
         * unchanged when validation fails or byte 4 is neither FILE_DIR_ENTRY nor FILE_GET_INFO.
         * Otherwise the ack and index are filled in. The remaining fields are filled only for the
         * one accepted ack value and replies of at least 57 bytes.
         */
        fun decodeFileEntryReply(msg: UByteArray): vexcdc_fileDirectoryEntry {
            var returnValue = vexcdc_fileDirectoryEntry(
                255u,
                0u,
                0u,
                0u,
                0u,
                null,
                0u,
                0u,
                null
            )
            if(cdc2ValidateMessage(msg)) {
                // Byte 4 echoes the extended command, byte 5 is the ack and byte 6 the index.
                // These offsets assume a one-byte length field at offset 3.
                if(msg[4] == VEX_CDC.ECMDS.FILE_DIR_ENTRY.cmd || msg[4] == VEX_CDC.ECMDS.FILE_GET_INFO.cmd) {
                    returnValue.ackValue = msg[5]
                    returnValue.index = msg[6]
                    if(returnValue.ackValue == 0b01110110.toUByte() && msg.size >= 57) {
                        // The fields follow in 4-byte groups: size at 7, load address at 11, CRC
                        // at 15, type text at 19, timestamp at 23 and version at 27. The numeric
                        // groups are decoded by CDCUtils.byteToUInt32.
                        returnValue.size = CDCUtils.byteToUInt32(msg.sliceArray(7..10))
                        returnValue.loadAddress = CDCUtils.byteToUInt32(msg.sliceArray(11..14))
                        returnValue.fileCRC = CDCUtils.byteToUInt32(msg.sliceArray(15..18))
                        returnValue.fileType = msg.sliceArray(19..22).toByteArray().toString(Charsets.UTF_8)
                        returnValue.timeStamp = CDCUtils.byteToUInt32(msg.sliceArray(23..26))
                        returnValue.version = CDCUtils.byteToUInt32(msg.sliceArray(27..30))
                        returnValue.name = ""
                        // Name is NUL-terminated, starting at byte 31
                        var i = 31
                        // Each byte is decoded as its own UTF-8 string and appended. The scan
                        // stops at the first zero byte.
                        while(msg[i] != 0x00.toUByte()) {
                            returnValue.name += msg.sliceArray(i..i).toByteArray().toString(Charsets.UTF_8)
                            i++
                        }
                    }
                }
            }
            return returnValue
        }
    }
}
