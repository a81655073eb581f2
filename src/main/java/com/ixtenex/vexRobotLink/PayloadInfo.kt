/*
 * Groups a payload with its maximum transfer size, rate, async flag and optional write
 * characteristic.
 */
package com.ixtenex.vexRobotLink

import android.bluetooth.BluetoothGattCharacteristic

class PayloadInfo(
    var Data: UByteArray, var MaxTransferSize: Int,
    var Rate: Int,
    var Async: Boolean,
    var WriteCharacteristic: BluetoothGattCharacteristic?
)
