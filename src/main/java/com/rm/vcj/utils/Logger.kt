/*
 * Sends messages at each Android log priority to Log.println under one fixed tag, so all output
 * from these helpers can be filtered by that tag.
 */
package com.rm.vcj.utils

import android.util.Log

object Logger {

    private const val TAG = "com.rm.vcj"

    fun verbose(msg: String) {
        this.print(Log.VERBOSE, msg)
    }

    fun debug(msg: String) {
        this.print(Log.DEBUG, msg)
    }

    fun info(msg: String) {
        this.print(Log.INFO, msg)
    }

    fun warn(msg: String) {
        this.print(Log.WARN, msg)
    }

    fun error(msg: String) {
        this.print(Log.ERROR, msg)
    }

    fun assert_(msg: String) {
        this.print(Log.ASSERT, msg)
    }

    private fun print(priority: Int, message: String) {
        Log.println(priority, TAG, message)
    }
}
