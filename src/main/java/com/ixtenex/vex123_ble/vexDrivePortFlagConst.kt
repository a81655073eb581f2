/*
 * FLAG_DISABLE, 0x02, is a member field, so reading it needs an instance.
 */
package com.ixtenex.vex123_ble

class vexDrivePortFlagConst {
    val FLAG_DISABLE = (0x02).toUByte()
}
