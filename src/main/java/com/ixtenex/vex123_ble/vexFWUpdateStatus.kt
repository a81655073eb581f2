/*
 * Names firmware update results by raw byte. Codes up to 0x16 are update-protocol results, and
 * codes from 0x80 up are Android bridge results. invoke turns a received byte back into an entry.
 */
package com.ixtenex.vex123_ble

enum class vexFWUpdateStatus(val rawValue: UByte) {
    /*
     * VEX update specific return values
     */
    OAD_SUCCESS((0x00).toUByte()),
    OAD_CRC_ERR((0x01).toUByte()),
    OAD_FLASH_ERR((0x02).toUByte()),
    OAD_BUFFER_OFL((0x03).toUByte()),
    OAD_ALREADY_STARTED((0x04).toUByte()),
    OAD_NOT_STARTED((0x05).toUByte()),
    OAD_DL_NOT_COMPLETE((0x06).toUByte()),
    OAD_NO_RESOURCES((0x07).toUByte()),
    OAD_IMAGE_TOO_BIG((0x08).toUByte()),
    OAD_INCOMPATIBLE_IMAGE((0x09).toUByte()),
    /**
     * The codes jump from 0x09 to 0x10, so 0x0A through 0x0F match no entry.
     */
    OAD_INVALID_FILE((0x10).toUByte()),
    OAD_ICOMPATIBLE_FILE((0x11).toUByte()),
    OAD_AUTH_FAIL((0x12).toUByte()),
    OAD_EXT_NOT_SUPPORTED((0x13).toUByte()),
    OAD_DL_COMPLETE((0x14).toUByte()),
    OAD_CCCD_NOT_ENABLED((0x15).toUByte()),
    OAD_IM_ID_TIMEOUT((0x16).toUByte()),
    /*
    * Android bridge return values
    * */
    Success(((0x80).toUByte())),
    ConnectionLost(((0x81).toUByte())),
    BadRF(((0x82).toUByte())),
    FileError(((0x83).toUByte())),
    downloadAborted(((0x84).toUByte())),
    CommunicationFailure(((0x85).toUByte())),
    FileNotFound(((0x86).toUByte()));

    companion object {
        /**
         * An unlisted byte, e.g. 0x0A or 0x87, resolves to OAD_CRC_ERR, so it reads as a failure,
         * never as success.
         */
        operator fun invoke(rawValue: UByte) = values().firstOrNull { it.rawValue == rawValue } ?: OAD_CRC_ERR
    }
}
