/*
 * Maps an ack byte to a value; only 118 is success, and any other byte, 255 included, becomes
 * genericError.
 */
package com.ixtenex.vex123_ble

enum class vexAckValue private constructor(val rawValue: UByte) {
    success(118u),
    genericError(255u);

    companion object {
        operator fun invoke(rawValue: UByte) =
            vexAckValue.values().firstOrNull { it.rawValue == rawValue } ?: genericError
    }
}
