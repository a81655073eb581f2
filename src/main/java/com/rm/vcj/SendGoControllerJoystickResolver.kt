/*
 * Passes its Boolean argument straight through to the wrapped callback, adding nothing.
 */
package com.rm.vcj

internal class SendGoControllerJoystickResolver(private val resolve: (Boolean) -> Unit) : (Boolean) -> Unit {
    override fun invoke(isConnected: Boolean) {
        resolve(isConnected)
    }
}
