/*
 * Names three write targets, AdminRX, UserRX and DataCode, with no attached values.
 */
package com.ixtenex.vexRobotLink

enum class VEX_WriteCharacteristic {
    AdminRX,
    UserRX,
    DataCode
}
