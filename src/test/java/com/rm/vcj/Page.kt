/*
 * Records what the app sends to its WebView and reads it back for tests. PageShadow keeps every
 * evaluated script in Page.scripts under that list's lock, and Page parses the scripts shaped like
 * a page handler call into handler names and JSON arguments. promise and settled pick out
 * resolveNativePromise calls by id, and waitFor is the loop every asynchronous check uses.
 */
package com.rm.vcj

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration

/**
 * The page's side of the WebView under test: keeps every script the app evaluates and answers it
 * as the stand-in page does (its handlers return nothing, so the wrapper gives "false").
 */
@Implements(WebView::class)
class PageShadow : DebuggingShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        synchronized(Page.scripts) { Page.scripts.add(script ?: "") }
        callback?.onReceiveValue("false")
    }
}

object Page {
    val scripts = mutableListOf<String>()
    /** What the app last set WebView remote debugging to. */
    @Volatile var debugging: Boolean? = null
    /**
     * For let x = webapp.nativeInterface.resolveNativePromise("s",true,null); the groups are
     * nativeInterface, resolveNativePromise and "s",true,null, which, wrapped in brackets, parses
     * as ["s",true,null].
     */
    private val call = Regex("""let x = webapp\.(\w+)\.(\w+)\((.*)\);""")

    /** The calls the page received, in order, as "interface.handler" and the arguments as JSON. */
    fun calls(): List<Pair<String, JsonArray>> = synchronized(scripts) { scripts.toList() }.mapNotNull { script ->
        call.find(script)?.let { "${it.groupValues[1]}.${it.groupValues[2]}" to JsonParser.parseString("[${it.groupValues[3]}]").asJsonArray }
    }

    fun calls(handler: String): List<JsonArray> = calls().filter { it.first == handler }.map { it.second }

    /** The page's resolveNativePromise call for this promise: [id, data, error], or null. */
    fun promise(id: String): JsonArray? = calls("nativeInterface.resolveNativePromise").lastOrNull { it[0].asString == id }

    /** Runs the main looper and lets real time pass until cond holds. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each pass advances the main looper's clock by 10 ms, then sleeps 10 ms of real time
            // so background threads progress; the condition is checked before the deadline, so one
            // met at the deadline still passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Waits for the promise to settle and returns [id, data, error]. */
    fun settled(id: String, timeoutMs: Long = 10_000): JsonArray {
        waitFor("promise $id", timeoutMs) { promise(id) != null }
        return promise(id)!!
    }
}
