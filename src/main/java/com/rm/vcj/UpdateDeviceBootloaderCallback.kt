/*
 * Maps the bootloader start result to an UpdateStatus, reporting failure as AppModeError, then
 * clears onStartBootloaderUpdate.
 */
package com.rm.vcj

internal class UpdateDeviceBootloaderCallback(
    private val onCompletion: (UpdateStatus)->Unit,
    private val gi: Go123Interface
): (Boolean)->Unit {

    override fun invoke(success: Boolean) {
        if (success)
            onCompletion(UpdateStatus.Success)
        else
            onCompletion(UpdateStatus.AppModeError)
        gi.onStartBootloaderUpdate = null
    }

}
