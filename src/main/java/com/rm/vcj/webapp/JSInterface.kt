/*
 * Connects native Kotlin code with the scripts of a page shown in a WebView. Calls toward the page
 * are built as JavaScript that calls a method on `webapp.<interfaceName>`, with every argument
 * encoded by the shared gson instance. They are posted to the WebView so that evaluateJavascript
 * runs on its thread. Work the page starts is tied to a promise ID, and handleCallback and
 * handlePromise wrap that work so that its outcome reaches the page's resolveNativePromise.
 */
package com.rm.vcj.webapp

import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import android.os.Bundle
import android.webkit.ValueCallback
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.rm.vcj.extensions.setWakeLock
import com.rm.vcj.utils.BundleSerializer
import com.rm.vcj.utils.UByteSerializer
import com.rm.vcj.utils.UIntSerializer
import com.rm.vcj.utils.ULongSerializer
import com.rm.vcj.utils.UShortSerializer
import com.rm.vcj.utils.Logger
import com.rm.vcj.utils.customSerializers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Holds what every bridge helper needs: the WebView that runs script, the name of the matching
 * object under the page's `webapp` global, and the activity whose lifecycleScope and wake lock the
 * helpers use.
 */
interface JSInterface {
    val mWebView: WebView
    val interfaceName: String
    val activity: AppCompatActivity
}

/**
 * A single gson instance is shared by jsArgs, invoke and both resolve functions, so values sent to
 * the page are encoded the same way everywhere; it adds Bundle and unsigned-integer adapters on
 * top of customSerializers.
 */
val gson: Gson =
    GsonBuilder().apply {
        customSerializers()
        registerTypeAdapter(Bundle::class.java, BundleSerializer)
        registerTypeAdapter(UByte::class.java, UByteSerializer)
        registerTypeAdapter(UShort::class.java, UShortSerializer)
        registerTypeAdapter(UInt::class.java, UIntSerializer)
        registerTypeAdapter(ULong::class.java, ULongSerializer)
        // Dates are written and read with this pattern, which has a two-digit year and no seconds
        // or time zone.
        setDateFormat("MM/dd/yy HH:mm a")
    }.create()

/**
 * Formats one argument of a page call as gson JSON, the same form invoke uses, for example
 * "a" for a string and 1 for a number.
 */
val jsArgs: (Any?) -> CharSequence = { arg -> gson.toJson(arg) }

/**
 * The success half of a promise whose error half handleCallbackOnError makes with the same guard:
 * whichever runs first settles the promise, and later calls are ignored.
 */
fun handleCallbackOnSuccess(guard: Ref.BooleanRef, jsi: JSInterface, promiseID: String): (Any?) -> Unit = { data ->
    if (!guard.element) {
        guard.element = true
        jsi.resolveJSPromiseSuccess(promiseID, data)
    }
}

fun handleCallbackOnError(guard: Ref.BooleanRef, jsi: JSInterface, promiseID: String): (String) -> Unit = { error ->
    if (!guard.element) {
        guard.element = true
        jsi.resolveJSPromiseError(promiseID, error)
    }
}

/**
 * The promise is settled through whichever function task calls, and a second call to either throws
 * IllegalStateException. If task throws, the exception is logged and sent as an error carrying its
 * message, or its class name when the message is null. If the promise was already settled, that
 * report itself throws out of this function.
 */
fun <R> JSInterface.handleCallback(promiseID:String,
   task:(success:(data: R)->Unit, error:(error:Any)->Unit)->Unit
) {
    var isResolved = false
    val onSuccess:(data: R)->Unit = { data -> if (isResolved) throw IllegalStateException("Promise already resolved!") else { isResolved=true; resolveJSPromiseSuccess(promiseID, data) } }
    val onError:(error:Any)->Unit = { error  -> if (isResolved) throw IllegalStateException("Promise already resolved!") else { isResolved=true; resolveJSPromiseError(promiseID, error) } }
    try {
        task(onSuccess, onError)
    } catch (e: Throwable) {
        e.printStackTrace()
        onError(e.message ?: e::class.java.name)
    }
}

/**
 * This works like the two-callback form, but task only gets the success function, so the page sees
 * an error only when task throws before settling.
 */
fun <R> JSInterface.handleCallback(promiseID:String,
    task:(success:(data: R)->Unit)->Unit
){
    var isResolved = false
    val onSuccess:(data: R)->Unit = { data -> if (isResolved) throw IllegalStateException("Promise already resolved!") else { isResolved=true; resolveJSPromiseSuccess(promiseID, data) } }
    val onError:(error:Any)->Unit = { error  -> if (isResolved) throw IllegalStateException("Promise already resolved!") else { isResolved=true; resolveJSPromiseError(promiseID, error) } }
    try {
        task(onSuccess)
    } catch (e: Throwable) {
        e.printStackTrace()
        onError(e.message ?: e::class.java.name)
    }
}

