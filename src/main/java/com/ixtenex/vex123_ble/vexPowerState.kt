/*
 * Decodes power-state bytes, and invoke turns any byte other than 0, 1 or 2 into Off.
 */
package com.ixtenex.vex123_ble

enum class vexPowerState(val rawValue: UByte) {
    Off(0u),
    Bootload(1u),
    Reboot(2u);

    companion object {
        operator fun invoke(rawValue: UByte): vexPowerState {
            return values().find { it.rawValue == rawValue } ?: Off
        }
    }
}
