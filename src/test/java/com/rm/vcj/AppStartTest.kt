/*
 * Starts MainActivity under Robolectric and checks the wiring the page relies on: the
 * WebappViewer's WebView, the loaded asset page, the bridge object, and the managers shared with
 * VCAApplication. It also checks how results travel back. A JSResult completed before anyone
 * awaits it must still deliver its value. Promise callbacks must settle a page promise once,
 * through resolveNativePromise, with Gson JSON of the value or the error. Page collects what the
 * app sends to the page, and the tests read it back with calls and settled.
 */
package com.rm.vcj

import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.rm.vcj.ui.MainActivity
import com.rm.vcj.ui.WebappViewer
import com.rm.vcj.webapp.JSResult
import com.rm.vcj.webapp.handleCallbackOnError
import com.rm.vcj.webapp.handleCallbackOnSuccess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class AppStartTest {
    /**
     * Empties the recorded scripts before each test, under the list's own lock, so calls left by
     * an earlier test cannot satisfy this test's assertions.
     */
    @Before
    fun clearPage() = synchronized(Page.scripts) { Page.scripts.clear() }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startsWithTheWebAppAndItsBridge() {
        val activity = start()
        val app = activity.application as VCAApplication
        val fragment = (activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.blockly_webview)
        assertTrue(fragment is WebappViewer)
        val web = fragment!!.requireView() as WebView
        assertSame(web, activity.findViewById<android.view.ViewGroup>(R.id.root).getChildAt(0))
        assertEquals("file:///android_asset/webapp/index.html", shadowOf(web).lastLoadedUrl)
        assertEquals(false, Page.debugging)
        assertTrue(activity.assets.open("webapp/index.html").bufferedReader().readText().contains("Stand-in"))
        assertSame(app.jsI, shadowOf(web).getJavascriptInterface("AndroidNativeInterface"))
        assertSame(fragment, app.webappInterface)
        assertSame(MainActivity.go123Manager, app.go123Interface)
        assertSame(MainActivity.v5Manager, app.v5Interface)
        assertSame(MainActivity.iq2Manger, app.iq2Interface)
        assertSame(MainActivity.expManger, app.expInterface)

        // A bridge call as the page makes it comes back through resolveNativePromise.
        app.jsI.getAndroidVersion("v1")
        val settled = Page.settled("v1")
        assertEquals(35, settled[1].asInt)
        assertTrue(settled[2].isJsonNull)
    }

    @Test
    fun aResultAwaitedAfterItsScriptFinishedComesAtOnce() {
        val result = JSResult<Unit>()
        result.callback(Unit)
        var awaited = false
        // Dispatchers.Unconfined runs the launched block at once on this thread until it suspends.
        // The result is already complete, so await returns without suspending, and awaited is true
        // before launch returns.
        CoroutineScope(Dispatchers.Unconfined).launch { result.await(); awaited = true }
        assertTrue(awaited)
    }

    @Test
    fun aPromiseSettlesOnceWithGsonJsonOfTheResultOrTheError() {
        val app = start().application as VCAApplication
        // One shared guard lets only the first callback of the pair settle p1; the reject and the
        // second resolve after it send nothing.
        val guard = Ref.BooleanRef()
        val resolve = handleCallbackOnSuccess(guard, app.jsI, "p1")
        val reject = handleCallbackOnError(guard, app.jsI, "p1")
        // UInt and UByte values reach the page as plain numbers, here 60000 and 3.
        resolve(mapOf("timeout" to 60000u, "volume" to 3.toUByte()))
        reject("late")
        resolve("again")
        Page.waitFor("p1") { Page.promise("p1") != null }
        val calls = Page.calls("nativeInterface.resolveNativePromise")
        assertEquals(1, calls.size)
        assertEquals("""["p1",{"timeout":60000,"volume":3},null]""", calls[0].toString())

        val guard2 = Ref.BooleanRef()
        handleCallbackOnError(guard2, app.jsI, "p2")("no robot")
        handleCallbackOnSuccess(guard2, app.jsI, "p2")(true)
        assertEquals("""["p2",null,"no robot"]""", Page.settled("p2").toString())
    }
}
