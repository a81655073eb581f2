/*
 * Adapts a resolve callback into a (Boolean) -> Unit function that forwards the locate flag
 * unchanged.
 */
package com.rm.vcj

internal class BLELocateDeviceResolver(
    private val resolve: (shouldLocate: Boolean) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(shouldLocate: Boolean) {
        this.resolve(shouldLocate)
    }
}
