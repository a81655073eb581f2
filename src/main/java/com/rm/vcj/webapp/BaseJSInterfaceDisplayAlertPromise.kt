package com.rm.vcj.webapp

import androidx.appcompat.app.AlertDialog
import com.rm.vcj.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Displays an alert dialog
 * The returned block resolves through onSuccess on closing the dialog, or rejects through onError in case of error
 */
fun BaseJSInterface.displayAlert(onSuccess: (ret: Any?) -> Unit, onError: (message: String) -> Unit, promiseID: String?, title: String?, msg: String?): suspend CoroutineScope.() -> Unit = {
    try {
        Logger.verbose("($promiseID, $title, $msg)")

        val dialog = AlertDialog.Builder(mWebView.context, android.R.style.Theme_Material_Dialog_Alert).apply {
            setTitle(title)
            setMessage(msg)
            // The click handler is empty because the OK button dismisses the dialog, which fires
            // the dismiss listener.
            setPositiveButton(android.R.string.ok) { _, _ -> }
            setIcon(android.R.drawable.ic_dialog_alert)
        }
        // Suspends until the dialog is dismissed
        val result = suspendCoroutine<Unit?> { cont ->
            dialog.setOnDismissListener {
                // Always resumes with null, so onSuccess receives null here rather than Unit.
                cont.resume(null)
            }
            // The listener is set before showing, and posting to the view shows the dialog on the
            // UI thread.
            mWebView.post { dialog.show() }
        }
        onSuccess(result)
    } catch (e: Throwable) {
        e.printStackTrace()
        onError(e.message ?: e::class.java.name)
    }
    Unit
}
