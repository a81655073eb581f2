/*
 * Holds the flag bytes 1 and 2 used by sensor register set and get commands.
 */
package com.ixtenex.vex123_ble

class SensorRegConst {
    companion object {
        val REG_CMD_FLAG_SET_REG  = 1.toUByte()
        val REG_CMD_FLAG_GET_REG  = 2.toUByte()
    }
}
