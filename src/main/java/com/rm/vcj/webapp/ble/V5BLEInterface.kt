/*
 * Forwards device events from Kotlin into the loaded web page: each public method turns its
 * arguments into JavaScript literals, builds a call to a matching handler under
 * webapp.V5BLEInterface, logs it and posts it to the WebView's thread for evaluation. Every method
 * returns a JSResult at once and completes it with Unit only when the page has finished evaluating
 * the script. The methods share only the WebView and interfaceName, so they can be called in any
 * order and from any thread.
 */
package com.rm.vcj.webapp.ble

import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.rm.vcj.utils.Logger
import com.rm.vcj.webapp.JSInterface
import com.rm.vcj.webapp.JSResult
import org.json.JSONObject

// Formats a value as a JavaScript argument literal; strings are quoted and escaped.
private val jsArgTransform: (Any?) -> CharSequence = { if (it is String) JSONObject.quote(it) else it.toString() }

/**
 * Implements JSInterface by keeping the WebView and activity given at construction; it holds no
 * other state between calls.
 */
class V5BLEInterface(
    mWebView: WebView,
    activity: AppCompatActivity,
) : JSInterface {
    override val activity: AppCompatActivity = activity
    /**
     * Used both in the debug log text and as the property name the page must expose under its
     * webapp object.
     */
    override val interfaceName: String = "V5BLEInterface"
    override val mWebView: WebView = mWebView

    /**
     * Arguments reach the page in the order name, version, serial, rssi. For example ("V5", "1.2",
     * 42u, -60) becomes "V5", "1.2", 42, -60, with both strings quoted by JSONObject.quote.
     */
    fun onDeviceDiscovered(name: String, version: String, serial: UInt, rssi: Byte): JSResult<Unit> {
        val argumentList = listOf(name, version, serial, rssi)
        val jsArgs = argumentList.joinToString(separator = ", ", transform = jsArgTransform)

        Logger.debug("$interfaceName.onV5BLEDeviceDiscovered($jsArgs)")

        // The loose == null check means a handler that returns null or undefined yields false, so
        // the script always ends with a value.
        val jsCmd = """
        |(function() {
        |   let x = webapp.$interfaceName.onV5BLEDeviceDiscovered($jsArgs);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        // The result is returned before the script runs; callers must wait for its callback rather
        // than assume the page has handled the event.
        val result = JSResult<Unit>()
        // Posting hands evaluateJavascript to the WebView's own thread, which Android requires, so
        // callers on other threads do not touch the view directly.
        mWebView.post(object : Runnable {
            override fun run() {
                mWebView.evaluateJavascript(
                    jsCmd,
                    object : ValueCallback<String> {
                        override fun onReceiveValue(value: String?) {
                            // The value the page returned is ignored; the result is completed with
                            // Unit whether the handler returned true, false or anything else.
                            result.callback(Unit)
                        }
                    }
                )
            }
        })

        return result
    }

    /**
     * The order here differs from onDeviceDiscovered: serial comes before version, so the page
     * handler must take (name, serial, version, deviceLocked). deviceLocked is written as the bare
     * literal true or false.
     */
    fun onDeviceConnect(name: String, serial: UInt, version: String, deviceLocked: Boolean): JSResult<Unit> {
        val argumentList = listOf(name, serial, version, deviceLocked)
        val jsArgs = argumentList.joinToString(separator = ", ", transform = jsArgTransform)

        Logger.debug("$interfaceName.onV5BLEDeviceConnect($jsArgs)")

        val jsCmd = """
        |(function() {
        |   let x = webapp.$interfaceName.onV5BLEDeviceConnect($jsArgs);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        val result = JSResult<Unit>()
        mWebView.post(object : Runnable {
            override fun run() {
                mWebView.evaluateJavascript(
                    jsCmd,
                    object : ValueCallback<String> {
                        override fun onReceiveValue(value: String?) {
                            result.callback(Unit)
                        }
                    }
                )
            }
        })

        return result
    }

    fun onDeviceDisconnect(): JSResult<Unit> {
        // An empty list joins to an empty string, so the page handler is called with no arguments.
        val argumentList = listOf<Any>()
        val jsArgs = argumentList.joinToString(separator = ", ", transform = jsArgTransform)

        Logger.debug("$interfaceName.onV5BLEDeviceDisconnect($jsArgs)")

        val jsCmd = """
        |(function() {
        |   let x = webapp.$interfaceName.onV5BLEDeviceDisconnect($jsArgs);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        val result = JSResult<Unit>()
        mWebView.post(object : Runnable {
            override fun run() {
                mWebView.evaluateJavascript(
                    jsCmd,
                    object : ValueCallback<String> {
                        override fun onReceiveValue(value: String?) {
                            result.callback(Unit)
                        }
                    }
                )
            }
        })

        return result
    }

    /**
     * progress and quality are passed with two literal zeros between them. For example, progress
     * 0.5 and quality 200 produce (0.5, 0, 0, 200), since UByte prints as an unsigned decimal.
     */
    fun onDownloadProgressUpdate(progress: Double, quality: UByte): JSResult<Unit> {
        val argumentList = listOf(progress, 0, 0, quality)
        val jsArgs = argumentList.joinToString(separator = ", ", transform = jsArgTransform)

        Logger.debug("$interfaceName.onV5BLEDownloadProgressUpdate($jsArgs)")

        val jsCmd = """
        |(function() {
        |   let x = webapp.$interfaceName.onV5BLEDownloadProgressUpdate($jsArgs);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        val result = JSResult<Unit>()
        mWebView.post(object : Runnable {
            override fun run() {
                mWebView.evaluateJavascript(
                    jsCmd,
                    object : ValueCallback<String> {
                        override fun onReceiveValue(value: String?) {
                            result.callback(Unit)
                        }
                    }
                )
            }
        })

        return result
    }

    /**
     * Takes no arguments and sends none; it only signals the page.
     */
    fun onLockCodeDisplayed(): JSResult<Unit> {
        val argumentList = listOf<Any>()
        val jsArgs = argumentList.joinToString(separator = ", ", transform = jsArgTransform)

        Logger.debug("$interfaceName.onV5BLELockCodeDisplayed($jsArgs)")

        val jsCmd = """
        |(function() {
        |   let x = webapp.$interfaceName.onV5BLELockCodeDisplayed($jsArgs);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        val result = JSResult<Unit>()
        mWebView.post(object : Runnable {
            override fun run() {
                mWebView.evaluateJavascript(
                    jsCmd,
                    object : ValueCallback<String> {
                        override fun onReceiveValue(value: String?) {
                            result.callback(Unit)
                        }
                    }
                )
            }
        })

        return result
    }

    /**
     * Takes no arguments and sends none, the same as onLockCodeDisplayed, and differs from it only
     * in the handler name.
     */
    fun onDeviceUnlocked(): JSResult<Unit> {
        val argumentList = listOf<Any>()
        val jsArgs = argumentList.joinToString(separator = ", ", transform = jsArgTransform)

        Logger.debug("$interfaceName.onV5BLEDeviceUnlocked($jsArgs)")

        val jsCmd = """
        |(function() {
        |   let x = webapp.$interfaceName.onV5BLEDeviceUnlocked($jsArgs);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        val result = JSResult<Unit>()
        mWebView.post(object : Runnable {
            override fun run() {
                mWebView.evaluateJavascript(
                    jsCmd,
                    object : ValueCallback<String> {
                        override fun onReceiveValue(value: String?) {
                            result.callback(Unit)
                        }
                    }
                )
            }
        })

        return result
    }

    /**
     * Sends only the serial, written as an unsigned decimal; for example, 4294967295u stays
     * 4294967295 rather than becoming -1.
     */
    fun onDeviceLost(serial: UInt): JSResult<Unit> {
        val argumentList = listOf(serial)
        val jsArgs = argumentList.joinToString(separator = ", ", transform = jsArgTransform)

        Logger.debug("$interfaceName.onV5BLEDeviceLost($jsArgs)")

        val jsCmd = """
        |(function() {
        |   let x = webapp.$interfaceName.onV5BLEDeviceLost($jsArgs);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        val result = JSResult<Unit>()
        mWebView.post(object : Runnable {
            override fun run() {
                mWebView.evaluateJavascript(
                    jsCmd,
                    object : ValueCallback<String> {
                        override fun onReceiveValue(value: String?) {
                            result.callback(Unit)
                        }
                    }
                )
            }
        })

        return result
    }
}
