/*
 * Connects script running in a WebView to the Bluetooth device layer. Each @JavascriptInterface
 * method receives a promise ID from the page and passes it to handleCallback, along with a block
 * that gets typed onSuccess and onError callbacks. Inside that block, a method either forwards to
 * a top-level ble* or sendGoSensorMode helper, or calls go123Interface directly. Direct calls
 * usually wrap onSuccess in a resolver object and pass it as the device call's completion, so the
 * result arrives whenever that completion fires rather than when the method returns. Numeric
 * arguments come in as Byte or Int and are reinterpreted as unsigned types before reaching the
 * device layer.
 */
package com.rm.vcj

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.rm.vcj.utils.Logger
import com.rm.vcj.webapp.BaseJSInterface
import com.rm.vcj.webapp.handleCallback
import com.ixtenex.vex123_ble.vexButtonValues
import com.ixtenex.vex123_ble.vexDriveStickType

class JavaScriptInterface(mWebView: WebView, activity: AppCompatActivity) :
    BaseJSInterface(mWebView, activity) {

    companion object {
        const val REQUEST_STORAGE_PERMISSION = 201
    }

    /**
     * The application object is looked up and cast on every read, so there is no cached copy to go
     * stale. If the application is not a VCAApplication, the cast throws; in the methods that read
     * this property inside try, that failure reaches the page through onError.
     */
    val go123Interface: Go123Interface
        get() {
            return (activity.application as VCAApplication).go123Interface
        }

    @JavascriptInterface
    fun BLEStartScanning(promiseID: String) {
        // The type argument of handleCallback fixes what onSuccess accepts. Here it is Boolean,
        // while methods that only signal completion use Unit.
        this.handleCallback<Boolean>(promiseID) { onSuccess, onError ->
            bleStartScanningPromise(onSuccess, onError)
        }
    }

    @JavascriptInterface
    fun BLEStopScanning(promiseID: String) {
        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            bleStopScanningPromise(onSuccess, onError)
        }
    }

    @JavascriptInterface
    fun BLEConnectToDevice(promiseID: String, targetID: Int) {
        // The interface itself is passed so the helper can reach the activity and the WebView it
        // was built with.
        this.handleCallback<Boolean>(promiseID) { onSuccess, onError ->
            bleConnectToDevice(this, targetID, onSuccess, onError)
        }
    }

    @JavascriptInterface
    fun BLEDisconnectFromDevice(promiseID: String) {
        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            bleDisconnectFromDevice(this, onSuccess, onError)
        }
    }

    @JavascriptInterface
    fun sendGoCommand(promiseID: String, command: String) {

        // The try covers the go123Interface read, the cast, and the send call. Any Throwable from
        // them, including errors rather than only exceptions, is turned into a rejection instead
        // of escaping into the WebView bridge.
        this.handleCallback<Boolean>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("Send GO Command: ${command}")
                // The resolver holds onSuccess and is invoked by the device layer as its
                // completion. The promise is therefore not settled here when sendCommand returns.
                go123Interface.sendCommand(command, onCompletion = SendGoCommandResolver(onSuccess))
            } catch (e: Throwable) {
                e.printStackTrace()
                // When a Throwable carries no message, its class name is sent instead, so the page
                // always receives a non-null string.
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

        this.handleCallback<Boolean>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("Send GO Controller button: ${command}")
                // The signed Byte from script is reinterpreted bit for bit. For example, -1
                // becomes 255 and 127 stays 127 before it is turned into a vexButtonValues.
                go123Interface.setControllerButtonCommand(
                    vexButtonValues(buttonID.toUByte()),
                    command,
                    whenPressed,
                    SendGoControllerButtonResolver(onSuccess)
                )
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

        // Parsing only strips brackets and splits on commas, so the text must match "true"
        // exactly. "[true, false]" gives [true, false] only because " false" is not "true"; "
        // true" with a leading space would also read as false. An empty "[]" yields a single false
        // entry, not an empty array.
        this.handleCallback<Boolean>(promiseID) { onSuccess, onError ->
            try {
                // buttons arrives as a JS array string such as "[true,false]"
                var buttonsArray = buttons.replace("[", "").replace("]", "").split(",")
                    .map { it == "true" }.toTypedArray()
                Logger.info("Send GO Controller Values ${buttons} ${buttonsArray.contentToString()}")
                // Unlike the resolver-based calls, setControllerValues returns its Boolean
                // directly. onSuccess is called synchronously with that value.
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

        this.handleCallback<Boolean>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("Send GO Controller joystick")
                // newType goes through the same Byte-to-UByte reinterpretation before being
                // wrapped as a vexDriveStickType. The two sensitivity bytes are passed on as
                // unsigned values too.
                go123Interface.setControllerStickType(
                    vexDriveStickType(newType.toUByte()),
                    driveSensi.toUByte(),
                    turnSensi.toUByte(),
                    SendGoControllerJoystickResolver(onSuccess)
                )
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

        this.handleCallback<Boolean>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("Send GO save config")
                go123Interface.saveControllerSettings(SendGoControllerSaveConfigResolver(onSuccess))
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun send123Command(promiseID: String, command: String) {
        // This is an alias that shares the promise ID and the whole send path with sendGoCommand,
        // so its logging and error handling are identical.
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
        this.handleCallback<Boolean>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("Send GO Config: Port Num: ${portNum} - DeviceType: ${deviceType} - Motor Flag: ${motorFlag}")
                // Each Int keeps only its low bits. A portNum of 300 becomes 44 (300 − 256), and a
                // limitMax of 70000 becomes 4464 (70000 − 65536), because that value is narrowed
                // to 16 bits rather than 8.
                go123Interface.sendRobotConfig(
                    portNum.toByte().toUByte(),
                    deviceType.toByte().toUByte(),
                    motorFlag.toByte().toUByte(),
                    limitPct.toByte().toUByte(),
                    limitMax.toShort().toUShort(),
                    SendGoConfigResolver(onSuccess)
                )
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
        this.handleCallback<Boolean>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("SendConfigPreset: ${configPreset}")
                // The preset number is cut to its low 8 bits, so 257 is sent as 1.
                go123Interface.sendPresetConfig(
                    configPreset.toByte().toUByte(),
                    SendConfigPresetResolver(onSuccess)
                )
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
        // This resolves to the three-argument sendGoSensorMode overload, not to this method. No
        // try is placed here, so any failure handling belongs to that overload.
        this.handleCallback<Boolean>(promiseID) { onSuccess, onError ->
            sendGoSensorMode(mode, onSuccess, onError)
        }
    }

    @JavascriptInterface
    fun BLEGetCurrentFirmware(promiseID: String) {
        // These firmware and bootloader queries resolve with a String and delegate entirely to
        // helpers that receive this interface.
        this.handleCallback<String>(promiseID) { onSuccess, onError ->
            bleGetCurrentFirmware(this, onSuccess, onError)
        }
    }

    @JavascriptInterface
    fun BLEGetBrainFirmware(promiseID: String) {
        this.handleCallback<String>(promiseID) { onSuccess, onError ->
            bleGetBrainFirmware(this, onSuccess, onError)
        }
    }

    @JavascriptInterface
    fun BLEGetCurrentFirmwareFor(promiseID: String, productId: Int) {
        // productId is passed through unchanged as an Int, with no unsigned conversion in this
        // class.
        this.handleCallback<String>(promiseID) { onSuccess, onError ->
            bleGetCurrentFirmwareFor(this, productId, onSuccess, onError)
        }
    }

    @JavascriptInterface
    fun BLEGetCurrentBootloader(promiseID: String) {
        this.handleCallback<String>(promiseID) { onSuccess, onError ->
            bleGetCurrentBootloader(this, onSuccess, onError)
        }
    }

    @JavascriptInterface
    fun BLEGetCurrentBootloaderFor(promiseID: String, productId: Int) {
        this.handleCallback<String>(promiseID) { onSuccess, onError ->
            bleGetCurrentBootloaderFor(this, productId, onSuccess, onError)
        }
    }

    @JavascriptInterface
    fun BLEStartFirmwareUpdate(promiseID: String) {
        // The success value is a UInt supplied through the resolver by the device layer's update
        // call.
        this.handleCallback<UInt>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLEStartFirmwareUpdate")
                go123Interface.updateDeviceFirmware(BLEStartFirmwareUpdateResolver(onSuccess))
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLEStartBootloaderUpdate(promiseID: String) {
        this.handleCallback<UInt>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLEStartBootloaderUpdate")
                go123Interface.updateDeviceBootloader(BLEStartBootloaderUpdateResolver(onSuccess))
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLERenameDevice(promiseID: String, name: String) {
        this.handleCallback<Boolean>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLERenameDevice")
                go123Interface.renameDevice(
                    name,
                    BLERenameDeviceResolver(onSuccess)
                )
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLELocateDevice(promiseID: String, duration: Int) {
        this.handleCallback<Boolean>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLELocateDevice")
                // The duration is reinterpreted rather than range-checked, so -1 becomes
                // 4294967295.
                go123Interface.locateDevice(
                    duration.toUInt(),
                    BLELocateDeviceResolver(onSuccess)
                )
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLEStopScriptEngine(promiseID: String) {
        this.handleCallback<Unit>(promiseID) { onSuccess, onError ->
            bleStopScriptEnginePromise(onSuccess, onError)
        }
    }

    @JavascriptInterface
    fun BLESendRemoteCommands(promiseID: String, commands: Array<String>) {

        // The commands array is forwarded as given. The Boolean result and any errors come from
        // the helper.
        this.handleCallback<Boolean>(promiseID) { onSuccess, onError ->
            bleSendRemoteCommandsPromise(onSuccess, onError, commands)
        }
    }

    @JavascriptInterface
    fun BLESetFirmwareChannel(promiseID: String, channel: Int) {
        this.handleCallback<Boolean>(promiseID) { onSuccess, onError ->
            // The channel is matched against vexFirmwareType.type; an unknown one resolves false
            // and changes nothing.
            bleSetFirmwareChannelPromise(onSuccess, onError, channel)
        }
    }

    @JavascriptInterface
    fun BLEGetBrainBootloader(promiseID: String) {
        // The success type is nullable, so the page may receive null. The resolver's invoke
        // function is passed as a function reference instead of the resolver object itself.
        this.handleCallback<String?>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLEGetBrainBootloader")
                go123Interface.getBrainBootloaderVersion(BLEGetBrainBootloaderResolver(onSuccess)::invoke)
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLEClearPortEvents(promiseID: String, port: Int) {
        this.handleCallback<Boolean>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLEClearPortEvents: ${port}")
                // The port Int is truncated to 8 bits, so 256 becomes 0.
                go123Interface.clearPortEvents(
                    port.toUByte(),
                    BLEClearPortEventsResolver(onSuccess)::invoke
                )
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLEUpdateCoderTimeout(promiseID: String, timeout: Int) {
        this.handleCallback<Boolean>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLEUpdateCoderTimeout: $timeout")
                // The timeout is reinterpreted as unsigned, so a negative value from script
                // becomes a very large timeout rather than an error.
                go123Interface.changeCoderTimeout(timeout.toUInt(), BLEUpdateCoderTimeoutResolver(onSuccess))
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLEUpdate123UserSettings(promiseID: String, volume: Int, timeout: Int) {
        this.handleCallback<Boolean>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLEUpdate123UserSettings: $volume")
                // Only the volume appears in the log. The volume keeps its low 8 bits, and the
                // timeout is converted like the coder timeout above.
                go123Interface.change123UserSettings(volume.toUByte(), timeout.toUInt(), BLEUpdate123UserSettingsResolver(onSuccess))
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLEGet123UserSettings(promiseID: String) {
        // Settings come back as a nullable string-keyed map, and its contents are decided by the
        // device layer.
        this.handleCallback<Map<String, Any>?>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLEGet123UserSettings")
                go123Interface.get123UserSettings(BLEGet123UserSettingsResolver(onSuccess)::invoke)
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLEGetCoderUserSettings(promiseID: String) {
        this.handleCallback<Map<String, Any>?>(promiseID) { onSuccess, onError ->
            try {
                Logger.info("BLEGetCoderUserSettings")
                go123Interface.getCoderUserSettings(BLEGetCoderUserSettingsResolver(onSuccess)::invoke)
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e.message ?: e.javaClass.name)
            }
        }
    }

    @JavascriptInterface
    fun BLEGetDeviceName(promiseID: String) {
        // The name resolves as a nullable String, and the work is done entirely by the helper.
        this.handleCallback<String?>(promiseID) { onSuccess, onError ->
            bleGetDeviceNamePromise(onSuccess, onError)
        }
    }

}
