/*
 * Logs and sends an array of command strings in one call, then reports the send result to
 * onSuccess or any thrown error's message to onError.
 */
package com.rm.vcj

import com.rm.vcj.utils.Logger

internal fun JavaScriptInterface.bleSendRemoteCommandsPromise(
    onSuccess: (value: Boolean) -> Unit,
    onError: (message: String) -> Unit,
    commands: Array<String>
) {
    try {
        // contentToString prints the elements; interpolating the array directly would show only
        // its identity.
        Logger.info("BLESendRemoteCommands: ${commands.contentToString()}")

        val didSend = go123Interface.sendMultipleCommands(commands)

        onSuccess(didSend)
    } catch (e: Throwable) {
        e.printStackTrace()
        onError(e.message ?: e::class.java.name)
    }
}
