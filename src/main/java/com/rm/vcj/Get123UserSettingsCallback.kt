/*
 * Hands the received 123 settings to onCompletion unchanged, null included, then sets
 * on123UserSettings to null.
 */
package com.rm.vcj

import com.ixtenex.vex123_ble.vex123RobotUserSettings

internal class Get123UserSettingsCallback(
    private val onCompletion: (vex123RobotUserSettings?)->Unit,
    private val gi: Go123Interface): (vex123RobotUserSettings?)->Unit {

    override fun invoke(settings: vex123RobotUserSettings?) {
        onCompletion(settings)
        gi.on123UserSettings = null
    }

}
