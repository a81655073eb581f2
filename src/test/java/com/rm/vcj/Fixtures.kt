/*
 * Shared setup for the Robolectric tests. startApp clears earlier state, makes the app see BLE
 * present, every Bluetooth and location permission granted and the adapter on, then builds
 * MainActivity. bridge takes the app's JavaScript interface from the activity. connect scans for a
 * stubs.GoRobot and connects to it through that bridge, as the page would, waiting until
 * MainActivity.go123Manager knows the robot and has read its name.
 */
package com.rm.vcj

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import com.rm.vcj.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.GoRobot
import stubs.StandInDevice

/** Starting the app as the device would have it: BLE present, the permissions granted, Bluetooth on. */
object Fixtures {
    /**
     * All of these are granted together, so a test that needs a refusal denies one afterwards, as
     * BrainTest does.
     */
    val blePermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
    )

    fun startApp(bluetoothOn: Boolean = true): MainActivity {
        StandInDevice.switchAllOff()
        // Takes the same lock as AppStartTest when clearing, because Page.scripts is read and
        // written under it.
        synchronized(Page.scripts) { Page.scripts.clear() }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(*blePermissions)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn)
        // scanning needs Bluetooth on, as on a device without BLE-only scanning
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun bridge(activity: MainActivity) = (activity.application as VCAApplication).jsI

    /** Scans as the page does until the app has seen the robot, then connects to it. */
    fun connect(jsi: JavaScriptInterface, robot: GoRobot) {
        jsi.BLEStartScanning("scan-${robot.name}")
        Page.waitFor("${robot.name} discovered") {
            MainActivity.go123Manager.bleManager.GetDevices().any { it.DeviceIDValue() == robot.deviceId() }
        }
        // The page passes device ids as Int, so the robot's id is converted the same way.
        jsi.BLEConnectToDevice("connect-${robot.name}", robot.deviceId().toInt())
        Page.waitFor("${robot.name} connected") {
            Page.calls("GOBLEInterface.onGO123BLEDeviceConnected").any { it[1].asInt == robot.deviceId().toInt() }
        }
        // the device information is read after the connection is announced
        Page.waitFor("${robot.name} device information") { MainActivity.go123Manager.bleManager.GetDeviceInfo().name == robot.name }
    }
}
