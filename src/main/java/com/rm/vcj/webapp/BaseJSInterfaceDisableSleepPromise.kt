package com.rm.vcj.webapp

import com.rm.vcj.extensions.setWakeLock
import kotlinx.coroutines.CoroutineScope

/**
 * Disables the ability of the device to go to sleep
 * The returned block resolves through onSuccess on completion or rejects through onError in case of error
 */
fun BaseJSInterface.DisableSleep(onSuccess: (ret: Any?) -> Unit, onError: (message: String) -> Unit): suspend CoroutineScope.() -> Unit = {
    try {
        activity.setWakeLock(true)
        onSuccess(Unit)
    } catch (e: Throwable) {
        e.printStackTrace()
        // A null exception message falls back to the class name, so the rejection always carries
        // text.
        onError(e.message ?: e::class.java.name)
    }
}
