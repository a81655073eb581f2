/*
 * Maps touch LED colours to their one-byte codes and back again.
 */
package com.ixtenex.vex123_ble

/* Supported LED Colors */
enum class vexTouchLEDColorIndex(val rawValue: UByte) {
    Off(0x00.toUByte()),
    Red(0x01.toUByte()),
    Green(0x02.toUByte()),
    Blue(0x03.toUByte()),
    Yellow(0x04.toUByte()),
    Cyan(0x05.toUByte()),
    Magenta(0x06.toUByte()),
    Orange(0x07.toUByte()),
    White(0x08.toUByte()),
    Light_Red(0x0A.toUByte()),
    Light_Green(0x0B.toUByte()),
    Light_Blue(0x0C.toUByte()),
    Red_Green_Blink(0x0D.toUByte()),
    Custom(255.toUByte());

    companion object {
        /**
         * Searches the entries one by one. Any code with no entry, such as 0x09 or 0x80, comes
         * back as Custom, so the byte that was passed in is lost.
         */
        operator fun invoke(rawValue: UByte) = vexTouchLEDColorIndex.values().find { it.rawValue == rawValue } ?: Custom
    }
}
