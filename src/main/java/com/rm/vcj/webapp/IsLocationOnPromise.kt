/*
 * Reports whether device location services are switched on, as 1 or -1 through onSuccess. It reads
 * them from the LocationManager obtained through the application context, and any error goes to
 * onError.
 */
package com.rm.vcj.webapp

import android.content.Context
import android.location.LocationManager

class IsLocationOnPromise(private val onSuccess: (retVal: Int) -> Unit,
                        private val onError: (err: String) -> Unit,
                        private val baseJsInterface: BaseJSInterface) {
    fun run() {
        try {
            var locationManager = baseJsInterface.activity.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            var retVal = if (locationManager.isLocationEnabled) 1 /*enabled*/ else -1 /*not enabled*/
            onSuccess(retVal)
        }
        catch (e: Throwable) {
            e.printStackTrace()
            onError(e.message ?: (e::class.java.name))
        }
    }
}
