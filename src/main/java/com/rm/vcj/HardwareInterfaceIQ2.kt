package com.rm.vcj

import androidx.appcompat.app.AppCompatActivity
import com.ixtenex.vexRobotLink.vexProductTypes

/**
 * Holds the hosting activity it was built with. Callers judge a connection only by the Boolean
 * that connectToDevice returns, and they start and stop scanning through HardwareInterfaceVEX.
 */
class HardwareInterfaceIQ2(activity: AppCompatActivity) : HardwareInterfaceVEX(activity) {
    override val deviceTypeName: String = "IQ2"
    override val targetDeviceTypes: Array<vexProductTypes> = arrayOf(vexProductTypes.IQ2_Brain)
}
