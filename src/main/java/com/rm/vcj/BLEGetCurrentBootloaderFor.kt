/*
 * Resolves with the current bootloader version for a given product type, or rejects with the
 * throwable's message or class name.
 */
package com.rm.vcj

import com.rm.vcj.utils.Logger
import com.ixtenex.vex123_ble.vexProductTypes

fun bleGetCurrentBootloaderFor(
  jsi: JavaScriptInterface,
  deviceType: Int,
  onResolve: (bl: String) -> Unit,
  onReject: (message: String) -> Unit
) {
  try {
    Logger.info("BLEGetCurrentBootloaderFor")
    // toUByte keeps only the low eight bits, so a deviceType of 257 becomes 1.
    onResolve(jsi.go123Interface.getCurrentBootloaderVersion(vexProductTypes(deviceType.toUByte())))
  } catch (e: Throwable) {
    e.printStackTrace()
    onReject(e.message ?: e.javaClass.name)
  }
}
