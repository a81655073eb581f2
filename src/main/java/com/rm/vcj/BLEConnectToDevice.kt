/*
 * Asks the device interface to connect to the device at the given index, passing its boolean
 * result to onResolve or any throwable to onReject.
 */
package com.rm.vcj

import com.rm.vcj.utils.Logger

fun bleConnectToDevice(
  jsi: JavaScriptInterface,
  deviceIndex: Int,
  onResolve: (success: Boolean) -> Unit,
  onReject: (message: String) -> Unit
) {
  try {
    Logger.info("BLEConnectToDevice: $deviceIndex")
    onResolve(
      jsi.go123Interface.connectToDevice(
        deviceIndex.toUInt()
      )
    )
  } catch (e: Throwable) {
    e.printStackTrace()
    onReject(e.message ?: e.javaClass.name)
  }
}
