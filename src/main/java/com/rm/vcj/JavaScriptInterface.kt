package com.rm.vcj

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.rm.vcj.utils.Logger
import com.rm.vcj.webapp.BaseJSInterface
import com.rm.vcj.webapp.handleCallback
import com.rm.vcj.webapp.handlePromise
import com.ixtenex.vex123_ble.vexButtonValues
import com.ixtenex.vex123_ble.vexDriveStickType

/**
 * Bridge exposed to the WebView's JavaScript. Each call takes a promiseID that the base-class
 * helpers use to report the result back to the page. Android runs these methods on the WebView's
 * binder thread, not the main thread.
 */
class JavaScriptInterface(mWebView: WebView, activity: AppCompatActivity) :
    BaseJSInterface(mWebView, activity) {

    companion object {
        const val REQUEST_STORAGE_PERMISSION = 201
    }

    /**
     * Read from the application on every access instead of cached, so all calls share the
     * application-wide instance. The cast throws if the application is not a VCAApplication.
     */
    val go123Interface: Go123Interface
        get() {
            return (activity.application as VCAApplication).go123Interface
        }

    @JavascriptInterface
    fun BLEStartScanning(promiseID: String) {
        this.handlePromise<Unit>(promiseID) {
            go123Interface.startScanning()
        }
    }

    @JavascriptInterface
    fun BLEStopScanning(promiseID: String) {
        this.handlePromise<Unit>(promiseID) {
            go123Interface.stopScanning()
        }
    }

    @JavascriptInterface
    fun BLEConnectToDevice(promiseID: String, targetID: Int) {
        this.handlePromise<Unit>(promiseID) {
            go123Interface.connectToDevice(targetID)
        }
    }

    @JavascriptInterface
    fun BLEDisconnectFromDevice(promiseID: String) {
        this.handlePromise<Unit>(promiseID) {
            go123Interface.disconnectFromDevice()
        }
    }

    @JavascriptInterface
    fun sendGoCommand(promiseID: String, command: String) {

        // The promise resolves only when sendCommand's completion callback runs; the catch covers
        // only exceptions thrown before sendCommand returns, not failures reported later.
        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("Send GO Command: ${command}")
                go123Interface.sendCommand(command) { onSuccess(Unit) }
            } catch (e: Throwable) {
                e.printStackTrace()
                // Falling back to the class name means JS always gets non-null error text, even
                // for exceptions without a message.
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun sendGoControllerButton(
        promiseID: String,
        command: String,
        buttonID: Byte,
        whenPressed: Boolean,
    ) {

        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("Send GO Controller button: ${command}")
                go123Interface.setControllerButtonCommand(
                    vexButtonValues(buttonID.toUByte()),
                    command,
                    whenPressed
                ) { onSuccess(Unit) }
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun sendGoControllerValues(
        promiseID: String,
        leftX: Byte,
        leftY: Byte,
        rightX: Byte,
        rightY: Byte,
        buttons: String,
    ) {

        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            try {
                // buttons arrives as a JS array string such as "[true,false]"
                var buttonsArray = buttons.replace("[", "").replace("]", "").split(",")
                    .map { it == "true" }.toTypedArray()
                Logger.info("Send GO Controller Values ${buttons} ${buttonsArray.contentToString()}")
                // Unlike the other senders, success is reported as soon as setControllerValues
                // returns, with its return value, instead of from a completion callback.
                onSuccess(
                    go123Interface.setControllerValues(
                        leftX.toUByte(),
                        leftY.toUByte(),
                        rightX.toUByte(),
                        rightY.toUByte(),
                        buttonsArray
                    )
                )
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun sendGoControllerJoystick(
        promiseID: String,
        newType: Byte,
        driveSensi: Byte,
        turnSensi: Byte,
    ) {

        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("Send GO Controller joystick")
                go123Interface.setControllerStickType(
                    vexDriveStickType(newType.toUByte()),
                    driveSensi.toUByte(),
                    turnSensi.toUByte()
                ) { onSuccess(Unit) }
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun sendGoControllerSaveConfig(
        promiseID: String,
    ) {

        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("Send GO save config")
                go123Interface.saveControllerSettings { onSuccess(Unit) }
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun send123Command(promiseID: String, command: String) {
        // Alias for sendGoCommand, resolving the same promise.
        sendGoCommand(promiseID, command)
    }

    @JavascriptInterface
    fun sendGoConfig(
        promiseID: String,
        portNum: Int,
        deviceType: Int,
        motorFlag: Int,
        limitPct: Int,
        limitMax: Int,
    ) {
        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("Send GO Config: Port Num: ${portNum} - DeviceType: ${deviceType} - Motor Flag: ${motorFlag}")
                // Each Int keeps only its low 8 bits (low 16 for limitMax), so 300 becomes 44, -1
                // becomes 255, and 70000 becomes 4464.
                go123Interface.sendRobotConfig(
                    portNum.toByte().toUByte(),
                    deviceType.toByte().toUByte(),
                    motorFlag.toByte().toUByte(),
                    limitPct.toByte().toUByte(),
                    limitMax.toShort().toUShort()
                ) { onSuccess(Unit) }
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun sendConfigPreset(
        promiseID: String,
        configPreset: Int
    ) {
        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("SendConfigPreset: ${configPreset}")
                go123Interface.sendPresetConfig(
                    configPreset.toByte().toUByte()
                ) { onSuccess(Unit) }
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun sendGoSensorMode(
        promiseID: String,
        mode: Int
    ) {
        this.handlePromise<Unit>(promiseID) {
            // The Int mode goes through SensorMode.SensorModeType.valueOf before sending.
            SensorMode.sendSensorMode(go123Interface, SensorMode.SensorModeType.valueOf(mode))
        }
    }

    @JavascriptInterface
    fun BLEGetCurrentFirmware(promiseID: String) {
        this.handlePromise<Unit>(promiseID) {
            // true asks for the current firmware version; BLEGetBrainFirmware passes false for the
            // brain's version.
            go123Interface.getFirmwareVersion(true)
        }
    }

    @JavascriptInterface
    fun BLEGetBrainFirmware(promiseID: String) {
        this.handlePromise<Unit>(promiseID) {
            go123Interface.getFirmwareVersion(false)
        }
    }

    @JavascriptInterface
    fun BLEGetCurrentFirmwareFor(promiseID: String, productId: Int) {
        this.handlePromise<Unit>(promiseID) {
            // productId keeps only its low 8 bits, so 257 becomes 1. The flag is true for firmware
            // here and false in BLEGetCurrentBootloaderFor.
            go123Interface.getVersionFile(productId.toUByte(), true)
        }
    }

    @JavascriptInterface
    fun BLEGetCurrentBootloader(promiseID: String) {
        this.handlePromise<Unit>(promiseID) {
            go123Interface.getBootloaderVersion(true)
        }
    }

    @JavascriptInterface
    fun BLEGetCurrentBootloaderFor(promiseID: String, productId: Int) {
        this.handlePromise<Unit>(promiseID) {
            go123Interface.getVersionFile(productId.toUByte(), false)
        }
    }

    @JavascriptInterface
    fun BLEStartFirmwareUpdate(promiseID: String) {
        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLEStartFirmwareUpdate")
                go123Interface.updateDeviceFirmware { onSuccess(Unit) }
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLEStartBootloaderUpdate(promiseID: String) {
        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLEStartBootloaderUpdate")
                go123Interface.updateDeviceBootloader { onSuccess(Unit) }
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLERenameDevice(promiseID: String, name: String) {
        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLERenameDevice")
                go123Interface.renameDevice(
                    name
                ) { onSuccess(Unit) }
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLELocateDevice(promiseID: String, duration: Int) {
        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLELocateDevice")
                go123Interface.locateDevice(
                    duration.toUInt()
                ) { onSuccess(Unit) }
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLEStopScriptEngine(promiseID: String) {
        this.handlePromise<Unit>(promiseID) {
            go123Interface.stopScriptEngine()
        }
    }

    @JavascriptInterface
    fun BLESendRemoteCommands(promiseID: String, commands: Array<String>) {

        this.handlePromise<Unit>(promiseID) {
            go123Interface.sendRemoteCommands(commands.toList());
        }
    }

    @JavascriptInterface
    fun BLESetFirmwareChannel(promiseID: String, channel: Int) {
        this.handlePromise<Unit>(promiseID) {
            // 0 selects release, 1 beta and 2 preview; any other value matches no branch and
            // changes nothing.
            when (channel) {
                0 -> go123Interface.setReleaseFirmwareChannel()
                1 -> go123Interface.setBetaFirmwareChannel()
                2 -> go123Interface.setPreviewFirmwareChannel()
            }
        }
    }

    @JavascriptInterface
    fun BLEGetBrainBootloader(promiseID: String) {
        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLEGetBrainBootloader")
                go123Interface.getBrainBootloaderVersion { onSuccess(Unit) }
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLEClearPortEvents(promiseID: String, port: Int) {
        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLEClearPortEvents: ${port}")
                // port keeps only its low 8 bits before it is sent.
                go123Interface.clearPortEvents(
                    port.toUByte()
                ) { onSuccess(Unit) }
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLEUpdateCoderTimeout(promiseID: String, timeout: Int) {
        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLEUpdateCoderTimeout: $timeout")
                // A negative timeout wraps the same way, for example -1 becomes 4294967295.
                go123Interface.changeCoderTimeout(timeout.toUInt()) { onSuccess(Unit) }
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLEUpdate123UserSettings(promiseID: String, volume: Int, timeout: Int) {
        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLEUpdate123UserSettings: $volume")
                // volume keeps only its low 8 bits, so 256 becomes 0, and timeout is reinterpreted
                // as unsigned.
                go123Interface.change123UserSettings(volume.toUByte(), timeout.toUInt()) { onSuccess(Unit) }
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLEGet123UserSettings(promiseID: String) {
        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLEGet123UserSettings")
                go123Interface.get123UserSettings { onSuccess(Unit) }
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLEGetCoderUserSettings(promiseID: String) {
        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLEGetCoderUserSettings")
                go123Interface.getCoderUserSettings { onSuccess(Unit) }
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLEGetDeviceName(promiseID: String) {
        this.handlePromise<Unit>(promiseID) {
            go123Interface.getDeviceName()
        }
    }

}
