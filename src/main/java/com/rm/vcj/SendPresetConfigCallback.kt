/*
 * Passes true to onCompletion only for a success ack whose byte is 'P', then sets onAckReceived to
 * null.
 */
package com.rm.vcj

import com.ixtenex.vex123_ble.vexAckValue

internal class SendPresetConfigCallback(
    private val onCompletion: (Boolean)->Unit,
    private val gi: Go123Interface
): (vexAckValue, Byte)->Unit {

    override fun invoke(ackValue: vexAckValue, b: Byte) {
        onCompletion(ackValue == vexAckValue.success && b == 'P'.code.toByte())
        gi.onAckReceived = null
    }
}
