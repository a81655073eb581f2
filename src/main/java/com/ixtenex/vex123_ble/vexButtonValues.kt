/*
 * Maps button IDs to raw bytes; an unknown byte becomes SET_DEFAULT (255), which SetButonValue
 * ignores since only raw values below 16 set a bit.
 */
package com.ixtenex.vex123_ble

enum class vexButtonValues private constructor(val rawValue: UByte) {
    SET_DEFAULT(255u),
    F_DOWN(0u),
    E_DOWN(1u),
    F_UP(2u),
    E_UP(3u),
    L_DOWN(4u),
    L_UP(5u),
    R_DOWN(6u),
    R_UP(7u),
    L_STICK(8u),
    R_STICK(9u),
    POWER(10u);

    companion object {
        operator fun invoke(rawValue: UByte) =
            vexButtonValues.values().firstOrNull { it.rawValue == rawValue } ?: SET_DEFAULT
    }
}
