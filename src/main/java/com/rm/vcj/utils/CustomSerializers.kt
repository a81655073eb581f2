/*
 * Adds the app's Gson type adapters to a GsonBuilder. The listed BLE status classes get their
 * unsigned fields written through UnsignedAdapterFactory with lowerCase set, and
 * vexTouchLEDColorIndex is written by its own serializer.
 */
package com.rm.vcj.utils

import com.google.gson.GsonBuilder
import com.ixtenex.vex123_ble.vexBotCommandStatus
import com.ixtenex.vex123_ble.vexPortCommand123BotStatus
import com.ixtenex.vex123_ble.vexPortCommandBumperStatus
import com.ixtenex.vex123_ble.vexPortCommandDriveStatus
import com.ixtenex.vex123_ble.vexPortCommandMagnetStatus
import com.ixtenex.vex123_ble.vexPortCommandMotorStatus
import com.ixtenex.vex123_ble.vexPortCommandSoundStatus
import com.ixtenex.vex123_ble.vexPortCommandStatus
import com.ixtenex.vex123_ble.vexProgramSensorStatus
import com.ixtenex.vex123_ble.vexTouchLEDColorIndex

/**
 * This is an extension on the builder, so it must run before create(); a Gson built earlier keeps
 * only the adapters it was built with.
 */
fun GsonBuilder.customSerializers() {
    // Unsigned fields of these classes are handled by the factory.
    this.registerTypeAdapterFactory(
        UnsignedAdapterFactory(
            *arrayOf(
                vexProgramSensorStatus::class,
                vexBotCommandStatus::class,
                vexPortCommandMotorStatus::class,
                vexPortCommandDriveStatus::class,
                vexPortCommandMagnetStatus::class,
                vexPortCommandBumperStatus::class,
                vexPortCommandSoundStatus::class,
                vexPortCommand123BotStatus::class,
                vexPortCommandStatus::class,
                vexTouchLEDColorIndex::class,
            ), lowerCase = true

        )
    )
    // Gson tries later registrations first, so this adapter overrides the factory for
    // vexTouchLEDColorIndex.
    this.registerTypeAdapter(vexTouchLEDColorIndex::class.java, vexTouchLEDColorIndexSerializer)
}
