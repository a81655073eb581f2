package com.rm.vcj.webapp

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class JSResult<T> {
    var value:T? = null
    private val listeners = mutableListOf<Continuation<T>>()

    fun callback(result: T) {
        this.value = result
        // Each waiting continuation is resumed with the result and then dropped, so it is resumed
        // at most once.
        this.listeners.removeAll{
            it.resume(result)
            true
        }
    }

    // as soon as callback is triggered (and value is initialized), subsequent await() calls will not invoke listeners
    suspend fun await() = suspendCoroutine<T> { cont -> this.listeners.add(cont) }
}
