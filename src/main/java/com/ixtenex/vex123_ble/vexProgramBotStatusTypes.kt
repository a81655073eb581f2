/*
 * Maps bot status type bytes 1 to 4 to entries through two decoders whose fallbacks differ.
 */
package com.ixtenex.vex123_ble

enum class vexProgramBotStatusTypes(val rawValue: UByte) {
    BOT_STATUS_TYPE_PUCK(1u),
    BOT_STATUS_TYPE_CODE(2u),
    BOT_STATUS_TYPE_ARM(3u),
    BOT_STATUS_TYPE_GO(4u);

    companion object {
        /**
         * Scans values() by rawValue, and unlisted bytes such as 0 or 5 give BOT_STATUS_TYPE_GO.
         */
        operator fun invoke(rawValue: UByte): vexProgramBotStatusTypes {
            return values().find { it.rawValue == rawValue } ?: BOT_STATUS_TYPE_GO
        }

        /**
         * Compares as Int, and unlisted bytes give BOT_STATUS_TYPE_PUCK here, unlike invoke.
         */
        fun fromValue(value: UByte): vexProgramBotStatusTypes {
            return when (value.toInt()) {
                BOT_STATUS_TYPE_PUCK.rawValue.toInt() -> BOT_STATUS_TYPE_PUCK
                BOT_STATUS_TYPE_CODE.rawValue.toInt() -> BOT_STATUS_TYPE_CODE
                BOT_STATUS_TYPE_ARM.rawValue.toInt() -> BOT_STATUS_TYPE_ARM
                BOT_STATUS_TYPE_GO.rawValue.toInt() -> BOT_STATUS_TYPE_GO
                else -> BOT_STATUS_TYPE_PUCK
            }
        }
    }
}
