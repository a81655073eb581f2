/*
 * When the timer fires, asks the BLE manager to connect to the stored device, then nulls
 * connectionTimer and setToConnectToDevice on Go123Interface.
 */
package com.rm.vcj

import com.rm.vcj.utils.Logger
import com.ixtenex.vex123_ble.vexDevice
import java.util.TimerTask

internal class DelayedConnectionTask(
    private val device: vexDevice,
    private val gi: Go123Interface
): TimerTask() {
    override fun run() {
        Logger.debug(String.format("connecting to target %d", device.DeviceIDValue().toLong()))
        gi.bleManager.Connect(device)
        gi.connectionTimer = null
        gi.setToConnectToDevice = null
    }
}
