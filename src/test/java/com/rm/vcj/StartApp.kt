/*
 * Boots the app for a manual look rather than a check: nothing is asserted, and the output is what
 * Page.scripts holds once Page.settled returns for the same tag as the bridge call.
 */
package com.rm.vcj

import com.rm.vcj.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The README's start command: launches MainActivity under Robolectric, calls one bridge method as
 * the page would, and prints the scripts the page receives.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (activity.application as VCAApplication).jsI.getDeviceInformation("start")
        Page.settled("start")
        synchronized(Page.scripts) { Page.scripts.forEach(::println) }
    }
}
