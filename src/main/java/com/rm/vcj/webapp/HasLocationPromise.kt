/*
 * Reports the fine location permission state through onSuccess: 1 when granted, -2 when denied
 * with a rationale to show, otherwise -1. Failures are printed and sent to onError as the message
 * or class name.
 */
package com.rm.vcj.webapp

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class HasLocationPromise(private val onSuccess: (retVal: Int) -> Unit,
                        private val onError: (err: String) -> Unit,
                        private val baseJsInterface: BaseJSInterface) {
    fun run() {
        try {
            var isGranted = ContextCompat.checkSelfPermission(baseJsInterface.activity.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(baseJsInterface.activity, Manifest.permission.ACCESS_FINE_LOCATION);
            var retVal: Int = if (!isGranted) {
                // Unlike the Bluetooth check, the rationale only counts on Android 12 and later,
                // so on older devices a denied permission always yields -1.
                if (shouldShowRationale && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //shouldShowRationale is only checked on Android 12 and above
                    -2 // denied, rationale should be shown
                } else {
                    -1 // not granted
                }
            } else {
                1 // granted
            }
            onSuccess(retVal)
        }
        catch (e: Throwable) {
            e.printStackTrace()
            onError(e.message ?: (e::class.java.name))
        }
    }
}
