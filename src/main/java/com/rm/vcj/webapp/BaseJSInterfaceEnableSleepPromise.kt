package com.rm.vcj.webapp

import com.rm.vcj.extensions.setWakeLock
import kotlinx.coroutines.CoroutineScope

/**
 * Enables the ability of the device to go to sleep again
 * The returned block resolves through onSuccess on completion or rejects through onError in case of error
 */
fun BaseJSInterface.EnableSleep(onSuccess: (ret: Any?) -> Unit, onError: (message: String) -> Unit): suspend CoroutineScope.() -> Unit = {
    try {
        // Mirrors DisableSleep with false; neither block runs until the caller invokes the
        // returned suspend lambda.
        activity.setWakeLock(false)
        onSuccess(Unit)
    } catch (e: Throwable) {
        e.printStackTrace()
        onError(e.message ?: e::class.java.name)
    }
}
