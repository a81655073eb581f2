/*
 * Hands the received coder settings to onCompletion unchanged, null included, then sets
 * onCoderUserSettings to null.
 */
package com.rm.vcj

import com.ixtenex.vex123_ble.CoderUserSettings

internal class GetCoderUserSettingsCallback(
    private val onCompletion: (CoderUserSettings?)->Unit,
    private val gi: Go123Interface
): (CoderUserSettings?)->Unit {

    override fun invoke(settings: CoderUserSettings?) {
        onCompletion(settings)
        gi.onCoderUserSettings = null
    }

}
