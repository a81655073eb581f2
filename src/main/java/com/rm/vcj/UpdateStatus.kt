/*
 * Maps each update outcome to a numeric code; codes are not in declaration order.
 */
package com.rm.vcj

enum class UpdateStatus(val type: UInt) {
    Success(0u),
    NotConnected(10u),
    InProgress(11u),
    BootloadModeError(22u),
    AppModeError(21u),
    BootloaderUnsupported(12u),
    ModeChangeTimeout(13u)
}
