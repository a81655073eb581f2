/*
 * Compares the 123 robot settings it receives with the requested idle timeout and sound volume. It
 * passes true to onCompletion only when both values match, and null settings count as a failure.
 * Every path clears updateVolumeConnectionTarget.
 */
package com.rm.vcj

import com.rm.vcj.utils.Logger
import com.ixtenex.vex123_ble.vex123RobotUserSettings

internal class Change123UserSettingsCallback(
    private val timeout: UInt,
    private val volume: UByte,
    private val gi: Go123Interface,
    private val onCompletion: (Boolean) -> Unit): (vex123RobotUserSettings?)->Unit {

    override fun invoke(settings: vex123RobotUserSettings?) {
        Logger.info("checking new 123 settings")
        if (settings != null) {
            if (settings.idleTimeout == timeout && settings.soundVolume == volume) {
                gi.updateVolumeConnectionTarget = false
                onCompletion(true)
            } else {
                gi.updateVolumeConnectionTarget = false
                onCompletion(false)
            }
        } else {
            gi.updateVolumeConnectionTarget = false
            onCompletion(false)
        }
        // This runs after onCompletion, so a handler that onCompletion puts into on123UserSettings
        // is cleared here.
        gi.on123UserSettings = null
    }
}
