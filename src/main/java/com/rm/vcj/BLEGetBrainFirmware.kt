/*
 * Reads the brain firmware version from the device interface and resolves with it. Any throwable
 * rejects with its message or class name.
 */
package com.rm.vcj

import com.rm.vcj.utils.Logger

fun bleGetBrainFirmware(
  jsi: JavaScriptInterface,
  onResolve: (firmware: String) -> Unit,
  onReject: (message: String) -> Unit
) {
  try {
    Logger.info("BLEGetBrainFirmware")
    onResolve(jsi.go123Interface.getBrainFirmwareVersion())
  } catch (e: Throwable) {
    e.printStackTrace()
    onReject(e.message ?: e.javaClass.name)
  }
}
