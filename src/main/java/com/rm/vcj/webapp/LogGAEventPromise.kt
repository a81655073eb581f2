/*
 * Logs an analytics event named eventName, with parameters parsed from a JSON string into a
 * Bundle, and then calls onSuccess.
 */
package com.rm.vcj.webapp

import android.os.Bundle
import com.rm.vcj.utils.Logger

class LogGAEventPromise(private val onSuccess: (retVal: Unit) -> Unit,
                        private val onError: (err: String) -> Unit,
                        private val eventName: String,
                        private val baseJsInterface: BaseJSInterface,
                        private val jsonParams: String) {
    fun run() {
        try {
            Logger.debug("logEvent:" + eventName)
            // jsonParams is deserialized by gson straight into a Bundle; malformed JSON throws
            // here, so no event is logged and the caller gets onError.
            baseJsInterface.mAnalytics.logEvent(eventName, gson.fromJson<Bundle>(jsonParams, Bundle::class.java))
            onSuccess(Unit)
        }
        catch (e: Throwable) {
            e.printStackTrace()
            onError(e.message ?: (e::class.java.name))
        }
    }
}
