/*
 * Compares the coder settings it receives with the requested idle timeout and passes true to
 * onCompletion only on a match. Null settings count as a failure, and every path clears
 * updateTimeoutConnectionTarget.
 */
package com.rm.vcj

import com.rm.vcj.utils.Logger
import com.ixtenex.vex123_ble.CoderUserSettings

internal class CoderTimeoutCallback(
    private val timeout: UInt,
    private val gi: Go123Interface,
    private val onCompletion: (Boolean) -> Unit
): (CoderUserSettings?)->Unit {

    override fun invoke(settings: CoderUserSettings?) {
        Logger.info("checking new coder timeout")
        if (settings != null) {
            if (settings.idleTimeout == timeout) {
                gi.updateTimeoutConnectionTarget = false
                onCompletion(true)
            } else {
                gi.updateTimeoutConnectionTarget = false
                onCompletion(false)
            }
        } else {
            gi.updateTimeoutConnectionTarget = false
            onCompletion(false)
        }
        // This is done last, so a handler that onCompletion sets in onCoderUserSettings does not
        // survive.
        gi.onCoderUserSettings = null
    }
}
