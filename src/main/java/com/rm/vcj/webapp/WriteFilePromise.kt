/*
 * Writes fileData as UTF-8 bytes to the URI named by url, opened through the activity's content
 * resolver. onSuccess receives false when the URI check fails or fileData is null. Any throw from
 * opening, writing or onSuccess reaches onError as its message or class name.
 */
package com.rm.vcj.webapp

import android.net.Uri
import com.rm.vcj.utils.Logger
import kotlin.text.Charsets

class WriteFilePromise(
    private val onSuccess: (Any?) -> Unit,
    private val onError: (String) -> Unit,
    private val bridge: BaseJSInterface,
    private val url: String,
    private val fileData: String?
) {
    fun run() {
        kotlin.runCatching<Any?> {
            Logger.debug("------------- WRITE FILE -------------")
            val fileUri: Uri = bridge.stringToUriWithCheck(url) ?: return@runCatching false
            val data = fileData?.toByteArray(Charsets.UTF_8) ?: return@runCatching false
            // "rwt" truncates any existing content before writing
            bridge.activity.contentResolver.openOutputStream(fileUri, "rwt")
                ?.use {
                    // The use block closes the stream even when write throws. If openOutputStream
                    // returns null, nothing is written and onSuccess gets null.
                    it.write(data)
                }
        }.mapCatching {
            // A failing success callback is reported through onError as well
            onSuccess(it)
        }.onFailure {
            it.printStackTrace()
            onError(it.message ?: it.javaClass.name)
        }
    }
}
