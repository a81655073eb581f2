/*
 * When the timer fires, calls the BLE manager's Start, then nulls scanRestartTimer.
 */
package com.rm.vcj

import com.rm.vcj.utils.Logger
import java.util.TimerTask

internal class ScanningRestartTask(
    private val gi: Go123Interface
): TimerTask() {
    override fun run() {
        Logger.debug("restart scanning - start")
        gi.bleManager.Start("")
        gi.scanRestartTimer = null
    }
}
