/*
 * Asks the bridge's share service to share data with MIME type text/plain and projectName, then
 * calls onSuccess with Unit. A throw from sharing or from onSuccess reaches onError as its message
 * or class name.
 */
package com.rm.vcj.webapp

import kotlin.Unit

class ShareTxtPromise(
    private val onSuccess: (Unit) -> Unit,
    private val onError: (String) -> Unit,
    private val bridge: BaseJSInterface,
    private val data: String,
    private val projectName: String
) {
    fun run() {
        kotlin.runCatching {
            bridge.shareService.share(
                data,
                "text/plain",
                projectName
            )
        }.mapCatching {
            // A failing success callback is reported through onError as well
            onSuccess(Unit)
        }.onFailure {
            it.printStackTrace()
            onError(it.message ?: it.javaClass.name)
        }
    }
}
