/*
 * Keeps process-wide state in one Application object: string promise IDs and file extensions,
 * empty by default, for settings, permission and file requests; interface objects and a file Uri
 * that are set later; and three Boolean flags that start false.
 */
package com.rm.vcj

import android.app.Application
import android.net.Uri

class VCAApplication : Application() {
    var settingsPromiseID: String = ""
    var locationSettingsPromiseID: String = ""
    var bluetoothSettingsPromiseID: String = ""
    var locationPermPromiseID: String = ""
    var bluetoothPermPromiseID: String = ""
    var selectFileToSavePromiseID: String = ""
    var selectFileToSaveExtension: String = ""
    var selectFileToOpenPromiseID: String = ""
    var selectFileToOpenExtension: String = ""

    /**
     * Reading any lateinit property before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webappInterface: VCABLEInterface
    lateinit var jsI: JavaScriptInterface
    lateinit var iq1Interface: HardwareInterfaceIQ1
    lateinit var iq2Interface: HardwareInterfaceIQ2
    lateinit var expInterface: EXPInterface
    lateinit var go123Interface: Go123Interface
    lateinit var v5Interface: V5Interface
    lateinit var fileURI: Uri

    var didSettingsOpen = false
    var didLocationSettingsOpen = false
    var didBluetoothSettingsOpen = false
}
