/*
 * Adapts a resolve callback into a (Boolean) -> Unit function that forwards the rename result.
 */
package com.rm.vcj

internal class BLERenameDeviceResolver(
    private val resolve: (wasRenamed: Boolean) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(wasRenamed: Boolean) {
        this.resolve(wasRenamed)
    }
}
