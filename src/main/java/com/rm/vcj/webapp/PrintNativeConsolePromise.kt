/*
 * Writes msg to the native log at info level and then calls onSuccess. If logging throws, the
 * error is printed and its message or class name goes to onError.
 */
package com.rm.vcj.webapp

import com.rm.vcj.utils.Logger

class PrintNativeConsolePromise(private val onSuccess: (retVal: Unit) -> Unit,
                        private val onError: (err: String) -> Unit,
                        private val msg: String) {
    fun run() {
        try {
            Logger.info(msg)
            onSuccess(Unit)
        }
        catch (e: Throwable) {
            e.printStackTrace()
            onError(e.message ?: (e::class.java.name))
        }
    }
}
