package com.rm.vcj.webapp

import kotlinx.coroutines.CoroutineScope

/**
 * Gets the file name of a URI
 * The returned block resolves through onSuccess to the project filename or rejects through onError in case of error
 */
fun BaseJSInterface.getProjectName(onSuccess: (ret: Any?) -> Unit, onError: (message: String) -> Unit, file: String): suspend CoroutineScope.() -> Unit = {
    try {
        // The file string is passed on unchanged; getFileNameFromUriString decides the result for it.
        onSuccess(getFileNameFromUriString(activity, file))
    } catch (e: Throwable) {
        e.printStackTrace()
        onError(e.message ?: e::class.java.name)
    }
}
