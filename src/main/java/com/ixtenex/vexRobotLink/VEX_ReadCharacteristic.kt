/*
 * Names the one read target, DataCode, with no values or methods attached.
 */
package com.ixtenex.vexRobotLink

enum class VEX_ReadCharacteristic {
    DataCode
}
