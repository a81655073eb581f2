/*
 * Builds a suspend block that resolves through onSuccess with a DeviceInfo holding the Chromebook
 * flag, or rejects through onError on any throwable.
 */
package com.rm.vcj.webapp

import com.rm.vcj.extensions.isChromeOS
import com.rm.vcj.model.DeviceInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Gets the device information
 */
fun BaseJSInterface.getDeviceInformation(onSuccess: (ret: Any?) -> Unit, onError: (message: String) -> Unit): suspend CoroutineScope.() -> Unit = {
    try {
        val di = DeviceInfo(
            chromebook = activity.isChromeOS()
        )
        onSuccess(di)
    } catch (e: Throwable) {
        e.printStackTrace()
        // Falls back to the exception's class name when its message is null, so onError always
        // gets a string.
        onError(e.message ?: e::class.java.name)
    }
}
