/*
 * Turns robot user settings into a map with "timeout" and "volume" keys for the callback, and
 * passes null through unchanged.
 */
package com.rm.vcj

import com.ixtenex.vex123_ble.vex123RobotUserSettings

class BLEGet123UserSettingsResolver(private val resolve: (settings: Map<String, Any>?) -> Unit) {
  operator fun invoke(settings: vex123RobotUserSettings?) {
    if (settings == null) {
      resolve(null)
      return
    }
    resolve(
      mapOf(
        "timeout" to settings.idleTimeout,
        "volume" to settings.soundVolume
      )
    )
  }
}
