/*
 * Keeps a controlValues snapshot of stick axes and button bits that callers edit, and once
 * EnableControls starts a Timer it sends the whole snapshot each tick through the inherited
 * SetControlControlValues, so an edit goes out on the next tick.
 */
package com.ixtenex.vex123_ble

import android.app.Activity
import java.util.Timer
import java.util.TimerTask

class VEXBLEController(activity: Activity, deleg: VEXBLEDeviceManagerDelegate) : VEXBLEDeviceManager(activity, deleg) {

    private var gameTimer: Timer? = null
    var myContValues = controlValues()

    /**
     * updateRate is in seconds, so 0.05 gives a 50 ms period after a 2000 ms start delay; enabling
     * again while running keeps the old rate.
     */
    fun EnableControls(enable : Boolean, updateRate: Double = 0.05) {
        if (enable) {
            if (gameTimer == null) {
                var gameTimerTask = object : TimerTask() {
                    override fun run() {
                        // An exception escaping a TimerTask kills its Timer's thread, so errors
                        // are swallowed to keep ticking.
                        try {
                            controllerUpdate()
                        } catch (e: Exception){

                        }
                    }
                }

                gameTimer = Timer()
                gameTimer!!.schedule(gameTimerTask, 2000, (updateRate*1000).toLong())
            }
        } else {
            if (gameTimer != null) {
                gameTimer!!.cancel()
                gameTimer = null
            }
        }
    }

    fun SetStickValues(leftX: UByte = 127u, leftY: UByte = 127u, rightX: UByte = 127u, rightY: UByte = 127u) {
        myContValues.leftX = leftX
        myContValues.leftY = leftY
        myContValues.rightX = rightX
        myContValues.rightY = rightY
    }

    fun SetButonValue(buttonID: vexButtonValues, pressed: Boolean) {
        // Raw values 0..7 set or clear that bit of buttons1, so R_UP (7) is 0x80; 16 and above,
        // such as SET_DEFAULT (255), change nothing.
        if (buttonID.rawValue.toUByte() < 8.toUByte()) {
            if (pressed) {myContValues.buttons1 = myContValues.buttons1 or (1 shl buttonID.rawValue.toUByte().toInt()).toUByte()}
            else {myContValues.buttons1 = myContValues.buttons1 and (1 shl buttonID.rawValue.toUByte().toInt()).inv().toUByte()}
        } else if (buttonID.rawValue.toUByte() < 16.toUByte()) {
            // Buttons 8..15 map to bits 0..7 of the second button byte
            if (pressed) {myContValues.buttons2 = myContValues.buttons2 or (1 shl (buttonID.rawValue.toUByte().toInt() - 8)).toUByte()}
            else {myContValues.buttons2 = myContValues.buttons2 and (1 shl (buttonID.rawValue.toUByte().toInt() - 8)).inv().toUByte()}
        }
    }

    fun ClearControlValues() {
        myContValues.buttons1 = 0u
        myContValues.buttons2 = 0u
        // Axes go back to 127, the default SetStickValues uses; a new controlValues starts them at
        // 0 instead.
        myContValues.leftX = 127u
        myContValues.leftY = 127u
        myContValues.rightX = 127u
        myContValues.rightY = 127u
    }

    fun AddButtonCommand(command: String, buttonID: vexButtonValues, pressed: Boolean): Boolean {
        if (IsConnected()) {
            try {SetControlButtonCommand(buttonID, pressed, VEXProgrammerUtils.scriptLineToCommand(command)); return true}
            catch (e: Exception) {return false}
        }
        return false
    }

    fun controllerUpdate() {
        if (IsConnected()) {
            // buttons1 and buttons2 travel in the reserved1 and reserved2 slots.
            SetControlControlValues(myContValues.leftX, myContValues.leftY, myContValues.rightX, myContValues.rightY, myContValues.buttons1, myContValues.buttons2)
        }
    }
}
