/*
 * Decodes config preset bytes; invoke returns NO_CONFIG for 255 and for any unlisted byte, such as
 * 4.
 */
package com.ixtenex.vex123_ble

enum class vexRobotConfigPreset(val rawValue: UByte) {
    CUSTOM_CONFIG(0u),
    GO_CODE_BASE(1u),
    GO_ARM(2u),
    GO_CONTROL(3u),
    BOT_123(17u),
    AUTO_CONFIG(250u),
    NO_CONFIG(255u);

    companion object {
        operator fun invoke(rawValue: UByte): vexRobotConfigPreset {
            return values().find { it.rawValue == rawValue } ?: NO_CONFIG
        }
    }
}
