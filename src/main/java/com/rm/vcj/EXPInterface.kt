package com.rm.vcj

import androidx.appcompat.app.AppCompatActivity

/**
 * Holds the hosting activity for the lifetime of this object. Callers learn whether a connection
 * worked only from the Boolean that connectToDevice returns, and scanning is controlled through
 * the paired start and stop calls.
 */
class EXPInterface(private val activity: AppCompatActivity) {

    /**
     * For robots with a [deviceId] directly connected to the Player (all bluetooth robots),
     * connect to the device for direct communication.
     *
     * For all other robots, focus on the currently connected active device.
     * Note, [deviceId] must match the current active device.
     *
     * @param deviceId Unique address of the device
     * @param withSubscriptions Set to false to ignore additional subscription  requests (such
     * as sensor monitoring, telemetry etc.) and only connect to the device
     * @return True on successful connection, false otherwise
     */
    fun connectToDevice(deviceId: UInt, withSubscriptions: Boolean = true): Boolean {
        // dummy implementation
        return false
    }

    /**
     * Initialize needed methods
     */
    fun init() {

    }

    /**
     * Begin scanning for available connected devices
     */
    fun startScanning() {

    }

    /**
     * Stop scanning for connected devices
     */
    fun stopScanning() {

    }
}
