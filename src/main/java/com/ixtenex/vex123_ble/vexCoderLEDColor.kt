/*
 * Maps a raw coder LED color byte to a named color, and any unlisted byte to Off.
 */
package com.ixtenex.vex123_ble

enum class vexCoderLEDColor(val rawValue: UByte) {
    Off(0x0000u),
    Green(0x0001u),
    Red(0x0002u),
    Yellow(0x0003u);

    companion object {
        operator fun invoke(rawValue: UByte) = values().firstOrNull { it.rawValue == rawValue } ?: Off
    }
}
