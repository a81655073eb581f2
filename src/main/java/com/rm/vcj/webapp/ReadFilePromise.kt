/*
 * Reads the file behind a URI string through the bridge and passes its bytes to onSuccess as one
 * line of Base64. When stringToUriWithCheck gives null, onSuccess receives null. Any throw from
 * reading, encoding or onSuccess goes to onError as its message or class name.
 */
package com.rm.vcj.webapp

import android.net.Uri
import android.util.Base64
import com.rm.vcj.utils.Logger
import kotlin.text.Charsets

class ReadFilePromise(
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit,
    private val bridge: BaseJSInterface,
    private val file: String
) {
    fun run() {
        kotlin.runCatching {
            Logger.debug("------------- READ FILE -------------")
            bridge.stringToUriWithCheck(file)?.let { _ ->
                Uri.parse(file).let { uri ->
                    bridge.readFileContent(uri).let {
                        // Base64.DEFAULT wraps its output into lines, so the newlines are stripped
                        // afterward.
                        Base64.encode(it, Base64.DEFAULT)
                            .toString(Charsets.UTF_8)
                            .replace("\n", "")
                    }
                }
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
