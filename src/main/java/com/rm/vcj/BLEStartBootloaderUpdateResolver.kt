/*
 * Adapts a status callback into an UpdateStatus handler that passes on only the status type.
 */
package com.rm.vcj

internal class BLEStartBootloaderUpdateResolver(
    private val resolve: (status: UInt) -> Unit,
) : (UpdateStatus) -> Unit {
    override fun invoke(result: UpdateStatus) {
        this.resolve(result.type)
    }
}
