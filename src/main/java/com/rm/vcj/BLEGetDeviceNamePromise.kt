/*
 * Fetches the brain info and reports its name to onSuccess, or passes any thrown error's message
 * to onError.
 */
package com.rm.vcj

import com.rm.vcj.utils.Logger

internal fun JavaScriptInterface.bleGetDeviceNamePromise(
    onSuccess: (value: String?) -> Unit,
    onError: (message: String) -> Unit
) {
    try {
        Logger.info("BLEGetDeviceName")

        val brain = go123Interface.getBrainInfo()

        // A null brain info resolves with a null name, not an error.
        onSuccess(brain?.name)
    } catch (e: Throwable) {
        e.printStackTrace()
        onError(e.message ?: e::class.java.name)
    }
}
