/*
 * Names the device mode bytes, each constant holding its raw value in mode, and fromValue turns a
 * received byte back into a constant.
 */
package com.ixtenex.vexRobotLink

enum class vexDeviceMode(val mode: UByte) {
    Unknown(0x00u), // No Device Mode
    Pair(0xA0u), // Pair Mode
    Connect(0x10u), // Connect Mode
    Update(0x20u), // Firmware Update Mode
    ProdTest(0xF0u), // Production Test
    Identify(0xB0u), // Identify Mode
    ProdTestFail(0xE0u), // Production Test Failed
    ;


    companion object {
        /**
         * Any byte not listed, such as 0x30, yields Unknown, the same as 0x00; a new constant
         * needs its own branch here.
         */
        fun fromValue(value: UByte): vexDeviceMode {
            return when (value) {
                0x00u.toUByte() -> vexDeviceMode.Unknown
                0xA0.toUByte() -> vexDeviceMode.Pair
                0x10.toUByte() -> vexDeviceMode.Connect
                0x20.toUByte() -> vexDeviceMode.Update
                0xF0.toUByte() -> vexDeviceMode.ProdTest
                0xB0.toUByte() -> vexDeviceMode.Identify
                0xE0.toUByte() -> vexDeviceMode.ProdTestFail
                else -> vexDeviceMode.Unknown
            }
        }
    }


    }
