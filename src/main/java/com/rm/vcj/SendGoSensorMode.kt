/*
 * Hands a sensor mode to go123Interface and reports its Boolean result through success, or any
 * throw through error.
 */
package com.rm.vcj

import com.rm.vcj.utils.Logger

fun JavaScriptInterface.sendGoSensorMode(mode: Int, success: (Boolean) -> Unit, error: (String) -> Unit) {
    try {
        Logger.info("sendGoSensorMode: $mode")

        // toUByte keeps only the low eight bits, so 257 is sent as 1.
        val result = go123Interface.sendSensorMode(mode.toUByte())
        success(result)
    } catch (e: Throwable) {
        e.printStackTrace()
        error(e.message ?: e.javaClass.name)
    }
}
