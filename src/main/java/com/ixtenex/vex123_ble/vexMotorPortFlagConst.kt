/*
 * Bit masks for motor port flags. Each nonzero mask is one bit, so masks combine by OR; timeout
 * plus stall gives 0x11.
 */
package com.ixtenex.vex123_ble

class vexMotorPortFlagConst {


    companion object {
        val FLAG_NONE: UByte = 0u
        val FLAG_TIMEOUT: UByte = 0x01u
        val FLAG_DEV_ERROR: UByte = 0x02u
        val FLAG_OVERCURRENT: UByte = 0x04u
        val FLAG_OVERRANGE: UByte = 0x08u
        val FLAG_STALL: UByte = 0x10u
        val FLAG_DONE: UByte = 0x80u
    }
}
