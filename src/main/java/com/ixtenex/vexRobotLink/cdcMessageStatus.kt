package com.ixtenex.vexRobotLink

enum class cdcMessageStatus(val state:UByte) {
    AckRx(0x76u),
    NackRX(0xffu),
    /**
     * Codes 0x10 to 0x15 lie outside the 0xCE to 0xDB nack range, so they cannot collide with it.
     */
    ErrorTimeout(0x10u),
    ErrorLinkFailed(0x11u),
    ErrorFailedToSend(0x12u),
    ErrorMaxRetry(0x13u),
    ErrorUSBConnected(0x14u),
    ErrorBusy(0x15u),
    NackPacketCRC(0xCEu),//CRC16 Failed
    NackCmdLength(0xd0u),//CDC2_RX_CMD_LENGTH
    NackSize(0xd1u),//CDC2_RX_SIZE
    NackCRC(0xd2u),//CDC2_RX_CRC
    NackFile(0xd3u),//CDC2_RX_FILE
    NackInit(0xd4u),//CDC2_RX_INIT Not initialized before writing
    Nackfun(0xd5u),//CDC2_RX_FUNC
    NackAlign(0xd6u),//CDC2_RX_ALIGN
    NackAddr(0xd7u),//CDC2_RX_ADDR
    NackIncomplete(0xD8u),
    NackDirIndex(0xD9u),// Directory/Index out of range
    NackMaxUserFiles(0xdau),// maximum number of user files has been reached
    NackFileExists(0xdbu),// at least one user file with the specified vid/name exists
    }
