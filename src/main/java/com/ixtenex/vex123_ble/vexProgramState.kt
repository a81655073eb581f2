/*
 * Decodes program-state bytes: fromValue maps 0 to 4 to End, Stop, Play, Pause and Step, and any
 * other byte, such as 9, to End.
 */
package com.ixtenex.vex123_ble

enum class vexProgramState(val type: UByte) {
    End(0u),
    Stop(1u),
    Play(2u),
    Pause(3u),
    Step(4u);

    companion object {
        fun fromValue(value: UByte): vexProgramState {
            return when (value) {
                0.toUByte() -> End
                1.toUByte() -> Stop
                2.toUByte() -> Play
                3.toUByte() -> Pause
                4.toUByte() -> Step
                else -> End
            }
        }
    }
}
