/*
 * Keeps an Activity's screen awake, or lets it sleep again, by setting or clearing the window's
 * keep-screen-on flag.
 */
package com.rm.vcj.extensions

import android.app.Activity
import android.view.WindowManager

fun Activity.setWakeLock(lock: Boolean) {
    // Window flags may only be changed on the UI thread, so the change is posted there.
    runOnUiThread {
        if (lock) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
