/*
 * Hosts the app's single screen: it builds the five hardware interfaces, publishes them both in
 * the companion object and on the application object, and ties their BLE start and stop to the
 * activity lifecycle. onResume schedules the IQ1 start on a main-looper handler, resolves any
 * JavaScript promises left pending by settings screens, and sends onAppBecomeActive once a full
 * stop has finished. onStop cancels that pending start, remembers whether IQ1 was advertising,
 * closes it, and in a coroutine suspends the web page before destroying the webview. Activity and
 * permission results are routed by request code into scan restarts or promise resolutions through
 * the application's jsI. onCreate must run first, because the handler and the lateinit interfaces
 * are only set there.
 */
package com.rm.vcj.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.os.HandlerCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.rm.vcj.EXPInterface
import com.rm.vcj.Go123Interface
import com.rm.vcj.HardwareInterfaceIQ1
import com.rm.vcj.HardwareInterfaceIQ2
import com.rm.vcj.R
import com.rm.vcj.V5Interface
import com.rm.vcj.VCAApplication
import com.rm.vcj.utils.Logger
import com.rm.vcj.webapp.resolveJSPromiseSuccess
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Set in onStop and onDestroy when IQ1 was advertising; initIQBLE reads it to restart
     * advertising once, then clears it. The OR on stop keeps a true value that no init has used
     * yet.
     */
    private var resumeAdvertising: Boolean = false

    /**
     * onResume restarts the GO123 scan only while this is false, and sets it back to true so that
     * restart happens once.
     */
    private var stopChecking = true
    /**
     * Set only after the stop coroutine has destroyed the webview; onResume clears it and tells
     * the page the app is active again.
     */
    private var isStopped = false


    /**
     * Static holders, replaced by each new activity in onCreate; reading one before the first
     * onCreate throws UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var iqBle: HardwareInterfaceIQ1
        lateinit var iq2Manger: HardwareInterfaceIQ2
        lateinit var go123Manager: Go123Interface
        lateinit var expManger: EXPInterface
        lateinit var v5Manager: V5Interface
    }

    /**
     * Created in onCreate on the main looper, so every posted BLE step runs on the UI thread; the
     * !! uses below depend on onCreate having run.
     */
    private var mBleStartHandler: Handler? = null

    /** Marks the delayed IQ init, so that onStop can drop it; onResume posts it again. */
    private val initIqBLEToken = Any()

    /**
     * The token lets onStop cancel this post, so IQ1 is never re-initialised after it was closed;
     * the default wait is 200 ms.
     */
    @SuppressLint("MissingPermission")
    private fun initIqBLEAfterDelay(delay: Int = 200) {
        HandlerCompat.postDelayed(mBleStartHandler!!, {
            Logger.debug("initIqBLEAfterDelay?");
            initIQBLE();
        }, initIqBLEToken, delay.toLong())
    }

    /**
     * Advertising restarts only after init, and the flag is cleared after startAdvertising so a
     * later resume does not start it twice.
     */
    @SuppressLint("MissingPermission")
    private fun initIQBLE() {
        iqBle.init()
        if (resumeAdvertising) {
            iqBle.startAdvertising()
            resumeAdvertising = false
        }
    }

    /**
     * Stops scanning after the delay, then starts again 500 ms later; with delay 1000, stop runs
     * at about 1000 ms and start at about 1500 ms. These posts carry no token, so onStop does not
     * cancel them.
     */
    @SuppressLint("MissingPermission")
    private fun restartGO123BLEAfterDelay(delay: Int) {
        mBleStartHandler!!.postDelayed({
            Logger.debug("restartGO123BLEAfterDelay - stop");
            go123Manager.stopScanning()
            mBleStartHandler!!.postDelayed({
                Logger.debug("restartGO123BLEAfterDelay - start");
                go123Manager.startScanning()
            }, 500)
        }, delay.toLong())
    }

    /**
     * Same stop, 500 ms wait, start sequence as the GO123 restart, applied to the V5 scanner.
     */
    @SuppressLint("MissingPermission")
    private fun restartV5BLEAfterDelay(delay: Int) {
        mBleStartHandler!!.postDelayed({
            Logger.debug("restartV5BLEAfterDelay - stop");
            v5Manager.stopScanning()
            mBleStartHandler!!.postDelayed({
                Logger.debug("restartV5BLEAfterDelay - start");
                v5Manager.startScanning()
            }, 500)
        }, delay.toLong())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must exist before onResume posts the IQ1 start.
        mBleStartHandler = Handler(mainLooper)

        WindowCompat.setDecorFitsSystemWindows(window, true)
        setContentView(R.layout.activity_main)

        // Uses the larger top inset of the status and navigation bars as the root's top padding,
        // keeps the other sides, and returns the insets unconsumed so child views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<android.view.View>(R.id.root)) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars()).top
            v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
            insets
        }

        // Only GO123 and V5 are initialised here; IQ1 init waits for onResume, and IQ2 and EXP are
        // only constructed.
        iqBle = HardwareInterfaceIQ1(this)
        iq2Manger = HardwareInterfaceIQ2(this)
        go123Manager = Go123Interface(this)
        go123Manager.init()
        expManger = EXPInterface(this)
        v5Manager = V5Interface(this)
        v5Manager.init()

        (application as VCAApplication).iq1Interface = iqBle
        (application as VCAApplication).iq2Interface = iq2Manger
        (application as VCAApplication).go123Interface = go123Manager
        (application as VCAApplication).expInterface = expManger
        (application as VCAApplication).v5Interface = v5Manager
    }

    override fun onResume() {
        Logger.info("onResume");
        super.onResume()

        // Init BLE
        // May need to wait for handler to run.
        initIqBLEAfterDelay(200);

        // Each settings flag resolves its stored promise with true and is then cleared, so a later
        // resume does not resolve the same promise again.
        if ((application as VCAApplication).didSettingsOpen) {
            (application as VCAApplication).jsI.resolveJSPromiseSuccess((application as VCAApplication).settingsPromiseID, true)
            (application as VCAApplication).didSettingsOpen = false
        }
        if ((application as VCAApplication).didLocationSettingsOpen) {
            (application as VCAApplication).jsI.resolveJSPromiseSuccess((application as VCAApplication).locationSettingsPromiseID, true)
            (application as VCAApplication).didLocationSettingsOpen = false
        }
        if ((application as VCAApplication).didBluetoothSettingsOpen) {
            (application as VCAApplication).jsI.resolveJSPromiseSuccess((application as VCAApplication).bluetoothSettingsPromiseID, true)
            (application as VCAApplication).didBluetoothSettingsOpen = false
        }

        // Both conditions are needed: fine location must be granted and stopChecking must be
        // false.
        if((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && !stopChecking) {
            Logger.info("restart scan after resume")
            restartGO123BLEAfterDelay(1000)
            stopChecking = true
        }

        // Only true once the stop coroutine has destroyed the webview, so an activity that was
        // never fully torn down does not send a second notice.
        if (isStopped) {
            isStopped = false
            (application as VCAApplication).jsI.onAppBecomeActive()
        }
    }

    override fun onPause() {
        Logger.info("onPause");
        super.onPause()
    }

    override fun onStop() {
        Logger.info("onStop");
        super.onStop()


        // Drops only the delayed IQ1 init; the GO123 and V5 restart posts stay queued.
        mBleStartHandler?.removeCallbacksAndMessages(initIqBLEToken)
        resumeAdvertising = resumeAdvertising || iqBle.isAdvertising
        iqBle.close()


        // Captured before launching, so the coroutine uses the same interface objects that existed
        // at stop time.
        val app = application as VCAApplication
        val wi = app.webappInterface

        // The webview is destroyed only after the page has handled the suspend notice. isStopped
        // is set last, so onResume sends onAppBecomeActive only once this teardown has finished;
        // a screen started again meanwhile gets that notice here and keeps its webview.
        lifecycleScope.launch {
            // Suspends until the page answers; lifecycleScope is cancelled when the activity is
            // destroyed, and in that case neither the webview teardown nor isStopped runs here.
            app.jsI.onAppSuspended().await()
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                app.jsI.onAppBecomeActive()
                return@launch
            }
            wi.destoryWebview()
            isStopped = true
        }
    }

    override fun onDestroy() {
        Logger.info("onDestroy");
        super.onDestroy()

        // Runs again after onStop; the OR keeps a flag recorded earlier even though IQ1 is no
        // longer advertising.
        resumeAdvertising = resumeAdvertising || iqBle.isAdvertising
        iqBle.close()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The flag is cleared before the init is scheduled, and the 1000 ms wait is longer than
        // the usual 200 ms resume delay.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                // attempting to init IQ BLE again
                Logger.debug("attempting to init IQ BLE again");
                iqBle.waitingForPermissionResponse = false
                initIqBLEAfterDelay(1000);
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Logger.debug("BLE request accepted");
            } else if (resultCode == RESULT_CANCELED) {
                Logger.debug("BLE request denied");
                // Ask user again
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Bluetooth Needs to be Enabled")
                    .setMessage("Bluetooth needs to be turned on for VEXcode to detect VEX devices.")
                    .setCancelable(false)
                    .setPositiveButton("OK") { dialog, id -> go123Manager.requestBLEEnable() }

                val dialog = builder.create()
                dialog.show()
            }
        } else if (requestCode == 1111) {
            // Cancelled or failed picks return without resolving the open-file promise.
            if (resultCode != RESULT_OK) {
                return
            }
            val uri: Uri = data?.data ?: return
            // getType may give null; toString then yields "null", which matches neither prefix, so
            // the byte check below still runs.
            val type = contentResolver.getType(uri).toString()
            if (type.startsWith("image/") || type.startsWith("video/")) {
                // User may have selected an audio or image
                // but we only want project files, which we
                // assume to be text files
                // throw up an error
                (application as VCAApplication).jsI.resolveJSPromiseSuccess(
                    (application as VCAApplication).selectFileToOpenPromiseID,
                    "-1"
                )
                return
            } else {
                // User may have selected a binary file otherwise.
                val stream = contentResolver.openInputStream(uri)

                // Reads the first two bytes; a null stream or end of data gives -1. A file
                // starting with "{" passes on the first byte, "PK" passes as a zip, and "PX" or an
                // empty file resolves "-1".
                val char1: Int = stream?.read() ?: -1
                val char2: Int = stream?.read() ?: -1

                stream?.close()
                // Accept text starting with '{' or zip archives starting with "PK"
                if (char1 != '{'.code && !(char1 == 'P'.code && char2 == 'K'.code)) {
                    (application as VCAApplication).jsI.resolveJSPromiseSuccess(
                        (application as VCAApplication).selectFileToOpenPromiseID,
                        "-1"
                    )
                    return
                }
            }
            // success
            (application as VCAApplication).jsI.resolveJSPromiseSuccess(
                (application as VCAApplication).selectFileToOpenPromiseID,
                uri.toString()
            )
            (application as VCAApplication).fileURI = uri
            // take persistent read/write permission
            val takeFlags: Int =
                data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // takeFlags keeps only the grants the intent actually carries; a read-only grant gives
            // just the read flag. The persisted grant lets the stored fileURI be opened again
            // after a restart.
            contentResolver.takePersistableUriPermission(uri, takeFlags)
        } else if (requestCode == 1112) {
            // Unlike opening, no type or content check is made; any returned URI is accepted as
            // the save target.
            if (resultCode != RESULT_OK) {
                return
            }
            val uri: Uri = data?.data ?: return
            // success
            (application as VCAApplication).jsI.resolveJSPromiseSuccess(
                (application as VCAApplication).selectFileToSavePromiseID,
                uri.toString()
            )
            (application as VCAApplication).fileURI = uri
            // take persistent read/write permission
            val takeFlags: Int =
                data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Same persisted grant as the open branch, so later writes to fileURI keep working.
            contentResolver.takePersistableUriPermission(uri, takeFlags)
        }

    }

    @SuppressLint("Range")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Logger.debug("onRequestPermissionsResult ${requestCode}")

        if (requestCode == 70) {
            // Either of the first two results being granted is enough; for example [DENIED,
            // GRANTED] still restarts the V5 scan.
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) || (grantResults.size > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                Logger.info("V5 location access granted")
                    Logger.debug("attempting to init V5 BLE again");
                    restartV5BLEAfterDelay(1000);
            }
        }
        else if (requestCode == 69) {
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) || (grantResults.size > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                Logger.info("123/GO location access granted")
                Logger.debug("attempting to init 123/GO BLE again");
                // Same either-of-two rule as the V5 branch, but restarts the GO123 scanner.
                restartGO123BLEAfterDelay(1000);
            }
        }
        else if (requestCode == 890) {
            // Resolves true whatever the grant results are, and clears the flag so onResume does
            // not resolve the same promise a second time.
            val promiseid = (application as VCAApplication).locationSettingsPromiseID
            (application as VCAApplication).didLocationSettingsOpen = false
            (application as VCAApplication).jsI.resolveJSPromiseSuccess(promiseid, true)
        }
        else if (requestCode == 891) {
            val promiseid = (application as VCAApplication).bluetoothSettingsPromiseID
            (application as VCAApplication).didBluetoothSettingsOpen = false
            (application as VCAApplication).jsI.resolveJSPromiseSuccess(promiseid, true)
        }
        else if (requestCode == 121) {
            val promiseID = (application as VCAApplication).locationPermPromiseID
            // Both of the first two results must be granted; a single result, or any denial,
            // resolves -1.
            if (grantResults.isEmpty() || grantResults.size < 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                (application as VCAApplication).jsI.resolveJSPromiseSuccess(promiseID, -1)
            } else {
                (application as VCAApplication).jsI.resolveJSPromiseSuccess(promiseID, 1)
            }
        }
        else if (requestCode == 122) {
            val promiseID = (application as VCAApplication).bluetoothPermPromiseID
            // Needs at least four results, with entries 0, 1 and 3 granted; entry 2 does not
            // affect the outcome.
            if (grantResults.isEmpty() || grantResults.size < 4 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED || grantResults[3] != PackageManager.PERMISSION_GRANTED) {
                (application as VCAApplication).jsI.resolveJSPromiseSuccess(promiseID, -1)
            } else {
                (application as VCAApplication).jsI.resolveJSPromiseSuccess(promiseID, 1)
            }
        }

    }
}
