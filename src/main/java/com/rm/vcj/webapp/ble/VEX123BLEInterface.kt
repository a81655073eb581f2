/*
 * Forwards Bluetooth device events to a page shown in a WebView by turning each Kotlin call into a
 * JavaScript call on webapp.VEX123BLEInterface. Every method takes the same path: it renders its
 * arguments with jsArgs into one comma-separated list, logs the call, wraps the call in a
 * self-invoking script and posts that script to the WebView. Each method returns a JSResult at
 * once, before the script has run, and completes it with Unit when the page returns a value. The
 * class keeps no state between calls and needs no call order of its own.
 */
package com.rm.vcj.webapp.ble

import android.webkit.ValueCallback
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.rm.vcj.utils.Logger
import com.rm.vcj.webapp.JSInterface
import com.rm.vcj.webapp.JSResult
import com.ixtenex.vex123_ble.vexBotCommandStatus
import com.ixtenex.vex123_ble.vexProgramSensorStatus

import org.json.JSONObject

// Renders a value as a JavaScript call argument; strings are quoted and escaped
private val jsArgs: (Any?) -> CharSequence = { arg ->
    when (arg) {
        is String -> JSONObject.quote(arg)
        else -> arg.toString()
    }
}

/**
 * Holds only the WebView and the activity that JSInterface requires, plus the fixed interface
 * name. Each method builds its own script and its own JSResult.
 */
