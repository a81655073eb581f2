/*
 * Bridges a WebView page to native Android features: document pickers and content-URI reads,
 * location and Bluetooth permissions and settings screens, sharing, alerts, console logging,
 * analytics events and device information. Most @JavascriptInterface methods take a promise ID
 * from JavaScript, wrap it in a resolve and a reject callback, and launch a promise object or
 * block on the activity's lifecycleScope, which settles the JS promise later. Methods that open a
 * picker, a permission dialog or a settings screen store the promise ID (and sometimes a flag or
 * an extension) on the VCAApplication first, then start the system UI with one of the companion
 * request codes. onAppSuspended and onAppBecomeActive run the other way, posting a script to the
 * WebView that calls into the page's webapp object.
 */
package com.rm.vcj.webapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.analytics.FirebaseAnalytics
import com.rm.vcj.VCAApplication
import com.rm.vcj.utils.Logger
import com.rm.vcj.utils.ShareIntentBuilder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Subclasses supply the remaining JSInterface members; the WebView and activity passed in stay
 * fixed for the object's life, and the bridge methods read the activity's contentResolver,
 * application and lifecycleScope from them.
 */
abstract class BaseJSInterface(
    final override val mWebView: WebView,
    final override val activity: AppCompatActivity
) :
    JSInterface {
    /**
     * Also interpolated into the scripts built by onAppSuspended and onAppBecomeActive, giving
     * webapp.nativeInterface.onAppSuspended(), so changing it changes which page function those
     * scripts call.
     */
    override val interfaceName: String = "nativeInterface"
    /**
     * Obtained from the WebView's context at construction; internal, so code in the same module,
     * such as the promise classes that receive this object, can reach it.
     */
    internal val mAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(mWebView.context)

    /**
     * Built once per interface from the activity and kept internal for the same reason as
     * mAnalytics.
     */
    internal val shareService = ShareIntentBuilder(this@BaseJSInterface.activity)

    /**
     * Starts the system save-as dialog and does not settle the promise here. The promise ID and
     * expected extension are kept on the VCAApplication because nothing in the intent carries them
     * back; a second call before the result arrives overwrites both fields.
     */
    @JavascriptInterface
    fun selectFileToSave(promiseID: String, defaultName: String, contentType: String) {
        val app = activity.application as VCAApplication
        app.selectFileToSavePromiseID = promiseID
        app.selectFileToSaveExtension = contentType
        // Ensure this value when provided has the file extension that's expected. If not append it
        var fileName = defaultName

        // For example, "plan" and "csv-plan" with "csv" become "plan.csv" and "csv-plan.csv",
        // while "plan.csv" is left unchanged.
        if (!fileName.endsWith("." + contentType)) {
            fileName += "." + contentType
        }

        // A wildcard type puts no MIME restriction on the dialog; within this method the extension
        // reaches it only as part of the suggested title.
        val mimeType = "*/*"
        // Asks for read, write, persistable and prefix grants; hasPermissionForUri later accepts a
        // URI only if it appears in the resolver's persisted permissions.
        val flags =
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION

        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mimeType
            // With an empty suffix removeSuffixIfPresent drops nothing, so only its copy-counter
            // and trailing-space cleanup runs on the already extended name.
            putExtra(Intent.EXTRA_TITLE, removeSuffixIfPresent(fileName, ""))
            addFlags(flags)

        }
        // Returns at once; the JS promise stays pending until the result for request code 1112 is
        // handled.
        activity.startActivityForResult(intent, REQUEST_SELECT_TO_SAVE)
    }


    @JavascriptInterface
    fun selectFileToOpen(promiseID: String, extension: String) {
        val mimeType = "*/*"
        val flags =
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION

        val app = activity.application as VCAApplication
        app.selectFileToOpenPromiseID = promiseID
        app.selectFileToOpenExtension = extension

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mimeType
            addFlags(flags)
        }
        activity.startActivityForResult(intent, REQUEST_SELECT_TO_OPEN)
    }

    /**
     * Reads the whole stream into memory and closes it through use. Returns null when the resolver
     * reports an image/ or video/ type, or when openInputStream returns null; a null MIME type
     * fails both prefix tests, so it is read. For example image/png yields null and text/csv
     * yields the bytes. Errors from opening or reading are thrown to the caller.
     */
    internal fun readFileContent(uri: Uri): ByteArray? {
        val mimeType = activity.contentResolver.getType(uri);
        if ((mimeType?.startsWith("image/") == true) || (mimeType?.startsWith("video/") == true)) {
            // Image and video content is not read
            return null
        } else {
            return activity.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }
    }

    @JavascriptInterface
    fun readFile(promiseID: String, file: String) {
        // The same box, false at start, is handed to both callback builders, so the resolve and
        // reject closures share one mutable flag.
        val resolveRejectGuard = Ref.BooleanRef()
        val rslv = handleCallbackOnSuccess(resolveRejectGuard, this, promiseID)
        val rjct = handleCallbackOnError(resolveRejectGuard, this, promiseID)

        // The catch only sees exceptions thrown while launching; anything thrown inside the
        // launched block does not reach it. The reject text falls back to the exception's class
        // name when the message is null.
        try {
            // lifecycleScope is cancelled when the activity is destroyed, so a launch near the end
            // of the activity's life may never run either callback.
            activity.lifecycleScope.launch {
                ReadFilePromise(rslv, rjct, this@BaseJSInterface, file).run()
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            rjct(ex.message ?: ex.javaClass.name)
        }
    }

    /**
     * Returns null unless the URI is both covered by a persisted grant and resolves to a row with
     * a non-empty display name. when stops at the first true branch, so the resolver query in
     * fileExists runs only after the permission check passes.
     */
    internal fun stringToUriWithCheck(uriString: String): Uri? {
        val uri = Uri.parse(uriString)
        return when {
            // Check if we hold a persisted permission for the URI
            !hasPermissionForUri(uri) -> null

            // Check if URI exists
            !fileExists(uri) -> null

            else -> uri
        }
    }

    // Helper method to check if we have permission for the URI
    private fun hasPermissionForUri(uri: Uri): Boolean {
        // Matches by Uri equality, which compares the full string form, so the same document
        // written with a different encoding does not match; the grant's read or write mode is not
        // checked.
        return activity.contentResolver.persistedUriPermissions.any { it.uri == uri }
    }

    // Helper method to check if the file exists
    private fun fileExists(uri: Uri): Boolean {
        // A null cursor gives false through the elvis; otherwise the result is true only when
        // there is a first row, the DISPLAY_NAME column is present and its value is non-empty.
        // Exceptions thrown by query are not caught here.
        return activity.contentResolver.query(
            uri,
            null,
            null,
            null,
            null
        )?.use { cursor ->
            cursor.moveToFirst() && cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) != -1 &&
                    cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))?.isNotEmpty() == true
        } ?: false
    }

    @JavascriptInterface
    fun writeFile(promiseID: String, url: String, fileData: String?) {
        val resolveRejectGuard = Ref.BooleanRef()
        val rslv = handleCallbackOnSuccess(resolveRejectGuard, this, promiseID)
        val rjct = handleCallbackOnError(resolveRejectGuard, this, promiseID)

        try {
            activity.lifecycleScope.launch {
                WriteFilePromise(rslv, rjct, this@BaseJSInterface, url, fileData).run()
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            rjct(ex.message ?: ex.javaClass.name)
        }
    }

    @JavascriptInterface
    fun getProjectName(promiseID: String, file: String, extension: String) {
        val resolveRejectGuard = Ref.BooleanRef()
        val rslv = handleCallbackOnSuccess(resolveRejectGuard, this, promiseID)
        val rjct = handleCallbackOnError(resolveRejectGuard, this, promiseID)

        try {
            activity.lifecycleScope.launch {
                getProjectName(rslv, rjct, file)(this)
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            rjct(ex.message ?: ex.javaClass.name)
        }
    }

    @JavascriptInterface
    fun doesFileExist(promiseID: String, file: String) {
        val resolveRejectGuard = Ref.BooleanRef()
        val rslv = handleCallbackOnSuccess(resolveRejectGuard, this, promiseID)
        val rjct = handleCallbackOnError(resolveRejectGuard, this, promiseID)

        try {
            activity.lifecycleScope.launch {
                doesFileExist(rslv, rjct, file)(this)
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            rjct(ex.message ?: ex.javaClass.name)
        }
    }

    @JavascriptInterface
    fun hasLocation(promiseID: String) {
        val resolveRejectGuard = Ref.BooleanRef()
        val rslv = handleCallbackOnSuccess(resolveRejectGuard, this, promiseID)
        val rjct = handleCallbackOnError(resolveRejectGuard, this, promiseID)

        try {
            activity.lifecycleScope.launch {
                HasLocationPromise(rslv, rjct, this@BaseJSInterface).run()
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            rjct(ex.message ?: ex.javaClass.name)
        }
    }

    @JavascriptInterface
    fun requestLocation(promiseID: String) {
        val app = activity.application as VCAApplication

        app.locationPermPromiseID = promiseID

        // This is true after an earlier denial that did not block further prompts; the immediate
        // -2 path needs Android 12 (S) or later as well, so on older versions the dialog is always
        // requested.
        val isRational = ActivityCompat.shouldShowRequestPermissionRationale(
            this@BaseJSInterface.activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        if (isRational && (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)) {
            app.jsI.resolveJSPromiseSuccess(promiseID, -2)
        } else {
            // Fine and coarse are requested together, so the result for code 121 carries a grant
            // entry for each, and the user may grant coarse only.
            ActivityCompat.requestPermissions(
                this@BaseJSInterface.activity, arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ), REQUEST_LOCATION_PERMISSION
            )
        }
    }

    @JavascriptInterface
    fun isLocationOn(promiseID: String) {
        val resolveRejectGuard = Ref.BooleanRef()
        val rslv = handleCallbackOnSuccess(resolveRejectGuard, this, promiseID)
        val rjct = handleCallbackOnError(resolveRejectGuard, this, promiseID)

        try {
            activity.lifecycleScope.launch {
                IsLocationOnPromise(rslv, rjct, this@BaseJSInterface).run()
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            rjct(ex.message ?: ex.javaClass.name)
        }
    }

    @JavascriptInterface
    fun openLocationSettings(promiseID: String) {
        val app = activity.application as VCAApplication
        app.didLocationSettingsOpen = true
        app.locationSettingsPromiseID = promiseID

        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        activity.startActivityForResult(intent, REQUEST_OPEN_LOCATION_SETTINGS)
    }

    @JavascriptInterface
    fun hasBluetooth(promiseID: String) {
        val resolveRejectGuard = Ref.BooleanRef()
        val rslv = handleCallbackOnSuccess(resolveRejectGuard, this, promiseID)
        val rjct = handleCallbackOnError(resolveRejectGuard, this, promiseID)

        try {
            activity.lifecycleScope.launch {
                HasBluetoothPromise(rslv, rjct, this@BaseJSInterface).run()
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            rjct(ex.message ?: ex.javaClass.name)
        }
    }

    @JavascriptInterface
    fun requestBluetooth(promiseID: String) {
        val app = activity.application as VCAApplication

        app.bluetoothPermPromiseID = promiseID

        if (doesAnyBluetoothPermsHaveDoNotAskAgainFlag() && (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)) {
            app.jsI.resolveJSPromiseSuccess(promiseID, -2)
        } else {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // On S and up the three runtime Bluetooth permissions are requested together with
                // the legacy BLUETOOTH, BLUETOOTH_ADMIN and BLUETOOTH_PRIVILEGED entries, so the
                // result arrays hold six entries in this order.
                ActivityCompat.requestPermissions(
                    this@BaseJSInterface.activity,
                    arrayOf(
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH_PRIVILEGED,
                    ),
                    REQUEST_BLUETOOTH_PERMISSION
                )
            } else {
                ActivityCompat.requestPermissions(
                    this@BaseJSInterface.activity,
                    arrayOf(
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                    ),
                    REQUEST_BLUETOOTH_PERMISSION
                )
            }

        }
    }

    @JavascriptInterface
    fun isBluetoothOn(promiseID: String) {
        val resolveRejectGuard = Ref.BooleanRef()
        val rslv = handleCallbackOnSuccess(resolveRejectGuard, this, promiseID)
        val rjct = handleCallbackOnError(resolveRejectGuard, this, promiseID)

        try {
            activity.lifecycleScope.launch {
                IsBluetoothOnPromise(rslv, rjct, this@BaseJSInterface).run()
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            rjct(ex.message ?: ex.javaClass.name)
        }
    }

    @JavascriptInterface
    fun openBluetoothSettings(promiseID: String) {
        val app = activity.application as VCAApplication;
        app.didBluetoothSettingsOpen = true;
        app.bluetoothSettingsPromiseID = promiseID

        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        activity.startActivityForResult(intent, REQUEST_OPEN_BLUETOOTH_SETTINGS)
    }

    @JavascriptInterface
    fun sharePDF(promiseID: String, data: String, projectName: String, fileExtension: String) {
        val resolveRejectGuard = Ref.BooleanRef()
        val rslv = handleCallbackOnSuccess(resolveRejectGuard, this, promiseID)
        val rjct = handleCallbackOnError(resolveRejectGuard, this, promiseID)

        try {
            activity.lifecycleScope.launch {
                SharePdfPromise(rslv, rjct, this@BaseJSInterface, data, projectName).run()
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            rjct(ex.message ?: ex.javaClass.name)
        }
    }

    @JavascriptInterface
    fun shareTXT(promiseID: String, data: String, projectName: String, fileExtension: String) {
        val resolveRejectGuard = Ref.BooleanRef()
        val rslv = handleCallbackOnSuccess(resolveRejectGuard, this, promiseID)
        val rjct = handleCallbackOnError(resolveRejectGuard, this, promiseID)

        try {
            activity.lifecycleScope.launch {
                ShareTxtPromise(rslv, rjct, this@BaseJSInterface, data, projectName).run()
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            rjct(ex.message ?: ex.javaClass.name)
        }
    }

    @JavascriptInterface
    fun displayAlert(promiseID: String, title: String, msg: String) {
        val resolveRejectGuard = Ref.BooleanRef()
        val rslv = handleCallbackOnSuccess(resolveRejectGuard, this, promiseID)
        val rjct = handleCallbackOnError(resolveRejectGuard, this, promiseID)

        try {
            activity.lifecycleScope.launch {
                displayAlert(rslv, rjct, promiseID, title, msg)(this)
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            rjct(ex.message ?: ex.javaClass.name)
        }
    }

    @JavascriptInterface
    fun printNativeConsole(promiseID: String, msg: String) {
        val resolveRejectGuard = Ref.BooleanRef()
        val rslv = handleCallbackOnSuccess(resolveRejectGuard, this, promiseID)
        val rjct = handleCallbackOnError(resolveRejectGuard, this, promiseID)

        try {
            activity.lifecycleScope.launch {
                PrintNativeConsolePromise(rslv, rjct, msg).run()
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            rjct(ex.message ?: ex.javaClass.name)
        }
    }

    @JavascriptInterface
    fun logGAEvent(promiseID: String, name: String, jsonParams: String) {
        val resolveRejectGuard = Ref.BooleanRef()
        val rslv = handleCallbackOnSuccess(resolveRejectGuard, this, promiseID)
        val rjct = handleCallbackOnError(resolveRejectGuard, this, promiseID)

        try {
            activity.lifecycleScope.launch {
                LogGAEventPromise(rslv, rjct, name, this@BaseJSInterface, jsonParams).run()
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            rjct(ex.message ?: ex.javaClass.name)
        }
    }

    @JavascriptInterface
    fun getDeviceInformation(promiseID: String) {
        val resolveRejectGuard = Ref.BooleanRef()
        val rslv = handleCallbackOnSuccess(resolveRejectGuard, this, promiseID)
        val rjct = handleCallbackOnError(resolveRejectGuard, this, promiseID)

        try {
            activity.lifecycleScope.launch {
                getDeviceInformation(rslv, rjct)(this)
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            rjct(ex.message ?: ex.javaClass.name)
        }
    }

    @JavascriptInterface
    fun DisableSleep(promiseID: String) {
        val resolveRejectGuard = Ref.BooleanRef()
        val rslv = handleCallbackOnSuccess(resolveRejectGuard, this, promiseID)
        val rjct = handleCallbackOnError(resolveRejectGuard, this, promiseID)

        try {
            activity.lifecycleScope.launch {
                DisableSleep(rslv, rjct)(this)
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            rjct(ex.message ?: ex.javaClass.name)
        }
    }

    @JavascriptInterface
    fun EnableSleep(promiseID: String) {
        val resolveRejectGuard = Ref.BooleanRef()
        val rslv = handleCallbackOnSuccess(resolveRejectGuard, this, promiseID)
        val rjct = handleCallbackOnError(resolveRejectGuard, this, promiseID)

        try {
            activity.lifecycleScope.launch {
                EnableSleep(rslv, rjct)(this)
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            rjct(ex.message ?: ex.javaClass.name)
        }
    }

    @JavascriptInterface
    fun isAndroid11AndUp(promiseID: String) {
        val resolveRejectGuard = Ref.BooleanRef()
        val rslv = handleCallbackOnSuccess(resolveRejectGuard, this, promiseID)
        val rjct = handleCallbackOnError(resolveRejectGuard, this, promiseID)

        try {
            activity.lifecycleScope.launch {
                IsAndroid11AndUpPromise(rslv, rjct).run()
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            rjct(ex.message ?: ex.javaClass.name)
        }
    }

    @JavascriptInterface
    fun getAndroidVersion(promiseID: String) {
        val resolveRejectGuard = Ref.BooleanRef()
        val rslv = handleCallbackOnSuccess(resolveRejectGuard, this, promiseID)
        val rjct = handleCallbackOnError(resolveRejectGuard, this, promiseID)

        try {
            activity.lifecycleScope.launch {
                getAndroidVersion(rslv, rjct)(this)
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            rjct(ex.message ?: ex.javaClass.name)
        }
    }


    @JavascriptInterface
    fun openPermissionsSettings(promiseID: String) {
        val app = activity.application as VCAApplication;
        app.didSettingsOpen = true;
        app.settingsPromiseID = promiseID

        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.fromParts("package", activity.packageName, null)
        }
        activity.startActivity(intent)
    }

    /**
     * Checks against the application context and returns true only for PERMISSION_GRANTED; a
     * denied or unknown permission gives false.
     */
    internal fun isPermissionGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            this@BaseJSInterface.activity.applicationContext,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * An empty suffix always matches and drops nothing. The regex removes every parenthesised
     * digit run anywhere in the string, and trimEnd then strips trailing spaces only: "report (2)"
     * becomes "report", while "plan (1).csv" becomes "plan .csv".
     */
    private fun removeSuffixIfPresent(original: String, suffixToRemove: String): String {
        val result = if (original.endsWith(suffixToRemove)) {
            original.dropLast(suffixToRemove.length)
        } else {
            original
        }
        // Drop copy counters like "(1)" and trailing spaces
        return result.replace("\\(\\d+\\)".toRegex(), "")
            .trimEnd { it == ' ' }
    }

    /**
     * Returns the provider's display name, or an empty string when the query gives no cursor or no
     * row or when any Exception is thrown, such as getColumnIndexOrThrow finding no DISPLAY_NAME
     * column. The return inside use leaves this whole function because use is inline, and use
     * still closes the cursor.
     */
    fun getFileNameFromUriString(context: Context, uriString: String): String {
        val uri = Uri.parse(uriString)
        var fileName = ""
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val displayNameIndex =
                        cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                    fileName = cursor.getString(displayNameIndex)

                } else {
                    return ""
                }
            } ?: return ""

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return fileName
    }

    /**
     * True when a rationale is reported for any checked permission: ADVERTISE, CONNECT and SCAN on
     * S and up, and the legacy BLUETOOTH, BLUETOOTH_ADMIN and BLUETOOTH_PRIVILEGED below it.
     */
    private fun doesAnyBluetoothPermsHaveDoNotAskAgainFlag(): Boolean {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val bluetoothAdvertiseRational = ActivityCompat.shouldShowRequestPermissionRationale(
                this@BaseJSInterface.activity,
                Manifest.permission.BLUETOOTH_ADVERTISE
            )
            val bluetoothConnectRational = ActivityCompat.shouldShowRequestPermissionRationale(
                this@BaseJSInterface.activity,
                Manifest.permission.BLUETOOTH_CONNECT
            )
            val bluetoothScanRational = ActivityCompat.shouldShowRequestPermissionRationale(
                this@BaseJSInterface.activity,
                Manifest.permission.BLUETOOTH_SCAN
            )
            return bluetoothAdvertiseRational || bluetoothConnectRational || bluetoothScanRational
        } else {

            val bluetoothRational = ActivityCompat.shouldShowRequestPermissionRationale(
                this@BaseJSInterface.activity,
                Manifest.permission.BLUETOOTH
            )
            val bluetoothAdminRational = ActivityCompat.shouldShowRequestPermissionRationale(
                this@BaseJSInterface.activity,
                Manifest.permission.BLUETOOTH_ADMIN,
            )
            val bluetoothPrivilegedRational = ActivityCompat.shouldShowRequestPermissionRationale(
                this@BaseJSInterface.activity,
                Manifest.permission.BLUETOOTH_PRIVILEGED
            )
            return bluetoothRational || bluetoothAdminRational || bluetoothPrivilegedRational

        }
    }

    /**
     * Request codes passed to startActivityForResult and requestPermissions; each value tells a
     * result callback which call it answers, so they must stay distinct, e.g. 1111 for open and
     * 1112 for save.
     */
    companion object {
        const val REQUEST_SELECT_TO_SAVE = 1112
        const val REQUEST_SELECT_TO_OPEN = 1111
        const val REQUEST_STORAGE_PERMISSION = 201
        const val REQUEST_LOCATION_PERMISSION = 121
        const val REQUEST_BLUETOOTH_PERMISSION = 122
        const val REQUEST_OPEN_LOCATION_SETTINGS = 890
        const val REQUEST_OPEN_BLUETOOTH_SETTINGS = 891
    }

    /**
     * Calls the page's webapp.nativeInterface.onAppSuspended from native code. Joining an empty
     * array yields an empty string, so the script calls the function with no arguments; trimMargin
     * strips each line up to its | marker. The script turns a null or undefined return into false,
     * since == null in JavaScript matches both.
     */
    fun onAppSuspended(): JSResult<Unit> {
        val args =
            emptyArray<Any>().joinToString(", ") { arg -> arg.toString() }

        Logger.debug("$interfaceName.onAppSuspended($args)")

        val data = """
        |(function() {
        |   let x = webapp.$interfaceName.onAppSuspended($args);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        val result = JSResult<Unit>()

        // post queues the runnable on the WebView's UI thread, so the JSResult returned below goes
        // back to the caller before the script has run; the runnable receives this same object.
        mWebView.post(OnAppSuspendedRunnable(this, data, result))
        return result;
    }

    /**
     * Same steps as onAppSuspended, calling onAppBecomeActive through OnAppBecomeActiveRunnable.
     */
    fun onAppBecomeActive(): JSResult<Unit> {
        val args =
            emptyArray<Any>().joinToString(", ") { arg -> arg.toString() }

        Logger.debug("$interfaceName.onAppBecomeActive($args)")

        val data = """
        |(function() {
        |   let x = webapp.$interfaceName.onAppBecomeActive($args);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        val result = JSResult<Unit>()

        mWebView.post(OnAppBecomeActiveRunnable(this, data, result))
        return result;
    }
}
