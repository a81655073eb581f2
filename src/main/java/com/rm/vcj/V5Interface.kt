package com.rm.vcj

import androidx.appcompat.app.AppCompatActivity
import com.ixtenex.vexRobotLink.vexProductTypes

/**
 * The V5 brain link: HardwareInterfaceVEX's calls, for V5 brains only.
 */
class V5Interface(activity: AppCompatActivity) : HardwareInterfaceVEX(activity) {
    override val deviceTypeName: String = "V5"
    override val targetDeviceTypes: Array<vexProductTypes> = arrayOf(vexProductTypes.V5_Brain)
}
