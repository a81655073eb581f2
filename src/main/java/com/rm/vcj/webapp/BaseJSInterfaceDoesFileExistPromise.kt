package com.rm.vcj.webapp

import kotlinx.coroutines.CoroutineScope

/**
 * Checks if the passed file exists
 * The returned block resolves through onSuccess to true on the file being found or false if not, or rejects through onError in case of error
 */
fun BaseJSInterface.doesFileExist(onSuccess: (ret: Any?) -> Unit, onError: (message: String) -> Unit, file: String): suspend CoroutineScope.() -> Unit = {
    try {
        // Resolves true exactly when stringToUriWithCheck returns non-null; exceptions it throws
        // reject instead of resolving false.
        onSuccess(stringToUriWithCheck(file) != null)
    } catch (e: Throwable) {
        e.printStackTrace()
        onError(e.message ?: e::class.java.name)
    }
}
