package com.rm.vcj

import androidx.appcompat.app.AppCompatActivity
import com.ixtenex.vexRobotLink.vexProductTypes

/**
 * Holds the hosting activity for the lifetime of this object. Callers learn whether a connection
 * worked only from the Boolean that connectToDevice returns, and scanning is controlled through
 * HardwareInterfaceVEX's paired start and stop calls.
 */
class EXPInterface(activity: AppCompatActivity) : HardwareInterfaceVEX(activity) {
    override val deviceTypeName: String = "EXP"
    override val targetDeviceTypes: Array<vexProductTypes> = arrayOf(vexProductTypes.EXP_Brain)
}