/**
 * Runs task in the activity's lifecycleScope and settles the promise with its return value, or
 * with its exception message if it throws. A cancellation of the scope is caught by the same
 * handler and reported as an error.
 */
fun <R> JSInterface.handlePromise(promiseID:String,
      task:suspend ()->R
) {
    var isResolved = false
    val onSuccess:(data: R)->Unit = { data -> if (isResolved) throw IllegalStateException("Promise already resolved!") else { isResolved=true; resolveJSPromiseSuccess(promiseID, data) } }
    val onError:(error:Any)->Unit = { error  -> if (isResolved) throw IllegalStateException("Promise already resolved!") else { isResolved=true; resolveJSPromiseError(promiseID, error) } }
    try {
        activity.lifecycleScope.launch {
            try {
                onSuccess(task())
            }catch (e:Throwable){
                e.printStackTrace()
                onError(e.message ?: e::class.java.name)
            }
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        onError(e.message ?: e::class.java.name)
    }
}

/**
 * Returns a JSResult at once; the script runs later on the WebView's thread and fills it from the
 * evaluation callback.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified R> JSInterface.invoke(name:String, vararg args:Any?):JSResult<R> {
    // For invoke("open", "a", 1), e is "a", 1, so the script calls
    // webapp.<interfaceName>.open("a", 1).
    val e = args.joinToString(", ") { gson.toJson(it) }
    Logger.debug("$interfaceName.$name($e)")
    return JSResult<R>().also { result ->
        val jsFun = """
        |(function() {
        |   let x = webapp.$interfaceName.$name($e);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        mWebView.post(object: Runnable{
            override fun run() = mWebView.evaluateJavascript(jsFun, object: ValueCallback<String>{
                // When Unit is an R, the page's value is dropped and Unit is delivered. A "false"
                // value can become null when R is nullable. Anything else is parsed by gson into
                // R's class, so R = Int and a value of "3" yields 3.
                override fun onReceiveValue(value: String?) {
                    // "false" is what the wrapper returns for a null/undefined JS result
                    val returnData: Any? = when {
                        Unit is R -> Unit
                        value == "false" && Boolean !is R && null is R -> null
                        else -> gson.fromJson(value, R::class.java)
                    }
                    (result as JSResult<Any?>).callback(returnData)
                }
            })
        })
    }
}

/**
 * Settles the page promise as fulfilled by calling resolveNativePromise with promiseID, data and
 * null; for ID "p1" and data 5 the arguments are "p1", 5, null. The page's return value is
 * ignored, and the JSResult gets Unit once the script has run.
 */
fun JSInterface.resolveJSPromiseSuccess(promiseID:String, data:Any?): JSResult<Unit> {
    val e = arrayOf(promiseID, data, null).joinToString(", ") { gson.toJson(it) }
    Logger.debug("$interfaceName.resolveNativePromise($e)")
    return JSResult<Unit>().also { result ->
        val jsFun = """
        |(function() {
        |   let x = webapp.$interfaceName.resolveNativePromise($e);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        mWebView.post(object: Runnable{
            override fun run() = mWebView.evaluateJavascript(jsFun, object: ValueCallback<String>{
                override fun onReceiveValue(value: String?) { result.callback(Unit) }
            })
        })
    }
}

/**
 * This mirrors resolveJSPromiseSuccess but leaves the data slot null and puts the gson-encoded
 * error third, so a string error arrives quoted.
 */
fun JSInterface.resolveJSPromiseError(promiseID:String, error:Any?): JSResult<Unit> {
    val e = arrayOf(promiseID, null, error).joinToString(", ") { gson.toJson(it) }
    Logger.debug("$interfaceName.resolveNativePromise($e)")
    return JSResult<Unit>().also { result ->
        val jsFun = """
        |(function() {
        |   let x = webapp.$interfaceName.resolveNativePromise($e);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        mWebView.post(object: Runnable{
            override fun run() = mWebView.evaluateJavascript(jsFun, object: ValueCallback<String>{
                override fun onReceiveValue(value: String?) { result.callback(Unit) }
            })
        })
    }
}

/**
 * Turns the activity's wake lock on, runs task on the calling thread, and clears the lock before
 * returning task's result.
 */
inline fun <R> JSInterface.wakeLock(task: ()->R):R {
    activity.setWakeLock(true)
    val result = task()
    activity.setWakeLock(false)
    return result
}
