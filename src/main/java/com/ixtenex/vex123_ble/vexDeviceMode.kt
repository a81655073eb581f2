/*
 * Maps a raw device mode byte to a named mode, and any unlisted byte, e.g. 0x11, to Unknown.
 */
package com.ixtenex.vex123_ble

enum class vexDeviceMode(val rawValue: UByte) {
    Unknown((0x00).toUByte()),
    Pair(((0xA0).toUByte())),
    Connect(((0x10).toUByte())),
    Update(((0x20).toUByte())),
    ProdTest(((0xF0).toUByte())),
    Identify(((0xB0).toUByte())),
    ProdTestFail(((0xE0).toUByte()));

    companion object {
        operator fun invoke(rawValue: UByte) = values().firstOrNull { it.rawValue == rawValue } ?: Unknown
    }
}
