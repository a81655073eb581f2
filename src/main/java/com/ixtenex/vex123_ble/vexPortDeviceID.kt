/*
 * Maps port device ID bytes to enum entries. It has two lookups from a byte to an entry and one
 * from an entry back to its byte.
 */
package com.ixtenex.vex123_ble

enum class vexPortDeviceID(val rawValue: UByte) {
    Unknown(0x00u),
    Magnet(0x10u),
    Motor(0x20u),
    Pot(0x40u),
    Bumper(0x80u),
    DriveTrain(0xA0u),
    TouchRGB(0xB0u),
    Sound(0xC0u),
    Drive123(0xD0u),
    Motor123(0xE0u);

    companion object {
        // Unknown raw values fall back to Unknown
        operator fun invoke(rawValue: UByte) = values().firstOrNull { it.rawValue == rawValue } ?: Unknown

        /**
         * fromValue covers only the six codes from 0x00 to 0xA0. Any other byte, 0xB0 included,
         * gives Unknown, whereas invoke matches all ten entries.
         */
        fun fromValue(value: UByte): vexPortDeviceID {
            return when (value){
                                0x00.toUByte() -> Unknown
                                0x10.toUByte() -> Magnet
                                0x20.toUByte() -> Motor
                                0x40.toUByte() -> Pot
                                0x80.toUByte() -> Bumper
                                0xA0.toUByte() -> DriveTrain
                                else -> Unknown

            }
        }
            /**
             * RawValue returns the same byte as each entry's rawValue; for example, Sound gives
             * 0xC0.
             */
            fun RawValue(value: vexPortDeviceID): UByte {
                return when (value) {
                    Unknown -> 0x00u
                    Magnet -> 0x10u
                    Motor -> 0x20u
                    Pot -> 0x40u
                    Bumper -> 0x80u
                    DriveTrain -> 0xA0u
                    TouchRGB -> 0xB0u
                    Sound -> 0xC0u
                    Drive123 -> 0xD0u
                    Motor123 -> 0xE0u
                }
            }
        }

}
