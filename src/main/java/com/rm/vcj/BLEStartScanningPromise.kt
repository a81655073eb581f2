/*
 * Starts a BLE scan and reports to onSuccess whether it began. If BLE is unsupported, onError
 * receives a reason message. If the start fails while BLE is disabled or location permission is
 * denied, onError also receives a reason message. Any other start failure resolves with false.
 */
package com.rm.vcj

import com.rm.vcj.utils.Logger

internal fun JavaScriptInterface.bleStartScanningPromise(
    onSuccess: (value: Boolean) -> Unit,
    onError: (message: String) -> Unit
) {
    try {
        Logger.info("BLEStartScanning")

        val didStartScanning: Boolean
        if (!go123Interface.checkBLESupported()) {
            throw RuntimeException("BLE Not Supported")
        } else if (!(go123Interface.startScanning())) {
            // These checks run only after a failed start, to explain the failure rather than to
            // gate the attempt.
            val bleEnabled = go123Interface.checkBLEEnabled()
            val bleLocationPermissionsGranted = go123Interface.checkLocationPermissions()

            // An unknown permission state (null) is not treated as a failure reason
            if (!bleEnabled || bleLocationPermissionsGranted == false) {
                // For example, BLE off with permission null gives "BLE Not Enabled", while BLE off
                // with permission denied gives the combined reason.
                val reason = if (!bleEnabled) {
                    if (bleLocationPermissionsGranted == false) {
                        "BLE Not Enabled and Location Permissions Not Granted"
                    } else {
                        "BLE Not Enabled"
                    }
                } else {
                    "Location Permissions Not Granted"
                }
                Logger.warn(reason)
                throw RuntimeException(reason)
            } else {
                // The start failed with BLE on and permission granted or unknown, so it resolves
                // with false instead of raising an error.
                didStartScanning = false
            }
        } else {
            didStartScanning = true
        }

        onSuccess(didStartScanning)
    } catch (e: Throwable) {
        e.printStackTrace()
        onError(e.message ?: e::class.java.name)
    }
}
