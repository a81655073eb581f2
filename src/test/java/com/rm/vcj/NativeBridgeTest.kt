/*
 * Drives the app's JavaScript bridge against a freshly set-up MainActivity under Robolectric,
 * covering file picking and file access, permission and settings requests, sharing, the page's
 * JavaScript dialogs, device facts, analytics, screen sleep and suspend notifications. Each bridge
 * call takes a promise id, and the outcome is read through Page as [id, data, error]. Results that
 * depend on the user, such as a picked file or a permission answer, are fed in through the
 * activity's shadow before the promise is checked. Files come from the PickedFiles provider,
 * backed by a per-test temporary folder, and start() runs before each test so that folder, the
 * provider and a clean script list are in place.
 */
package com.rm.vcj

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.rm.vcj.ui.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class NativeBridgeTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are read through the controller each time, so they reach the current activity and its
     * application's bridge.
     */
    private val activity get() = controller.get()
    private val jsi get() = (activity.application as VCAApplication).jsI
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // Page is a shared object and promise ids repeat across tests, so the old scripts must go
        // before this test's lookups; the lock is the one PageShadow adds under.
        synchronized(Page.scripts) { Page.scripts.clear() }
        // This is set before the provider is registered, because PickedFiles resolves every uri
        // against this folder.
        PickedFiles.folder = folder.root
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Returns the settled [id, data, error] array as JSON text, for comparing against a literal.
     */
    private fun result(id: String) = Page.settled(id).toString()

    /** The user picks uri in the picker that the last request started. */
    private fun pick(requestCode: Int, uri: Uri) {
        // The next activity started for result is the picker; its request code must match before a
        // RESULT_OK answer carrying the uri and read and write grants is delivered.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
    }

    /**
     * Writes the bytes under name in the temporary folder and returns the provider uri for that
     * name.
     */
    private fun file(name: String, bytes: ByteArray) = File(folder.root, name).apply { writeBytes(bytes) }.let { PickedFiles.uri(name) }

    @Test
    fun openingAcceptsProjectsOnlyAndGrantsThemForReadWriteAndNames() {
        val project = file("robot.goblocks", """{"blocks":1}""".toByteArray())
        val zipped = file("zipped.goblocks", byteArrayOf('P'.code.toByte(), 'K'.code.toByte(), 3, 4))
        val photo = file("photo.png", byteArrayOf('{'.code.toByte(), 1))
        val binary = file("notes.bin", byteArrayOf(1, 2, 3))
        // Both .goblocks files resolve with their uri, whether they begin with '{' or with the
        // 'P','K' bytes; photo.png, though it begins with '{', and notes.bin resolve "-1".
        listOf(project to project.toString(), zipped to zipped.toString(), photo to "-1", binary to "-1").forEachIndexed { i, (uri, expected) ->
            jsi.selectFileToOpen("o$i", ".goblocks")
            // Opening uses request code 1111.
            pick(1111, uri)
            assertEquals("""["o$i","$expected",null]""", result("o$i"))
        }

        jsi.readFile("r1", project.toString())
        // File contents come back as Base64 without line breaks.
        assertEquals(Base64.encodeToString("""{"blocks":1}""".toByteArray(), Base64.NO_WRAP), Page.settled("r1")[1].asString)
        jsi.readFile("r2", binary.toString())
        // A file the picker refused reads as null data with no error; below, it also neither
        // exists nor can be written.
        assertEquals("""["r2",null,null]""", result("r2"))
        jsi.doesFileExist("e1", project.toString())
        assertEquals("""["e1",true,null]""", result("e1"))
        jsi.doesFileExist("e2", binary.toString())
        assertEquals("""["e2",false,null]""", result("e2"))
        jsi.getProjectName("n", project.toString(), ".goblocks")
        // The project name is the display name the provider reports, extension included.
        assertEquals("""["n","robot.goblocks",null]""", result("n"))

        jsi.writeFile("w1", project.toString(), """{"blocks":2}""")
        Page.settled("w1")
        // writeFile replaces the whole file, as the text read back shows.
        assertEquals("""{"blocks":2}""", File(folder.root, "robot.goblocks").readText())
        jsi.writeFile("w2", binary.toString(), "x")
        assertEquals("""["w2",false,null]""", result("w2"))
    }

    @Test
    fun savingOffersTheNameWithItsExtensionAndResolvesThePickedUri() {
        jsi.selectFileToSave("s", "Plan (1)", "goblocks")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
        // The offered title is the name with "(1)" removed and the extension appended: "Plan (1)"
        // with "goblocks" gives "Plan .goblocks", keeping the space.
        assertEquals("Plan .goblocks", started.intent.getStringExtra(Intent.EXTRA_TITLE))
        val uri = PickedFiles.uri("Plan.goblocks")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        // The promise resolves with the uri the picker returns, not with the offered name.
        assertEquals("""["s","$uri",null]""", result("s"))
    }

    @Test
    fun locationPermissionAndSettings() {
        val fine = Manifest.permission.ACCESS_FINE_LOCATION
        shadowOf(app).grantPermissions(fine)
        jsi.hasLocation("h1")
        // Permission state comes back as 1 for granted and -1 for denied.
        assertEquals("""["h1",1,null]""", result("h1"))
        shadowOf(app).denyPermissions(fine)
        jsi.hasLocation("h2")
        assertEquals("""["h2",-1,null]""", result("h2"))

        jsi.requestLocation("r1")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(121, request.requestCode)
        // Request code 121 asks for two permissions; both granted resolves 1, while one denied
        // resolves -1.
        activity.onRequestPermissionsResult(121, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals("""["r1",1,null]""", result("r1"))
        jsi.requestLocation("r2")
        activity.onRequestPermissionsResult(121, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals("""["r2",-1,null]""", result("r2"))

        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setLocationEnabled(true)
        jsi.isLocationOn("on")
        assertEquals("""["on",1,null]""", result("on"))
        location.setLocationEnabled(false)
        jsi.isLocationOn("off")
        assertEquals("""["off",-1,null]""", result("off"))

        jsi.openLocationSettings("settings")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // Opening settings does not settle the promise; it stays unresolved while the settings
        // screen is up.
        assertEquals(null, Page.promise("settings"))
        // Coming back to the activity resolves the pending settings promise with true.
        controller.pause().resume()
        assertEquals("""["settings",true,null]""", result("settings"))
    }

    @Test
    fun bluetoothPermissionStateAndSettings() {
        val bluetooth = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE)
        shadowOf(app).grantPermissions(*bluetooth)
        jsi.hasBluetooth("h1")
        assertEquals("""["h1",1,null]""", result("h1"))
        // All three permissions are needed; denying only BLUETOOTH_SCAN already gives -1.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        jsi.hasBluetooth("h2")
        assertEquals("""["h2",-1,null]""", result("h2"))

        jsi.requestBluetooth("r")
        val request = shadowOf(activity).lastRequestedPermission
        // Bluetooth permissions use request code 122.
        assertEquals(122, request.requestCode)
        activity.onRequestPermissionsResult(122, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals("""["r",1,null]""", result("r"))

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        jsi.isBluetoothOn("on")
        assertEquals("""["on",1,null]""", result("on"))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        jsi.isBluetoothOn("off")
        assertEquals("""["off",-1,null]""", result("off"))

        jsi.openBluetoothSettings("bs")
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
        jsi.openPermissionsSettings("ps")
        // Permission settings start with plain startActivity rather than for result, yet still
        // resolve on the next resume, along with the Bluetooth settings promise.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        controller.pause().resume()
        assertEquals("""["bs",true,null]""", result("bs"))
        assertEquals("""["ps",true,null]""", result("ps"))
    }

    @Test
    fun sharingAPdfOrTextStartsAChooser() {
        val pdf = "%PDF-1.4 project".toByteArray()
        // The PDF arrives as a Base64 data URL; the shared intent carries a stream uri from the
        // app's own provider, and that uri reads back the exact bytes.
        jsi.sharePDF("p", "data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP), "My Project", "pdf")
        Page.settled("p")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.vex.vexcode.blocks.go.provider", stream.authority)
        assertArrayEquals(pdf, activity.contentResolver.openInputStream(stream)!!.readBytes())

        // Text arrives as Base64 of UTF-16LE bytes and is shared decoded, with the title as its
        // subject.
        jsi.shareTXT("t", Base64.encodeToString("hello robots".toByteArray(Charsets.UTF_16LE), Base64.NO_WRAP), "Notes", "txt")
        Page.settled("t")
        val text = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("hello robots", text.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Notes", text.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun alertsResolveWhenDismissedAndThePagesDialogsCompleteTheirResults() {
        jsi.displayAlert("a", "Saved", "Your project was saved")
        Page.waitFor("dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The alert's promise stays open while the dialog shows, and it resolves with nulls once
        // the positive button dismisses it.
        assertEquals(null, Page.promise("a"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("""["a",null,null]""", result("a"))

        // The WebView is the first child of the root layout; its chrome client is driven directly,
        // the way the page would drive it.
        val web = activity.findViewById<android.view.ViewGroup>(R.id.root).getChildAt(0) as WebView
        val client = shadowOf(web).webChromeClient
        val results = mutableListOf<JsResult>()
        val receiver = JsResult.ResultReceiver { results += it }
        fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
        fun click(button: Int) {
            dialog().getButton(button).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }

        val confirm = JsResult(receiver)
        // Returning true means the app shows its own dialog; the title names only the host of the
        // page's URL.
        assertTrue(client.onJsConfirm(web, "https://blocks.example/go", "Delete?", confirm))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.js_dialog_title, "blocks.example"), dialog().findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        click(AlertDialog.BUTTON_NEGATIVE)
        // Robolectric's JsResult records a cancel instead of reporting it
        assertTrue(shadowOf(confirm).wasCancelled())

        // The prompt is prefilled with the page's default value, and the edited text is what the
        // result returns.
        client.onJsPrompt(web, "file:///android_asset/webapp/index.html", "Name?", "Bot", JsPromptResult(receiver))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val value = dialog().findViewById<EditText>(R.id.js_prompt_value)!!
        assertEquals("Bot", value.text.toString())
        value.setText("Rover")
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Rover", (results.last() as JsPromptResult).stringResult)

        client.onJsAlert(web, null, "Hello", JsResult(receiver))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        click(AlertDialog.BUTTON_POSITIVE)
        // Only the prompt and the alert reach results, because the cancelled confirm is recorded
        // on the shadow instead.
        assertTrue(results.last().result)
        assertEquals(2, results.size)
    }

    @Test
    fun deviceFactsConsoleAndAnalytics() {
        jsi.getDeviceInformation("d")
        // chromebook is false by default and true once the system feature set below is present.
        assertEquals("""["d",{"chromebook":false},null]""", result("d"))
        shadowOf(app.packageManager).setSystemFeature("org.chromium.arc.device_management", true)
        jsi.getDeviceInformation("c")
        assertEquals("""["c",{"chromebook":true},null]""", result("c"))
        jsi.isAndroid11AndUp("a11")
        assertEquals("""["a11",true,null]""", result("a11"))
        jsi.getAndroidVersion("v")
        assertEquals("""["v",35,null]""", result("v"))
        jsi.printNativeConsole("p", "hello")
        Page.settled("p")
        // Console text is logged at INFO.
        assertTrue(ShadowLog.getLogs().any { it.msg == "hello" && it.type == Log.INFO })

        val analytics = FirebaseAnalytics.getInstance(activity)
        jsi.logGAEvent("g", "project_saved", """{"blocks":12,"mode":"drive","at":1734230400000}""")
        Page.settled("g")
        // The JSON parameters become a bundle by value type: 12 as Int, "drive" as String, and a
        // number past Int range as Long.
        val (name, params) = analytics.events.last()
        assertEquals("project_saved", name)
        assertEquals(12, params!!.getInt("blocks"))
        assertEquals("drive", params.getString("mode"))
        assertEquals(1734230400000L, params.getLong("at"))
        jsi.logGAEvent("bad", "x", "{not json")
        // Unparsable JSON rejects, with a primitive in the error slot.
        assertTrue(Page.settled("bad")[2].isJsonPrimitive)
    }

    @Test
    fun sleepIsDisabledAndEnabledAgain() {
        val keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        jsi.DisableSleep("off")
        Page.settled("off")
        // DisableSleep sets FLAG_KEEP_SCREEN_ON on the window, and EnableSleep clears it.
        assertTrue(activity.window.attributes.flags and keepOn != 0)
        jsi.EnableSleep("on")
        Page.settled("on")
        assertEquals(0, activity.window.attributes.flags and keepOn)
    }

    @Test
    fun stoppingSuspendsThePageAndTheNextResumeWakesIt() {
        // Stopping the activity tells the page it is suspended; the page is not told it is active
        // until the activity is restarted and resumed.
        controller.pause().stop()
        Page.waitFor("suspended") { Page.calls("nativeInterface.onAppSuspended").isNotEmpty() }
        assertTrue(Page.calls("nativeInterface.onAppBecomeActive").isEmpty())
        controller.restart().resume()
        Page.waitFor("active again") { Page.calls("nativeInterface.onAppBecomeActive").isNotEmpty() }
    }

    @Test
    fun aScreenBackBeforeThePageHandledTheSuspendIsWokenAgain() {
        // With the main looper paused, the whole stop, restart and resume sequence runs before any
        // queued work; the page must still get the suspend and then the wake, in that order.
        shadowOf(Looper.getMainLooper()).pause()
        controller.pause().stop().restart().resume()
        Page.waitFor("active again") { Page.calls("nativeInterface.onAppBecomeActive").isNotEmpty() }
        assertEquals(listOf("nativeInterface.onAppSuspended", "nativeInterface.onAppBecomeActive"), Page.calls().map { it.first }.filter { it.startsWith("nativeInterface.onApp") })
    }
}
