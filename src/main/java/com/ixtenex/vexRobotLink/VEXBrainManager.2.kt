package com.ixtenex.vexRobotLink

/**
 * Maps a status byte from the brain to cdcMessageStatus. Any byte not listed falls back to NackRX,
 * the same result as 255. That includes 207 and everything from 22 to 117.
 */
fun cdcMessageStatusReturn(msg: UByte): cdcMessageStatus {
    when (msg){
        118.toUByte() -> return cdcMessageStatus.AckRx
        206.toUByte() -> return cdcMessageStatus.NackPacketCRC
        255.toUByte() -> return cdcMessageStatus.NackRX
        16.toUByte() -> return cdcMessageStatus.ErrorTimeout
        17.toUByte() -> return cdcMessageStatus.ErrorLinkFailed
        18.toUByte() -> return cdcMessageStatus.ErrorFailedToSend
        19.toUByte() -> return cdcMessageStatus.ErrorMaxRetry
        20.toUByte() -> return cdcMessageStatus.ErrorUSBConnected
        21.toUByte() -> return cdcMessageStatus.ErrorBusy
        208.toUByte() -> return cdcMessageStatus.NackCmdLength
        209.toUByte() -> return cdcMessageStatus.NackSize
        210.toUByte() -> return cdcMessageStatus.NackCRC
        211.toUByte() -> return cdcMessageStatus.NackFile
        212.toUByte() -> return cdcMessageStatus.NackInit
        213.toUByte() -> return cdcMessageStatus.Nackfun
        214.toUByte() -> return cdcMessageStatus.NackAlign
        215.toUByte() -> return cdcMessageStatus.NackAddr
        216.toUByte() -> return cdcMessageStatus.NackIncomplete
        217.toUByte() -> return cdcMessageStatus.NackDirIndex
        218.toUByte() -> return cdcMessageStatus.NackMaxUserFiles
        219.toUByte() -> return cdcMessageStatus.NackFileExists
        else -> return cdcMessageStatus.NackRX
    }
}
/**
 * Holds the same table as cdcMessageStatusReturn, sorted by code. When a code is added, update
 * both functions, or they will disagree.
 */
fun cdcMessageStatusReturnType(value: UByte): cdcMessageStatus {
    return when (value) {
        118.toUByte() -> cdcMessageStatus.AckRx
        255.toUByte() -> cdcMessageStatus.NackRX
        16.toUByte() -> cdcMessageStatus.ErrorTimeout
        17.toUByte() -> cdcMessageStatus.ErrorLinkFailed
        18.toUByte() -> cdcMessageStatus.ErrorFailedToSend
        19.toUByte() -> cdcMessageStatus.ErrorMaxRetry
        20.toUByte() -> cdcMessageStatus.ErrorUSBConnected
        21.toUByte() -> cdcMessageStatus.ErrorBusy
        206.toUByte() -> cdcMessageStatus.NackPacketCRC
        208.toUByte() -> cdcMessageStatus.NackCmdLength
        209.toUByte() -> cdcMessageStatus.NackSize
        210.toUByte() -> cdcMessageStatus.NackCRC
        211.toUByte() -> cdcMessageStatus.NackFile
        212.toUByte() -> cdcMessageStatus.NackInit
        213.toUByte() -> cdcMessageStatus.Nackfun
        214.toUByte() -> cdcMessageStatus.NackAlign
        215.toUByte() -> cdcMessageStatus.NackAddr
        216.toUByte() -> cdcMessageStatus.NackIncomplete
        217.toUByte() -> cdcMessageStatus.NackDirIndex
        218.toUByte() -> cdcMessageStatus.NackMaxUserFiles
        219.toUByte() -> cdcMessageStatus.NackFileExists
        else -> cdcMessageStatus.NackRX
    }
}
