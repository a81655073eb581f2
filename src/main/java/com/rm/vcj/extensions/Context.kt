/*
 * Adds a Context check that asks the package manager whether one named ARC system feature exists.
 */
package com.rm.vcj.extensions

import android.content.Context

fun Context.isChromeOS(): Boolean {
    return packageManager.hasSystemFeature("org.chromium.arc.device_management")
}
