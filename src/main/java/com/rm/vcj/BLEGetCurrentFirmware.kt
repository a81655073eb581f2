/*
 * Reads the current firmware version from the device interface and resolves with it. Any throwable
 * rejects with its message or class name.
 */
package com.rm.vcj

import com.rm.vcj.utils.Logger

fun bleGetCurrentFirmware(
  jsi: JavaScriptInterface,
  onResolve: (fw: String) -> Unit,
  onReject: (message: String) -> Unit
) {
  try {
    Logger.info("BLEGetCurrentFirmware")
    onResolve(jsi.go123Interface.getCurrentFirmwareVersion())
  } catch (e: Throwable) {
    e.printStackTrace()
    onReject(e.message ?: e.javaClass.name)
  }
}
