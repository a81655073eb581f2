/*
 * Resolves with the current firmware version for a given product type, or rejects with the
 * throwable's message or class name.
 */
package com.rm.vcj

import com.rm.vcj.utils.Logger
import com.ixtenex.vex123_ble.vexProductTypes

fun bleGetCurrentFirmwareFor(
  jsi: JavaScriptInterface,
  deviceType: Int,
  onResolve: (fw: String) -> Unit,
  onReject: (message: String) -> Unit
) {
  try {
    Logger.info("BLEGetCurrentFirmwareFor")
    // toUByte keeps only the low eight bits, so a deviceType of 257 becomes 1.
    onResolve(jsi.go123Interface.getCurrentFirmwareVersion(vexProductTypes(deviceType.toUByte())))
  } catch (e: Throwable) {
    e.printStackTrace()
    onReject(e.message ?: e.javaClass.name)
  }
}
