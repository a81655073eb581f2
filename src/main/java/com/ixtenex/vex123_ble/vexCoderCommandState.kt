/*
 * Maps a raw byte to a state; any byte other than 0, 1 or 2 becomes Nothing.
 */
package com.ixtenex.vex123_ble

enum class vexCoderCommandState private constructor(val rawValue: UByte) {
    Nothing(0u),
    Play(1u),
    Pause(2u);

    companion object {
        operator fun invoke(rawValue: UByte) =
            vexCoderCommandState.values().firstOrNull { it.rawValue == rawValue } ?: Nothing
    }
}
