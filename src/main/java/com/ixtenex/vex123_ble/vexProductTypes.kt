/*
 * Maps product-type bytes to entries; invoke scans values() for a matching rawValue, so 0 or any
 * unlisted byte, such as 50, yields Unknown.
 */
package com.ixtenex.vex123_ble

enum class vexProductTypes(val rawValue: UByte) {
    Unknown(0u),
    VEX_GO(49u),
    VEX_123_Puck(65u),
    VEX_Coder(66u),
    Pilot_Smart(74u),
    Pilot(75u),
    Pilot_V2_Retail(76u),
    Pilot_V2_Retail_Smart(77u),
    Pilot_V2_Edu(78u),
    V5_Brain(85u);

    companion object {
        operator fun invoke(rawValue: UByte): vexProductTypes {
            return values().find { it.rawValue == rawValue } ?: Unknown
        }
    }
}
