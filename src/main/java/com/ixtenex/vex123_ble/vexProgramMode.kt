/*
 * Decodes program-mode bytes: fromValue maps 0 to 3 to their entries and any other byte, such as
 * 7, to None.
 */
package com.ixtenex.vex123_ble

enum class vexProgramMode(val type: UByte) {
    None(0u),
    Waiting(1u),
    Ready(2u),
    SingleCmd(3u);

    companion object {
        fun fromValue(value: UByte): vexProgramMode {
            return when (value) {
                0.toUByte() -> None
                1.toUByte() -> Waiting
                2.toUByte() -> Ready
                3.toUByte() -> SingleCmd
                else -> None
            }
        }
    }
}
