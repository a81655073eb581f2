/*
 * Maps the one-byte result code of a settings update to a status.
 */
package com.ixtenex.vex123_ble

/**
 * Result of a user settings update
 */
enum class vexUserSettingsUpdateStatus(val rawValue: UByte) {
    SUCCESS(0.toUByte()),
    VERSION_ERR(255.toUByte()),
    PARSE_ERROR(254.toUByte()),
    ERROR_UNKNOWN(253.toUByte());

    companion object {
        /**
         * Unlisted codes, such as 1, become ERROR_UNKNOWN, just as 253 does.
         */
        operator fun invoke(rawValue: UByte) =
            vexUserSettingsUpdateStatus.values().find { it.rawValue == rawValue } ?: ERROR_UNKNOWN
    }

}
