/*
 * Forwards native Bluetooth events to the web page in a WebView by building short JavaScript
 * snippets that call handler functions on webapp.IQBLEInterface. Each method turns its Kotlin
 * arguments into JavaScript literals with jsArgs, logs the call, posts the snippet's evaluation to
 * the WebView, and returns a JSResult. That JSResult completes with Unit only after the script has
 * run. The methods share no mutable state. Snippets are queued on the WebView's thread in the
 * order the methods are called.
 */
package com.rm.vcj.webapp.ble

import android.util.Base64
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.rm.vcj.utils.Logger
import com.rm.vcj.webapp.JSInterface
import com.rm.vcj.webapp.JSResult
import com.ixtenex.vexRobotLink.vexDeviceMode
import org.json.JSONObject

/**
 * mWebView must show a page that defines webapp.IQBLEInterface, because every snippet calls a
 * handler on that object.
 */
class IQBLEInterface(override val mWebView: WebView,
                     override val activity: AppCompatActivity) : JSInterface {


    /**
     * Serves as both the log prefix and the property name under webapp in every snippet, so
     * changing it changes which JavaScript object receives the calls.
     */
    override val interfaceName = "IQBLEInterface"

    // Renders a value as a JavaScript argument; strings become quoted, escaped literals
    private val jsArgs: (Any?) -> CharSequence = { arg ->
        when (arg) {
            is String -> JSONObject.quote(arg)
            else -> arg.toString()
        }
    }

    fun onDeviceDisconnect() : JSResult<Unit> {
        // An empty list joins to an empty string, so the handler is called with no arguments.
        val jsParams = emptyList<Any>()
        val jsParamStr = jsParams.joinToString(separator = ", ", transform = jsArgs)

        // The log shows the JavaScript handler name and the exact argument text sent, not the
        // Kotlin method name.
        Logger.debug("$interfaceName.onBLEDeviceDisconnect($jsParamStr)")

        // x == null is true for both null and undefined, so a handler that returns nothing yields
        // false instead of undefined.
        val js = """
        |(function() {
        |   let x = webapp.$interfaceName.onBLEDeviceDisconnect($jsParamStr);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        // The result is returned before the script runs and is completed later from the evaluation
        // callback.
        val res = JSResult<Unit>()
        // WebView methods must be called on the UI thread, and these events may arrive on another
        // thread, so evaluation is posted rather than run directly.
        mWebView.post {
            mWebView.evaluateJavascript(js) {
                // The value returned by the script is ignored
                res.callback(Unit)
            }
        }
        return res
    }

    fun onDeviceConnect(name: String, serial: Long, vexos: String) : JSResult<Unit> {
        // Strings are quoted and escaped, and numbers are left bare; name "IQ", serial 42, vexos
        // "1.0" become "IQ", 42, "1.0".
        val jsParams = listOf(name, serial, vexos)
        val jsParamStr = jsParams.joinToString(separator = ", ", transform = jsArgs)

        Logger.debug("$interfaceName.onBLEDeviceConnect($jsParamStr)")

        val js = """
        |(function() {
        |   let x = webapp.$interfaceName.onBLEDeviceConnect($jsParamStr);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val res = JSResult<Unit>()
        // The callback runs on the UI thread after the page has executed the snippet, and only
        // then does the returned JSResult complete.
        mWebView.post {
            mWebView.evaluateJavascript(js) {
                // The value returned by the script is ignored
                res.callback(Unit)
            }
        }
        return res
    }

    fun onDownloadProgressUpdate(progress: Double, retry: Int, limit: Int) : JSResult<Unit> {
        // Double.toString can produce forms such as 1.0E10, NaN or Infinity, and JavaScript also
        // reads these as numbers; progress 0.5, retry 1, limit 3 become 0.5, 1, 3.
        val jsParams = listOf(progress, retry, limit)
        val jsParamStr = jsParams.joinToString(separator = ", ", transform = jsArgs)

        Logger.debug("$interfaceName.onBLEDownloadProgressUpdate($jsParamStr)")

        val js = """
        |(function() {
        |   let x = webapp.$interfaceName.onBLEDownloadProgressUpdate($jsParamStr);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val res = JSResult<Unit>()
        mWebView.post {
            mWebView.evaluateJavascript(js) {
                // The value returned by the script is ignored
                res.callback(Unit)
            }
        }
        return res
    }

    fun onAdvertisingError(errorCode: Int, sma: Boolean) : JSResult<Unit> {
        // Booleans render as the JavaScript literals true and false, for example 5, true.
        val jsParams = listOf(errorCode, sma)
        val jsParamStr = jsParams.joinToString(separator = ", ", transform = jsArgs)

        Logger.debug("$interfaceName.onBLEAdvertisingError($jsParamStr)")

        val js = """
        |(function() {
        |   let x = webapp.$interfaceName.onBLEAdvertisingError($jsParamStr);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val res = JSResult<Unit>()
        mWebView.post {
            mWebView.evaluateJavascript(js) {
                // The value returned by the script is ignored
                res.callback(Unit)
            }
        }
        return res
    }

    @OptIn(ExperimentalUnsignedTypes::class)
    fun onVexDeviceLost(serial: UInt) : JSResult<Unit> {
        // UInt.toString prints the unsigned decimal value, so the largest serial arrives as
        // 4294967295 rather than -1.
        val jsParams = listOf(serial)
        val jsParamStr = jsParams.joinToString(separator = ", ", transform = jsArgs)

        Logger.debug("$interfaceName.onVEXBLEDeviceLost($jsParamStr)")

        val js = """
        |(function() {
        |   let x = webapp.$interfaceName.onVEXBLEDeviceLost($jsParamStr);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val res = JSResult<Unit>()
        mWebView.post {
            mWebView.evaluateJavascript(js) {
                // The value returned by the script is ignored
                res.callback(Unit)
            }
        }
        return res
    }

    @OptIn(ExperimentalUnsignedTypes::class)
    fun onVexDeviceDiscovered(name: String, version: String, serial: UInt, product: UInt, rssi: Byte) : JSResult<Unit> {
        // rssi is a signed Byte, so a reading of -60 is sent as -60, while serial and product are
        // printed as unsigned.
        val jsParams = listOf(name, version, serial, product, rssi)
        val jsParamStr = jsParams.joinToString(separator = ", ", transform = jsArgs)

        Logger.debug("$interfaceName.onVEXBLEDeviceDiscovered($jsParamStr)")

        val js = """
        |(function() {
        |   let x = webapp.$interfaceName.onVEXBLEDeviceDiscovered($jsParamStr);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val res = JSResult<Unit>()
        mWebView.post {
            mWebView.evaluateJavascript(js) {
                // The value returned by the script is ignored
                res.callback(Unit)
            }
        }
        return res
    }

    @OptIn(ExperimentalUnsignedTypes::class)
    fun onVexDeviceConnect(name: String, serial: UInt, version: String, deviceLocked: Boolean, mode: vexDeviceMode) : JSResult<Unit> {
        // mode is sent as its ordinal, so the page depends on the declaration order of
        // vexDeviceMode's constants, and reordering them changes the numbers it receives.
        val jsParams = listOf(name, serial, version, deviceLocked, mode.ordinal)
        val jsParamStr = jsParams.joinToString(separator = ", ", transform = jsArgs)

        Logger.debug("$interfaceName.onVEXBLEDeviceConnect($jsParamStr)")

        val js = """
        |(function() {
        |   let x = webapp.$interfaceName.onVEXBLEDeviceConnect($jsParamStr);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val res = JSResult<Unit>()
        mWebView.post {
            mWebView.evaluateJavascript(js) {
                // The value returned by the script is ignored
                res.callback(Unit)
            }
        }
        return res
    }

    /**
     * Uses the same empty-argument pattern as onDeviceDisconnect, but calls the separate
     * onVEXBLEDeviceDisconnect handler.
     */
    fun onVexDeviceDisconnect() : JSResult<Unit> {
        val jsParams = emptyList<Any>()
        val jsParamStr = jsParams.joinToString(separator = ", ", transform = jsArgs)

        Logger.debug("$interfaceName.onVEXBLEDeviceDisconnect($jsParamStr)")

        val js = """
        |(function() {
        |   let x = webapp.$interfaceName.onVEXBLEDeviceDisconnect($jsParamStr);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val res = JSResult<Unit>()
        mWebView.post {
            mWebView.evaluateJavascript(js) {
                // The value returned by the script is ignored
                res.callback(Unit)
            }
        }
        return res
    }

    @OptIn(ExperimentalUnsignedTypes::class)
    fun onVexDownloadProgressUpdate(progress: Double, quality: UByte) : JSResult<Unit> {
        // Two literal zeros sit in the positions that onDownloadProgressUpdate uses for retry and
        // limit, and quality comes after them; progress 0.25 with quality 200 becomes 0.25, 0, 0,
        // 200.
        val jsParams = listOf(progress, 0, 0, quality)
        val jsParamStr = jsParams.joinToString(separator = ", ", transform = jsArgs)

        Logger.debug("$interfaceName.onVEXBLEDownloadProgressUpdate($jsParamStr)")

        val js = """
        |(function() {
        |   let x = webapp.$interfaceName.onVEXBLEDownloadProgressUpdate($jsParamStr);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val res = JSResult<Unit>()
        mWebView.post {
            mWebView.evaluateJavascript(js) {
                // The value returned by the script is ignored
                res.callback(Unit)
            }
        }
        return res
    }

    @OptIn(ExperimentalUnsignedTypes::class)
    fun onVEXBLERequestLockCode(serial: UInt) : JSResult<Unit> {
        // The serial is the only argument, printed as an unsigned decimal.
        val jsParams = listOf(serial)
        val jsParamStr = jsParams.joinToString(separator = ", ", transform = jsArgs)

        Logger.debug("$interfaceName.onVEXBLERequestLockCode($jsParamStr)")

        val js = """
        |(function() {
        |   let x = webapp.$interfaceName.onVEXBLERequestLockCode($jsParamStr);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val res = JSResult<Unit>()
        mWebView.post {
            mWebView.evaluateJavascript(js) {
                // The value returned by the script is ignored
                res.callback(Unit)
            }
        }
        return res
    }

    /**
     * Takes no arguments, so the page is only told that the event happened.
     */
    fun onVexLockCodeDisplayed() : JSResult<Unit> {
        val jsParams = emptyList<Any>()
        val jsParamStr = jsParams.joinToString(separator = ", ", transform = jsArgs)

        Logger.debug("$interfaceName.onVEXBLELockCodeDisplayed($jsParamStr)")

        val js = """
        |(function() {
        |   let x = webapp.$interfaceName.onVEXBLELockCodeDisplayed($jsParamStr);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val res = JSResult<Unit>()
        mWebView.post {
            mWebView.evaluateJavascript(js) {
                // The value returned by the script is ignored
                res.callback(Unit)
            }
        }
        return res
    }

    /**
     * Takes no arguments, like onVexLockCodeDisplayed, and calls onVEXBLEDeviceUnlocked.
     */
    fun onVexDeviceUnlocked() : JSResult<Unit> {
        val jsParams = emptyList<Any>()
        val jsParamStr = jsParams.joinToString(separator = ", ", transform = jsArgs)

        Logger.debug("$interfaceName.onVEXBLEDeviceUnlocked($jsParamStr)")

        val js = """
        |(function() {
        |   let x = webapp.$interfaceName.onVEXBLEDeviceUnlocked($jsParamStr);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val res = JSResult<Unit>()
        mWebView.post {
            mWebView.evaluateJavascript(js) {
                // The value returned by the script is ignored
                res.callback(Unit)
            }
        }
        return res
    }

    fun onVEXBLEReceivedUserData(data: ByteArray) : JSResult<Unit> {
        // Flag 0 is Base64.DEFAULT, which wraps lines and ends with a newline. JSONObject.quote
        // escapes those newlines as \n, so the literal stays on one JavaScript line and the page
        // receives the same text.
        val jsParams = listOf(Base64.encodeToString(data, 0))
        val jsParamStr = jsParams.joinToString(separator = ", ", transform = jsArgs)

        // The whole encoded payload is written to the log, so large data gives large log lines.
        Logger.debug("$interfaceName.onVEXBLEReceivedUserData($jsParamStr)")

        val js = """
        |(function() {
        |   let x = webapp.$interfaceName.onVEXBLEReceivedUserData($jsParamStr);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val res = JSResult<Unit>()
        mWebView.post {
            // Completes the result the same way as the other methods, whatever the handler
            // returned.
            mWebView.evaluateJavascript(js) {
                // The value returned by the script is ignored
                res.callback(Unit)
            }
        }
        return res
    }
}
