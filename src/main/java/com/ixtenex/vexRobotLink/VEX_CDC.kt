/*
 * Collects the constants and small holder types of a framed command protocol: header bytes, status
 * and NACK byte codes, option flags, VID bytes, flash layout sizes, and command codes paired with
 * a reply length. The command entries are shared vexcdc_type objects kept in companion objects.
 * Each VEX_CDC instance carries its own VEX_CRC generator and mutable download and status fields.
 * Two IsCommand checks test a command byte against the codes listed in ECMDS and TYPES.
 */
package com.ixtenex.vexRobotLink

class VEX_CDC {
    companion object {
        val HEADERS = ubyteArrayOf(0xC9u,0x36u,0xB8u,0x47u)
        val HEADERR = ubyteArrayOf(0xAAu,0x55u)
        /**
         * Equals the byte count of HEADERS, so keep the two in step if the header changes.
         */
        const val HEADERS_LENGTH = 4
        /**
         * These three status codes share a low byte of 0xFF and differ only in the high byte
         * (0x01, 0x02, 0x03).
         */
        const val STATUS_TIMEOUT: Short = 0x01FF
        const val STATUS_DISCONNECT: Short = 0x02FF
        const val STATUS_CONNECT_ERR: Short = 0x03FF
        /**
         * STATUS_GOOD and STATUS_FAIL have the same byte values as CDC2_ACK and CDC2_NACK below.
         */
        const val STATUS_GOOD = 0x76.toByte()
        const val STATUS_FAIL = 0xFF.toByte()
        const val STATUS_WACK = 0xFE.toByte()
        const val SYS_ADDRESS = 0
        const val USR_ADDRESS = 0
        const val PRODUCT_V5_BRAIN = 0x10.toByte()
        const val PRODUCT_V5_CTRLR = 0x11.toByte()
        /**
         * At this chunk size, a file of USER_FLASH_MAX_FILE_SIZE takes 0x200000 / 0x1000 = 512
         * chunks.
         */
        const val USER_PROG_CHUNK_SIZE = 0x1000;// (4096)
        const val USER_FLASH_MAX_FILE_SIZE = 0x200000;// (2MiB)
        /**
         * The user code start sits 0x400000 bytes (4 MiB) above USER_FLASH_SYS_CODE_START.
         */
        const val USER_FLASH_USR_CODE_START = 0x3800000;// (56MiB)
        const val USER_FLASH_SYS_CODE_START = 0x3400000;// (52MiB)
        const val FILE_TARGET_QSPI = 1.toByte();
        const val FILE_TARGET_DDR = 0.toByte();
        const val FILE_FUNC_SAVE = 1.toByte();
        const val FILE_FUNC_READ = 2.toByte();
        /**
         * Unix time in seconds of the epoch in the name; subtracting it from a Unix timestamp
         * gives seconds counted from that epoch.
         */
        const val J2000_EPOCH = 946684800;
    }
    class ECMDS {
        // File commands (0x10 ~ 0x1C), SYS_STATUS (0x20) or factory ping/pong (0xF4 ~ 0xF5)
        fun IsCommand(cmd: UByte): Boolean {
            // This is an instance member, so a caller needs an ECMDS object. For example, 0x13
            // (FILE_WRITE) and 0xF4 give true and 0x1D gives false. The KEYVALUE codes 0x2E and
            // 0x2F also give false, because they lie outside every range checked.
            return ((cmd.toUInt() >= 0x10u) && (cmd.toUInt() <= 0x1Cu)) || (cmd.toUInt() == 0x20u) || ((cmd.toUInt() >= 0xF4u) && (cmd.toUInt() <= 0xF5u))
        }
        /**
         * Each entry is a single shared vexcdc_type with var fields, so assigning to cmd or
         * replyLength here changes it for every user of the constant.
         */
        companion object {
            /* CMD Range - (0x10 ~ 0x1C) */
            val FILE_CTRL = vexcdc_type(0x10u,8);
            val FILE_INIT = vexcdc_type(0x11u,8)
            val FILE_EXIT = vexcdc_type(0x12u,8)
            val FILE_WRITE = vexcdc_type(0x13u,8)
            val FILE_READ = vexcdc_type(0x14u,0)
            val FILE_LINK = vexcdc_type(0x15u,8)
            val FILE_DIR = vexcdc_type(0x16u,10)
            val FILE_DIR_ENTRY = vexcdc_type(0x17u,57)
            val FILE_LOAD = vexcdc_type(0x18u,8)
            val FILE_GET_INFO = vexcdc_type(0x19u,57)
            val FILE_SET_INFO = vexcdc_type(0x1Au,8)
            val FILE_ERASE = vexcdc_type(0x1Bu,8)
            val FILE_USER_STAT = vexcdc_type(0x1Cu,8)
            val SYS_STATUS = vexcdc_type(0x20u,65535)
            val KEYVALUE_LOAD = vexcdc_type(0x2Eu,65535)
            val KEYVALUE_SAVE = vexcdc_type(0x2Fu,65535)
            val FACTORY_PING = vexcdc_type(0xF4u,8)
            val FACTORY_PONG = vexcdc_type(0xF5u,65535)
        }

    }
    /**
     * Byte codes of acknowledge and negative-acknowledge replies; 0xCE and 0xD0 to 0xDB match the
     * state bytes of the Nack entries in cdcMessageStatus.
     */
    class CDC2_ACK_TYPES {
        companion object {
            const val CDC2_ACK = 0x76.toByte()
            const val CDC2_NACK = 0xFF.toByte()
            const val CDC2_NACK_PACKET_CRC = 0xce.toByte()
            const val CDC2_NACK_CMD_LENGTH = 0xd0.toByte()
            const val CDC2_NACK_SIZE = 0xd1.toByte()
            const val CDC2_NACK_CRC = 0xd2.toByte()
            const val CDC2_NACK_FILE = 0xd3.toByte()
            const val CDC2_NACK_INIT = 0xd4.toByte()
            const val CDC2_NACK_FUNC = 0xd5.toByte()
            const val CDC2_NACK_ALIGN = 0xd6.toByte()
            const val CDC2_NACK_ADDR = 0xd7.toByte()
            const val CDC2_NACK_INCOMPLETE = 0xd8.toByte()
            const val CDC2_NACK_DIR_INDEX = 0xd9.toByte()
            const val CDC2_NACK_MAX_USER_FILES = 0xda.toByte()// maximum number of user files has been reached
            const val CDC2_NACK_FILE_EXISTS = 0xdb.toByte()// at least one user file with the specified vid/name exists
            const val CDC2_NACK_FILE_SYS_FULL = 0xdc.toByte()// file system storage is full, and can't handle the requested write
        }
    }
    /**
     * Option bytes reuse values across commands: 0x01 is both FILE_OVERWRITE and EXIT_RUN, and
     * 0x80 is both ERASE_AL_BNAME and LOAD_STOP. A value therefore reads only in the context of
     * its command.
     */
    class OPTIONS {
        companion object {
            const val FILE_OVERWRITE = 0x01.toByte();
            const val ERASE_AL_BNAME = 0x80.toByte();
            const val LOAD_STOP = 0x80.toByte();
            const val EXIT_RUN = 0x01.toByte();
            const val EXIT_HALT = 0x03.toByte();
        }
    }
    /**
     * DEV1 to DEV6 step by 0x08 from 0x10 to 0x38, and VEXVM at 0x40 continues that step.
     */
    class VID {
        companion object {
            const val DEV1: Byte = 0x10
            const val DEV2: Byte = 0x18
            const val DEV3: Byte = 0x20
            const val DEV4: Byte = 0x28
            const val DEV5: Byte = 0x30
            const val DEV6: Byte = 0x38
            const val VEXVM: Byte = 0x40
            const val USER: Byte = 0x01
            const val VEX: Byte = 0xF0.toByte()
            const val caseSYS: Byte = 0x0F
            const val UNDEFINED: Byte = 0xF1.toByte()
        }
    }
    /**
     * Mutable pair of a timeout and an expected reply byte count; both start from the constructor
     * arguments and can be reassigned later.
     */
    class vexcdc_writeOptions(timeout:Int, replyBytes:Int) {
        var timeout: Int;
        var replyBytes: Int;
        init {
            this.timeout = timeout;
            this.replyBytes = replyBytes;
        }
    }
    /**
     * Pairs a command byte with its listed reply length; the companion tables in ECMDS and TYPES
     * are built from these.
     */
    class vexcdc_type(cmd: UByte, replyLength: Int) {
        var cmd: UByte;
        var replyLength: Int;
        init {
            this.cmd = cmd
            this.replyLength = replyLength;
        }
    }
    /**
     * Stores the passed array reference itself, so later changes the caller makes to that array
     * show up in data.
     */
    class vexcdc_message(data: UByteArray, replyLength: Int) {
        var data: UByteArray;
        var replyLength: Int;

        init {
            this.data = data
            this.replyLength = replyLength;
        }
    }
    class TYPES {
        companion object {
            val USER_CDC = vexcdc_type(0x56u,0)
            val QUERY1 = vexcdc_type(0x21u,14)
            val SYSTEM_VERSION = vexcdc_type(0xA4u,12)
            val ACK = vexcdc_type(0x33u,5)
        }
        /**
         * Returns true for exactly the four cmd bytes of the TYPES companion entries; like the
         * ECMDS check, it needs an instance to call.
         */
        fun IsCommand(cmd: UByte) : Boolean {
            return (cmd.toUInt() == 0x56u) || (cmd.toUInt() == 0x21u) || (cmd.toUInt() == 0xA4u) || (cmd.toUInt() == 0x33u)
        }
    }
    /**
     * Each VEX_CDC gets its own generator, whose lookup tables are built on its first crc32 or
     * crc16 call.
     */
    public var crcgen: VEX_CRC = VEX_CRC();

    public var vex_version: UInt = 0u;
    public var file_version: UInt = 1u;
    public var downloadAddress: UInt = 0u;
    public var downloadTarget: UInt = 0u;
    public var downloadAutorun: UInt = 0u;
    public var lastStatus: UByte = 0u;

}
