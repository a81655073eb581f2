/*
 * Ignores the script's return value and completes result with Unit once evaluation finishes.
 */
package com.rm.vcj.webapp

import android.webkit.ValueCallback

class OnAppBecomeActiveCallback(private val result: JSResult<Unit>) : ValueCallback<String> {
    override fun onReceiveValue(returnValue: String?) {
        result.callback(Unit)
    }
}
