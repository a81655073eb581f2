/*
 * Turns coder user settings into a map holding only the "timeout" key, and passes null through
 * unchanged.
 */
package com.rm.vcj

import com.ixtenex.vex123_ble.CoderUserSettings

class BLEGetCoderUserSettingsResolver(private val resolve: (settings: Map<String, Any>?) -> Unit) {
  operator fun invoke(settings: CoderUserSettings?) {
    if (settings == null) {
      resolve(null)
      return
    }
    resolve(
      mapOf(
        "timeout" to settings.idleTimeout
      )
    )
  }
}
