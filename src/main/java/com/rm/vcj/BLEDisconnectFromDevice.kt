/*
 * Asks the device interface to disconnect, then resolves with Unit. Any throwable is rejected with
 * its message, or its class name if it has none.
 */
package com.rm.vcj

import com.rm.vcj.utils.Logger

fun bleDisconnectFromDevice(
  jsi: JavaScriptInterface,
  onResolve: (Unit) -> Unit,
  onReject: (String) -> Unit
) {
  try {
    Logger.info("BLEDisconnectFromDevice")
    jsi.go123Interface.disconnectFromDevice()
    onResolve(Unit)
  } catch (e: Throwable) {
    e.printStackTrace()
    onReject(e.message ?: e.javaClass.name)
  }
}
