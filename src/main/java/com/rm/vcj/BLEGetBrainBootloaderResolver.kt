/*
 * Passes the version string on, turning an empty string into null.
 */
package com.rm.vcj

class BLEGetBrainBootloaderResolver(private val resolve: (blVersion: String?) -> Unit) {
  operator fun invoke(blVersion: String) {
    resolve(if (blVersion.isEmpty()) null else blVersion)
  }
}