class VEX123BLEInterface(
    override val mWebView: WebView,
    override val activity: AppCompatActivity
) : JSInterface {
    /**
     * This name appears in each log line and is the property looked up on the page's webapp
     * object, so renaming it changes which JavaScript object receives every event.
     */
    override val interfaceName = "VEX123BLEInterface"

    fun onDeviceDiscovered(
        name: String,
        serial: Int,
        productType: UByte,
        mode: UByte,
        version: String,
        rssi: Byte,
        batteryPercent: UByte
    ): JSResult<Unit> {
        // jsArgs quotes the two strings with JSONObject.quote and writes everything else with
        // toString, so the UByte values print unsigned and the Byte rssi keeps its sign. For
        // example, ("Bot", 1234, 2u, 0u, "1.0", -60, 85u) becomes "Bot", 1234, 2, 0, "1.0", -60,
        // 85, and the JavaScript handler receives the values in this positional order.
        val args =
            sequenceOf(
                name,
                serial,
                productType,
                mode,
                version,
                rssi,
                batteryPercent
            ).joinToString(", ", transform = jsArgs)


        // The logged name is the JavaScript handler's onGO123BLE name, not this Kotlin method's
        // name.
        Logger.debug("$interfaceName.onGO123BLEDeviceDiscovered($args)")
        // trimMargin strips each line up to its leading pipe, so the script's indentation here
        // does not matter. Because the wrapper uses loose equality, a handler that returns null or
        // undefined yields false.
        val scr = """
        |(function() {
        |   let x = webapp.${interfaceName}.onGO123BLEDeviceDiscovered($args);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        // Created before posting so the caller can hold it right away; only the evaluation
        // callback below completes it.
        val result = JSResult<Unit>()
        // post queues the work on the WebView's thread, where evaluateJavascript must run, so
        // callers on other threads can use these methods.
        mWebView.post(object : Runnable {
            override fun run() {
                mWebView.evaluateJavascript(scr, object : ValueCallback<String> {
                    override fun onReceiveValue(value: String) {
                        // The returned string is ignored: the result completes with Unit whatever
                        // the handler returned, but only after the script has finished.
                        result.callback(Unit)
                    }
                })
            }
        })
        // Returned before the script runs, so a caller that needs the page to have handled the
        // event must wait on this JSResult.
        return result
    }

    fun onDeviceLost(
        serial: Int
    ): JSResult<Unit> {
        // A single Int is written with toString, so serial 1234 reaches the page as the bare
        // number 1234.
        val args = sequenceOf(
            serial
        ).joinToString(", ", transform = jsArgs)

        Logger.debug("$interfaceName.onGO123BLEDeviceLost($args)")
        val scr = """
            |(function() {
            |   let x = webapp.${interfaceName}.onGO123BLEDeviceLost($args);
            |   return x == null ? false : x;
            |})()
        """.trimMargin()

        val result = JSResult<Unit>()
        mWebView.post(object : Runnable {
            override fun run() {
                mWebView.evaluateJavascript(scr, object : ValueCallback<String> {
                    override fun onReceiveValue(value: String) {
                        result.callback(Unit)
                    }
                })
            }
        })
        return result
    }

    fun onDeviceConnected(
        name: String,
        serial: Int,
        version: String,
        updateMode: Boolean
    ): JSResult<Unit> {
        // updateMode becomes the JavaScript literal true or false, while name and version are
        // passed as quoted strings.
        val args = sequenceOf(
            name,
            serial,
            version,
            updateMode
        ).joinToString(", ", transform = jsArgs)

        Logger.debug("$interfaceName.onGO123BLEDeviceConnected($args)")
        val scr = """
            |(function() {
            |   let x = webapp.${interfaceName}.onGO123BLEDeviceConnected($args);
            |   return x == null ? false : x;
            |})()
        """.trimMargin()

        val result = JSResult<Unit>()
        mWebView.post(object : Runnable {
            override fun run() {
                mWebView.evaluateJavascript(scr, object : ValueCallback<String> {
                    override fun onReceiveValue(value: String) {
                        result.callback(Unit)
                    }
                })
            }
        })
        return result
    }

    fun onDeviceDisconnected(): JSResult<Unit> {
        // joinToString on an empty sequence returns an empty string, so the script calls the
        // handler with no arguments.
        val args = sequenceOf<Any?>(
        ).joinToString(", ", transform = jsArgs)

        Logger.debug("$interfaceName.onGO123BLEDeviceDisconnected($args)")
        val scr = """
            |(function() {
            |   let x = webapp.${interfaceName}.onGO123BLEDeviceDisconnected($args);
            |   return x == null ? false : x;
            |})()
        """.trimMargin()

        val result = JSResult<Unit>()
        mWebView.post(object : Runnable {
            override fun run() {
                mWebView.evaluateJavascript(scr, object : ValueCallback<String> {
                    override fun onReceiveValue(value: String) {
                        result.callback(Unit)
                    }
                })
            }
        })
        return result
    }

    fun onDeviceFWUpdateProgress(progress: Byte): JSResult<Unit> {
        // A Byte is signed, so progress is passed as given in the range -128 to 127; nothing is
        // scaled or clamped here.
        val args = sequenceOf(
            progress
        ).joinToString(", ", transform = jsArgs)

        Logger.debug("$interfaceName.onGO123BLEDeviceFWUpdateProgress($args)")
        val scr = """
            |(function() {
            |   let x = webapp.${interfaceName}.onGO123BLEDeviceFWUpdateProgress($args);
            |   return x == null ? false : x;
            |})()
        """.trimMargin()

        val result = JSResult<Unit>()
        mWebView.post(object : Runnable {
            override fun run() {
                mWebView.evaluateJavascript(scr, object : ValueCallback<String> {
                    override fun onReceiveValue(value: String) {
                        result.callback(Unit)
                    }
                })
            }
        })
        return result
    }

    fun onDeviceFWUpdateComplete(success: Int): JSResult<Unit> {
        // success is passed as a plain integer, and the page's handler decides how to read it.
        val args = sequenceOf(
            success
        ).joinToString(", ", transform = jsArgs)

        Logger.debug("$interfaceName.onGO123BLEDeviceFWUpdateComplete($args)")
        val scr = """
            |(function() {
            |   let x = webapp.${interfaceName}.onGO123BLEDeviceFWUpdateComplete($args);
            |   return x == null ? false : x;
            |})()
        """.trimMargin()

        val result = JSResult<Unit>()
        mWebView.post(object : Runnable {
            override fun run() {
                mWebView.evaluateJavascript(scr, object : ValueCallback<String> {
                    override fun onReceiveValue(value: String) {
                        result.callback(Unit)
                    }
                })
            }
        })
        return result
    }

    fun onDeviceBLUpdateProgress(progress: Byte): JSResult<Unit> {
        // Takes the same path as the firmware progress method but calls the BLUpdate handler; the
        // signed Byte range applies here too.
        val args = sequenceOf(
            progress
        ).joinToString(", ", transform = jsArgs)

        Logger.debug("$interfaceName.onGO123BLEDeviceBLUpdateProgress($args)")
        val scr = """
            |(function() {
            |   let x = webapp.${interfaceName}.onGO123BLEDeviceBLUpdateProgress($args);
            |   return x == null ? false : x;
            |})()
        """.trimMargin()

        val result = JSResult<Unit>()
        mWebView.post(object : Runnable {
            override fun run() {
                mWebView.evaluateJavascript(scr, object : ValueCallback<String> {
                    override fun onReceiveValue(value: String) {
                        result.callback(Unit)
                    }
                })
            }
        })
        return result
    }

    fun onDeviceBLUpdateComplete(success: Int): JSResult<Unit> {
        // Like the firmware completion method, passes the integer unchanged to the BLUpdate
        // completion handler.
        val args = sequenceOf(
            success
        ).joinToString(", ", transform = jsArgs)

        Logger.debug("$interfaceName.onGO123BLEDeviceBLUpdateComplete($args)")
        val scr = """
            |(function() {
            |   let x = webapp.${interfaceName}.onGO123BLEDeviceBLUpdateComplete($args);
            |   return x == null ? false : x;
            |})()
        """.trimMargin()

        val result = JSResult<Unit>()
        mWebView.post(object : Runnable {
            override fun run() {
                mWebView.evaluateJavascript(scr, object : ValueCallback<String> {
                    override fun onReceiveValue(value: String) {
                        result.callback(Unit)
                    }
                })
            }
        })
        return result
    }

    fun onSensorUpdate(sensorData: vexProgramSensorStatus): JSResult<Unit> {
        // The sensor status is not a String, so jsArgs inserts the text of its toString unquoted
        // into the script, and the page receives whatever that text evaluates to in JavaScript.
        val args = sequenceOf(
            sensorData
        ).joinToString(", ", transform = jsArgs)

        Logger.debug("$interfaceName.onGO123BLESensorUpdate($args)")
        val scr = """
            |(function() {
            |   let x = webapp.${interfaceName}.onGO123BLESensorUpdate($args);
            |   return x == null ? false : x;
            |})()
        """.trimMargin()

        val result = JSResult<Unit>()
        mWebView.post(object : Runnable {
            override fun run() {
                mWebView.evaluateJavascript(scr, object : ValueCallback<String> {
                    override fun onReceiveValue(value: String) {
                        result.callback(Unit)
                    }
                })
            }
        })
        return result
    }

    fun onPortsUpdate(portData: vexBotCommandStatus): JSResult<Unit> {
        // As with the sensor update, the port status object is inserted as its toString text
        // without quoting.
        val args = sequenceOf(
            portData
        ).joinToString(", ", transform = jsArgs)

        Logger.debug("$interfaceName.onGO123BLEPortsUpdate($args)")
        val scr = """
            |(function() {
            |   let x = webapp.${interfaceName}.onGO123BLEPortsUpdate($args);
            |   return x == null ? false : x;
            |})()
        """.trimMargin()

        val result = JSResult<Unit>()
        mWebView.post(object : Runnable {
            override fun run() {
                mWebView.evaluateJavascript(scr, object : ValueCallback<String> {
                    override fun onReceiveValue(value: String) {
                        result.callback(Unit)
                    }
                })
            }
        })
        // As in every method here, a completed result shows only that the script ran, not that the
        // handler accepted the data.
        return result
    }
}
