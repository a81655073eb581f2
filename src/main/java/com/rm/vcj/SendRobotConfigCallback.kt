/*
 * Passes true only for a success ack carrying 'Q'; any other byte gives false. Afterwards
 * onAckReceived is cleared.
 */
package com.rm.vcj

import com.ixtenex.vex123_ble.vexAckValue

internal class SendRobotConfigCallback(
    private val onCompletion: (Boolean)->Unit,
    private val gi: Go123Interface
): (vexAckValue, Byte)->Unit {


    override fun invoke(ackValue: vexAckValue, b: Byte) {
        onCompletion(ackValue == vexAckValue.success && b == 'Q'.code.toByte())
        gi.onAckReceived = null
    }

}
