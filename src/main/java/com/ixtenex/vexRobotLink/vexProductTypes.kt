/*
 * Names the product type bytes, each constant holding its raw value in type, and fromValue maps a
 * received byte back to a constant. The when in fromValue repeats every constructor value by hand,
 * so a new constant needs a matching branch there or it decodes as Unknown.
 */
package com.ixtenex.vexRobotLink

enum class vexProductTypes
(val type: UByte) {
    Unknown(0x00u),
    VEX_GO(0x31u),
    VEX_123_Puck(0x41u),
    VEX_Coder(0x42u),
    Pilot_Smart(0x4Au),
    Pilot(0x4Bu),
    Pilot_V2_Retail(0x4Cu),
    Pilot_V2_Retail_Smart(0x4Du),
    Pilot_V2_Edu(0x4Eu),
    V5_Brain(0x10u),
    V5_Controller(0x02u),
    IQ2_Brain(0x20u),
    IQ2_Controller(0x21u),
    EXP_Brain(0x60u),
    EXP_Controller(0x61u)

    ;


    companion object {
        /**
         * Any byte not listed, such as 0x50, falls to Unknown, which 0x00 also returns, so callers
         * can't tell an unlisted product from a zero byte.
         */
        fun fromValue(value: UByte): vexProductTypes {
            return when (value) {
                0x00u.toUByte() -> vexProductTypes.Unknown
                0x31u.toUByte() -> vexProductTypes.VEX_GO
                0x41u.toUByte() -> vexProductTypes.VEX_123_Puck
                0x42u.toUByte() -> vexProductTypes.VEX_Coder
                0x4Au.toUByte() -> vexProductTypes.Pilot_Smart
                0x4Bu.toUByte() -> vexProductTypes.Pilot
                0x4Cu.toUByte() -> vexProductTypes.Pilot_V2_Retail
                0x4Du.toUByte() -> vexProductTypes.Pilot_V2_Retail_Smart
                0x4Eu.toUByte() -> vexProductTypes.Pilot_V2_Edu
                0x10u.toUByte() -> vexProductTypes.V5_Brain
                0x02u.toUByte() -> vexProductTypes.V5_Controller
                0x20u.toUByte() -> vexProductTypes.IQ2_Brain
                0x21u.toUByte() -> vexProductTypes.IQ2_Controller
                0x60u.toUByte() -> vexProductTypes.EXP_Brain
                0x61u.toUByte() -> vexProductTypes.EXP_Controller
                else -> vexProductTypes.Unknown
            }
        }
    }


}
