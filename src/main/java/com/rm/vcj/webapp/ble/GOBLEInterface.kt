/*
 * Forwards Bluetooth device events from Kotlin into a web app running inside a WebView. Each
 * method turns its arguments into JavaScript argument text through jsArgs, logs the call, and
 * builds a self-invoking script that calls the matching onGO123BLE handler on
 * webapp.GOBLEInterface. It then posts that script to the WebView's thread. Each method returns a
 * JSResult<Unit> at once, and its callback fires with Unit after the script has run. The only
 * state the methods share is the WebView and interfaceName.
 */
package com.rm.vcj.webapp.ble

import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.rm.vcj.utils.Logger
import com.rm.vcj.webapp.JSInterface
import com.rm.vcj.webapp.JSResult
import com.rm.vcj.webapp.jsArgs
import com.ixtenex.vex123_ble.vexBotCommandStatus
import com.ixtenex.vex123_ble.vexProgramSensorStatus

/**
 * Every script in this class runs in mWebView, which is supplied by the caller.
 */
class GOBLEInterface(
    override val mWebView: WebView,
    override val activity: AppCompatActivity
) : JSInterface {
    /**
     * The same text goes into both the log message and the JavaScript path, so changing it changes
     * which webapp property each script looks up.
     */
    override val interfaceName: String = "GOBLEInterface"

    /**
     * The order of the list below sets the order of the JavaScript arguments, so the web handler
     * must accept name, serial, productType, mode, version, rssi and batteryPercent in that order.
     */
    fun onDeviceDiscovered(
        name: String,
        serial: Int,
        productType: UByte,
        mode: UByte,
        version: String,
        rssi: Byte,
        batteryPercent: UByte,
    ): JSResult<Unit> {
        // joinToString runs each element through jsArgs and joins the results with ", ", so seven
        // values give seven comma-separated arguments.
        val argString = listOf(
            name,
            serial,
            productType,
            mode,
            version,
            rssi,
            batteryPercent,
        ).joinToString(", ", transform = jsArgs)

        // The logged name is the JavaScript handler's name, not this Kotlin method's name.
        Logger.debug("$interfaceName.onGO123BLEDeviceDiscovered($argString)")

        // In JavaScript, x == null matches both null and undefined, so a handler that returns
        // nothing yields false. trimMargin removes everything up to each leading '|'.
        val jsCode = """
        |(function() {
        |   let x = webapp.$interfaceName.onGO123BLEDeviceDiscovered($argString);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        // The result is created before posting so it can be returned straight away, while the
        // callback arrives later.
        val result = JSResult<Unit>()

        // WebView methods must run on its UI thread, and posting lets these methods be called from
        // any thread, such as a Bluetooth callback thread.
        mWebView.post {
            // The script's return value is discarded, and the callback reports only that
            // evaluation finished.
            mWebView.evaluateJavascript(jsCode) { _ -> result.callback(Unit) }
        }
        return result
    }

    /**
     * The web handler receives only the serial of the lost device.
     */
    fun onDeviceLost(
        serial: Int,
    ): JSResult<Unit> {
        val argString = listOf(
            serial,
        ).joinToString(", ", transform = jsArgs)

        Logger.debug("$interfaceName.onGO123BLEDeviceLost($argString)")

        val jsCode = """
        |(function() {
        |   let x = webapp.$interfaceName.onGO123BLEDeviceLost($argString);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        val result = JSResult<Unit>()

        mWebView.post {
            mWebView.evaluateJavascript(jsCode) { _ -> result.callback(Unit) }
        }
        return result
    }

    /**
     * updateMode is the fourth argument, after name, serial and version.
     */
    fun onDeviceConnected(
        name: String,
        serial: Int,
        version: String,
        updateMode: Boolean,
    ): JSResult<Unit> {
        val argString = listOf(
            name,
            serial,
            version,
            updateMode,
        ).joinToString(", ", transform = jsArgs)

        Logger.debug("$interfaceName.onGO123BLEDeviceConnected($argString)")

        val jsCode = """
        |(function() {
        |   let x = webapp.$interfaceName.onGO123BLEDeviceConnected($argString);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        val result = JSResult<Unit>()

        mWebView.post {
            mWebView.evaluateJavascript(jsCode) { _ -> result.callback(Unit) }
        }
        return result
    }

    fun onDeviceDisconnected(): JSResult<Unit> {
        // An empty list joins to an empty string, so the script calls the handler with no
        // arguments.
        val argString = listOf<Any>().joinToString(", ", transform = jsArgs)

        Logger.debug("$interfaceName.onGO123BLEDeviceDisconnected($argString)")

        val jsCode = """
        |(function() {
        |   let x = webapp.$interfaceName.onGO123BLEDeviceDisconnected($argString);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        val result = JSResult<Unit>()

        mWebView.post {
            mWebView.evaluateJavascript(jsCode) { _ -> result.callback(Unit) }
        }
        return result
    }

    /**
     * progress is a UByte, so its value is limited to 0 to 255 before jsArgs renders it.
     */
    fun onDeviceFWUpdateProgress(
        progress: UByte,
    ): JSResult<Unit> {
        val argString = listOf(
            progress,
        ).joinToString(", ", transform = jsArgs)

        Logger.debug("$interfaceName.onGO123BLEDeviceFWUpdateProgress($argString)")

        val jsCode = """
        |(function() {
        |   let x = webapp.$interfaceName.onGO123BLEDeviceFWUpdateProgress($argString);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        val result = JSResult<Unit>()

        mWebView.post {
            mWebView.evaluateJavascript(jsCode) { _ -> result.callback(Unit) }
        }
        return result
    }

    /**
     * success is an Int rather than a Boolean, and the web handler receives whatever jsArgs
     * renders for that Int.
     */
    fun onDeviceFWUpdateComplete(
        success: Int,
    ): JSResult<Unit> {
        val argString = listOf(
            success,
        ).joinToString(", ", transform = jsArgs)

        Logger.debug("$interfaceName.onGO123BLEDeviceFWUpdateComplete($argString)")

        val jsCode = """
        |(function() {
        |   let x = webapp.$interfaceName.onGO123BLEDeviceFWUpdateComplete($argString);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        val result = JSResult<Unit>()

        mWebView.post {
            mWebView.evaluateJavascript(jsCode) { _ -> result.callback(Unit) }
        }
        return result
    }

    /**
     * This method follows the same steps as the firmware progress method but calls the BL progress
     * handler.
     */
    fun onDeviceBLUpdateProgress(
        progress: UByte,
    ): JSResult<Unit> {
        val argString = listOf(
            progress,
        ).joinToString(", ", transform = jsArgs)

        Logger.debug("$interfaceName.onGO123BLEDeviceBLUpdateProgress($argString)")

        val jsCode = """
        |(function() {
        |   let x = webapp.$interfaceName.onGO123BLEDeviceBLUpdateProgress($argString);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        val result = JSResult<Unit>()

        mWebView.post {
            mWebView.evaluateJavascript(jsCode) { _ -> result.callback(Unit) }
        }
        return result
    }

    /**
     * success is passed as an Int, the same way as in the firmware completion method.
     */
    fun onDeviceBLUpdateComplete(
        success: Int,
    ): JSResult<Unit> {
        val argString = listOf(
            success,
        ).joinToString(", ", transform = jsArgs)

        Logger.debug("$interfaceName.onGO123BLEDeviceBLUpdateComplete($argString)")

        val jsCode = """
        |(function() {
        |   let x = webapp.$interfaceName.onGO123BLEDeviceBLUpdateComplete($argString);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        val result = JSResult<Unit>()

        mWebView.post {
            mWebView.evaluateJavascript(jsCode) { _ -> result.callback(Unit) }
        }
        return result
    }

    /**
     * The status object goes through the same jsArgs transform as the scalar values, so its
     * JavaScript form is whatever jsArgs produces for vexProgramSensorStatus.
     */
    fun onSensorUpdate(
        sensorData: vexProgramSensorStatus,
    ): JSResult<Unit> {
        val argString = listOf(
            sensorData,
        ).joinToString(", ", transform = jsArgs)

        Logger.debug("$interfaceName.onGO123BLESensorUpdate($argString)")

        val jsCode = """
        |(function() {
        |   let x = webapp.$interfaceName.onGO123BLESensorUpdate($argString);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        val result = JSResult<Unit>()

        mWebView.post {
            mWebView.evaluateJavascript(jsCode) { _ -> result.callback(Unit) }
        }
        return result
    }

    /**
     * portData is rendered by jsArgs just as sensorData is, and it arrives in JavaScript as the
     * only argument.
     */
    fun onPortsUpdate(
        portData: vexBotCommandStatus,
    ): JSResult<Unit> {
        val argString = listOf(
            portData,
        ).joinToString(", ", transform = jsArgs)

        Logger.debug("$interfaceName.onGO123BLEPortsUpdate($argString)")

        val jsCode = """
        |(function() {
        |   let x = webapp.$interfaceName.onGO123BLEPortsUpdate($argString);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        val result = JSResult<Unit>()

        mWebView.post {
            mWebView.evaluateJavascript(jsCode) { _ -> result.callback(Unit) }
        }
        return result
    }

}
