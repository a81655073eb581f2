/*
 * Logs and stops BLE scanning, then resolves with Unit, or hands any thrown error's message to
 * onError.
 */
package com.rm.vcj

import com.rm.vcj.utils.Logger

internal fun JavaScriptInterface.bleStopScanningPromise(
    onSuccess: (value: Unit) -> Unit,
    onError: (message: String) -> Unit
) {
    try {
        Logger.info("BLEStopScanning")

        go123Interface.stopScanning()

        // Unit only signals that the stop call returned without throwing.
        onSuccess(Unit)
    } catch (e: Throwable) {
        e.printStackTrace()
        onError(e.message ?: e::class.java.name)
    }
}
