/*
 * Logs and sets the firmware channel, reporting whether it was set to onSuccess, or any thrown
 * error's message to onError.
 */
package com.rm.vcj

import com.rm.vcj.utils.Logger

internal fun JavaScriptInterface.bleSetFirmwareChannelPromise(
    onSuccess: (value: Boolean) -> Unit,
    onError: (message: String) -> Unit,
    channelID: Int
) {
    try {
        Logger.info("BLESetFirmwareChannel: $channelID")

        // toUByte keeps only the low eight bits, so 256 becomes 0 and -1 becomes 255.
        val didSetChannel = go123Interface.setFirmwareChannel(channelID.toUByte())

        onSuccess(didSetChannel)
    } catch (e: Throwable) {
        e.printStackTrace()
        onError(e.message ?: e::class.java.name)
    }
}
