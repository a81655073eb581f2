/*
 * Wraps a boolean callback so it can be invoked like a function.
 */
package com.rm.vcj

class BLEClearPortEventsResolver(private val resolve: (success: Boolean) -> Unit) {
  operator fun invoke(success: Boolean) {
    this.resolve(success)
  }
}
