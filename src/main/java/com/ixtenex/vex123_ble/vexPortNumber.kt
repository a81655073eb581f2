/*
 * Maps the four ports to zero-based bytes, so PORT_1 is 0 and PORT_4 is 3.
 */
package com.ixtenex.vex123_ble

enum class vexPortNumber(val rawValue: UByte) {
    PORT_1(0u),
    PORT_2(1u),
    PORT_3(2u),
    PORT_4(3u);

    companion object {
        /**
         * Returns the same byte as the entry's rawValue field.
         */
        fun RawValue(value: vexPortNumber): UByte {
            return when (value) {
                PORT_1 -> 0.toUByte()
                PORT_2 -> 1.toUByte()
                PORT_3 -> 2.toUByte()
                PORT_4 -> 3.toUByte()
            }
        }
    }
}
