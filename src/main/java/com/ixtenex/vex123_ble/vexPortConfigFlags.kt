package com.ixtenex.vex123_ble

/**
 * These flags are bits to be combined. An enabled, reversed left drive is 0x01 | 0x02 | 0x04 =
 * 0x07. FLAG_DISABLED is zero, so it can only be matched by equality.
 */
enum class vexPortConfigFlags(val type: UByte) {
    FLAG_DISABLED(0x00u),
    FLAG_ENABLED(0x01u),
    FLAG_REVERSE(0x02u),
    // use this for left side dual drive for (arcade).
    FLAG_DRV_LEFT(0x04u),
    // use this for right side dual drive for (arcade).
    FLAG_DRV_RIGHT(0x08u),
    // use this to indicate component is optional and not required for program startup
    FLAG_OPTIONAL(0x10u);

    companion object {
        /**
         * Returns the same number as type. Keep both in step when adding an entry.
         */
        fun RawValue(value: vexPortConfigFlags): UByte{
            return when(value)
            {
                FLAG_DISABLED -> 0u
                FLAG_ENABLED -> 1u
                FLAG_REVERSE -> 2u
                FLAG_DRV_LEFT -> 4u
                FLAG_DRV_RIGHT -> 8u
                FLAG_OPTIONAL -> 16u
            }
        }
    }


}
