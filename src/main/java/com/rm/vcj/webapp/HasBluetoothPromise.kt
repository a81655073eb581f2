/*
 * Reports the app's Bluetooth permission state to the caller as an integer passed to onSuccess.
 * The code is 1 when every required permission is granted, and -2 when one is missing and the
 * system says a rationale should be shown; otherwise it stays -1. On Android 12 (S) and later the
 * required set is BLUETOOTH_CONNECT, BLUETOOTH_SCAN and BLUETOOTH_ADVERTISE; on earlier versions
 * it is BLUETOOTH and BLUETOOTH_ADMIN. A throwable is printed and reported through onError rather
 * than propagated.
 */
package com.rm.vcj.webapp

import android.Manifest
import android.os.Build
import androidx.core.app.ActivityCompat

class HasBluetoothPromise(private val onSuccess: (retVal: Int) -> Unit,
                          private val onError: (error: String) -> Unit,
                          private val baseJsInterface: BaseJSInterface) {
    fun run() {
        try {
            // Default result for not granted with no rationale to show, which the platform also
            // reports for a permission that was never requested.
            var retVal = -1
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val shouldShowRationaleBluetoothConnect = ActivityCompat.shouldShowRequestPermissionRationale(
                    baseJsInterface.activity, Manifest.permission.BLUETOOTH_CONNECT);
                val shouldShowRationaleBluetoothScan = ActivityCompat.shouldShowRequestPermissionRationale(
                    baseJsInterface.activity, Manifest.permission.BLUETOOTH_SCAN);
                val shouldShowRationaleBluetoothAdvertise = ActivityCompat.shouldShowRequestPermissionRationale(
                    baseJsInterface.activity, Manifest.permission.BLUETOOTH_ADVERTISE);
                // Granted is tested before rationale, and all three permissions are needed: if
                // CONNECT is granted but SCAN is not and its rationale flag is true, the result is
                // -2.
                if (baseJsInterface.isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT) &&
                    baseJsInterface.isPermissionGranted(Manifest.permission.BLUETOOTH_SCAN) &&
                    baseJsInterface.isPermissionGranted(Manifest.permission.BLUETOOTH_ADVERTISE)) {
                    retVal = 1
                } else if (shouldShowRationaleBluetoothConnect || shouldShowRationaleBluetoothScan ||
                      shouldShowRationaleBluetoothAdvertise) {
                    retVal = -2
                }
            } else {
                val shouldShowRationaleBluetooth = ActivityCompat.shouldShowRequestPermissionRationale(
                    baseJsInterface.activity, Manifest.permission.BLUETOOTH);
                val shouldShowRationaleBluetoothAdmin = ActivityCompat.shouldShowRequestPermissionRationale(
                    baseJsInterface.activity, Manifest.permission.BLUETOOTH_ADMIN);
                if (baseJsInterface.isPermissionGranted(Manifest.permission.BLUETOOTH) &&
                    baseJsInterface.isPermissionGranted(Manifest.permission.BLUETOOTH_ADMIN)) {
                    retVal = 1
                } else if (shouldShowRationaleBluetooth || shouldShowRationaleBluetoothAdmin) {
                    retVal = -2
                }
            }
            // At this point retVal is 1, -2 or the untouched -1.
            onSuccess(retVal)
        }
        catch (e: Throwable) {
            e.printStackTrace()
            // The throwable's message can be null, so its class name is sent instead, and onError
            // never receives null.
            onError(e.message ?: (e::class.java.name))
        }
    }
}
