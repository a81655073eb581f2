/*
 * Single-bit Byte masks for testing system status flags; several names share the same bit value.
 */
package com.ixtenex.vexRobotLink

class VEXSysStatusFlags {
    companion object{
        /**
         * Each mask is 1 shifted left by its bit index, so bit 2 gives 4.
         */
        const val DEVICE_DIRTY: Byte = 1.shl(0).toByte()
        const val FILE_SYS_DIRTY: Byte = 1.shl(1).toByte()
        const val UI_DIRTY: Byte = 1.shl(2).toByte()
        const val VISION_DIRTY: Byte = 1.shl(3).toByte()
        const val PTNR_CNTR_CONNECTED: Byte = 1.shl(4).toByte()
        /**
         * Same bit 4 (value 16) as PTNR_CNTR_CONNECTED, so the two masks are equal.
         */
        const val CNTR_TETHERED: Byte = 1.shl(4).toByte()
        const val VEXNET_ENABLED: Byte = 1.shl(5).toByte()
        const val RADIO_CONNECTED: Byte = 1.shl(5).toByte()
        const val RADIO_LINKED: Byte = 1.shl(6).toByte()
        const val BRAIN_BUTTON_PRESSED: Byte = 1.shl(6).toByte()
        /**
         * Reuses bit 3, the same value 8 as VISION_DIRTY.
         */
        const val RADIO_COMP_CHAN: Byte = 1.shl(3).toByte()
        /**
         * 1 shl 7 is 128, which wraps to -128 as a signed Byte, so every bit-7 mask here holds
         * -128.
         */
        const val RADIO_DLD_CHAN: Byte = 1.shl(7).toByte()
        const val LOW_BATTERY: Byte = 1.shl(7).toByte()
        const val BATTERY_CHARGING: Byte = 1.shl(7).toByte()
        const val BATTERY_BTN_PRESSED: Byte = 1.shl(7).toByte()

    }
}
