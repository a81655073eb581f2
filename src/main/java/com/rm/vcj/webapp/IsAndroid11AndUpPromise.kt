/*
 * Tells the caller through onSuccess whether the device runs Android 11 (API R) or later, and
 * sends any throwable to onError as its message or class name.
 */
package com.rm.vcj.webapp

import android.os.Build

class IsAndroid11AndUpPromise(private val onSuccess: (retVal: Boolean) -> Unit,
                        private val onError: (err: String) -> Unit) {
    fun run() {
        try {
            var retVal= Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            onSuccess(retVal)
        }
        catch (e: Throwable) {
            e.printStackTrace()
            onError(e.message ?: (e::class.java.name))
        }
    }
}
