package com.rm.vcj

import androidx.appcompat.app.AppCompatActivity

class V5Interface(private val activity: AppCompatActivity) {

    fun init() {
    }

    /**
     * Callers may omit withSubscriptions; it then defaults to true.
     */
    fun connectToDevice(deviceId: UInt, withSubscriptions: Boolean = true): Boolean {
        return false
    }

    fun stopScanning() {}

    fun startScanning() {}
}
