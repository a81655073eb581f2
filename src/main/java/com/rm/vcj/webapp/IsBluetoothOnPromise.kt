/*
 * Reports the Bluetooth adapter's state through onSuccess: -3 when the device has no adapter, -1
 * when it is off and 1 when it is on. Errors such as a failed cast of the system service go to
 * onError.
 */
package com.rm.vcj.webapp

import android.bluetooth.BluetoothManager
import android.content.Context

class IsBluetoothOnPromise(private val onSuccess: (retVal: Int) -> Unit,
                        private val onError: (err: String) -> Unit,
                        private val baseJsInterface: BaseJSInterface) {
    fun run() {
        try {
            var retVal :Int
            val bluetoothManager = baseJsInterface.activity.application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter = bluetoothManager.adapter
            if (adapter == null) //null means there is no bluetooth in this Hardware
            {
                retVal = -3 //not supported
            } else if (!adapter.isEnabled) {
                retVal = -1 //not enabled
            } else {
                retVal = 1 //enabled
            }
            onSuccess(retVal)
        }
        catch (e: Throwable) {
            e.printStackTrace()
            onError(e.message ?: (e::class.java.name))
        }
    }
}
