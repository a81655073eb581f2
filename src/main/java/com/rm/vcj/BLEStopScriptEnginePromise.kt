/*
 * Logs and stops the script engine, then resolves with Unit, or hands any thrown error's message
 * to onError.
 */
package com.rm.vcj

import com.rm.vcj.utils.Logger

internal fun JavaScriptInterface.bleStopScriptEnginePromise(
    onSuccess: (value: Unit) -> Unit,
    onError: (message: String) -> Unit
) {
    try {
        Logger.info("BLEStopScriptEngine")

        go123Interface.stopScriptEngine()

        // Unit only signals that the stop call returned without throwing.
        onSuccess(Unit)
    } catch (e: Throwable) {
        e.printStackTrace()
        onError(e.message ?: e::class.java.name)
    }
}
