/*
 * Adapts a resolve callback into a (Boolean) -> Unit function that forwards whether the settings
 * were updated.
 */
package com.rm.vcj

internal class BLEUpdate123UserSettingsResolver(
    private val resolve: (wasUpdated: Boolean) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(wasUpdated: Boolean) {
        this.resolve(wasUpdated)
    }
}
