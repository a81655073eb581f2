/*
 * Maps the firmware start result to an UpdateStatus, reporting failure as BootloadModeError, then
 * clears onStartFirmwareUpdate.
 */
package com.rm.vcj

internal class UpdateDeviceFirmwareCallback(
    private val onCompletion: (UpdateStatus)->Unit,
    private val gi: Go123Interface
): (Boolean)->Unit {

    override fun invoke(success: Boolean) {
        if (success)
            onCompletion(UpdateStatus.Success)
        else
            onCompletion(UpdateStatus.BootloadModeError)
        gi.onStartFirmwareUpdate = null
    }

}
