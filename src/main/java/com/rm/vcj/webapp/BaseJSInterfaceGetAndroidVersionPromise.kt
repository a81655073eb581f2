package com.rm.vcj.webapp

import android.os.Build
import kotlinx.coroutines.CoroutineScope

/**
 * Gets the Android version
 * The returned block resolves through onSuccess to the Android SDK version or rejects through onError in case of error
 */
fun getAndroidVersion(onSuccess: (ret: Any?) -> Unit, onError: (message: String) -> Unit): suspend CoroutineScope.() -> Unit = {
    try {
        // Needs no BaseJSInterface receiver; resolves the integer API level, for example 34 on
        // Android 14.
        onSuccess(Build.VERSION.SDK_INT)
    } catch (e: Throwable) {
        e.printStackTrace()
        onError(e.message ?: e::class.java.name)
    }
    Unit
}
