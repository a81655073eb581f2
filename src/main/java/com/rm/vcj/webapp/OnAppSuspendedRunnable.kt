/*
 * Evaluates the script jsFun in the interface's WebView and completes result through
 * OnAppSuspendedCallback. Being a Runnable, it can be posted to the WebView's thread, where
 * evaluateJavascript has to run.
 */
package com.rm.vcj.webapp

class OnAppSuspendedRunnable(private val jsInterface: JSInterface,
                             private val jsFun: String,
                             private val result: JSResult<Unit>) : Runnable {
    override fun run() {
        jsInterface.mWebView.evaluateJavascript(jsFun, OnAppSuspendedCallback(result))
    }
}
