package com.rm.vcj.webapp

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class JSResult<T> {
    var value:T? = null
    private var done = false
    private val listeners = mutableListOf<Continuation<T>>()

    fun callback(result: T) {
        this.value = result
        this.done = true
        // Each waiting continuation is resumed with the result and then dropped, so it is resumed
        // at most once.
        this.listeners.removeAll{
            it.resume(result)
            true
        }
    }

    // once callback has run (and value is initialized), await() returns that value at once
    @Suppress("UNCHECKED_CAST")
    suspend fun await() = suspendCoroutine<T> { cont -> if (done) cont.resume(value as T) else this.listeners.add(cont) }
}
