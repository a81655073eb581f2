/*
 * Reads the current bootloader version from the device interface and resolves with it. Any
 * throwable rejects with its message or class name.
 */
package com.rm.vcj

import com.rm.vcj.utils.Logger

fun bleGetCurrentBootloader(
  jsi: JavaScriptInterface,
  onResolve: (bl: String) -> Unit,
  onReject: (message: String) -> Unit
) {
  try {
    Logger.info("BLEGetCurrentBootloader")
    onResolve(jsi.go123Interface.getCurrentBootloaderVersion())
  } catch (e: Throwable) {
    e.printStackTrace()
    onReject(e.message ?: e.javaClass.name)
  }
}
