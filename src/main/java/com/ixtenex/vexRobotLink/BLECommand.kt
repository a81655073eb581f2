/*
 * Describes one BLE operation in three shapes: a write carries a characteristic, bytes and a write
 * type; a read or notify carries only a characteristic; a step command carries only its type.
 */
package com.ixtenex.vexRobotLink

import android.bluetooth.BluetoothGattCharacteristic

class BLECommand {
    var characteristic: BluetoothGattCharacteristic?
        private set
    @ExperimentalUnsignedTypes
    var data: UByteArray?
        private set

    var writeType: Int
        private set
    var type: BLECommandTypes
        private set

    constructor(characteristic: BluetoothGattCharacteristic?, data: UByteArray?, writeType: Int) {
        this.characteristic = characteristic
        this.data = data
        this.writeType = writeType
        // Only this constructor sets the type to WRITE; the other two take the type from the
        // caller.
        this.type = BLECommandTypes.WRITE
    }

    /**
     * Set up a command for read/listen
     */
    constructor(commandType: BLECommandTypes, characteristic: BluetoothGattCharacteristic?) {
        this.characteristic = characteristic
        this.data = null
        // Both non-write constructors set writeType to 255 and leave data null.
        this.writeType = 255
        this.type = commandType
    }

    /**
     * Set up a command for step based middle commands
     */
    constructor(commandType: BLECommandTypes) {
        this.characteristic = null
        this.data = null
        this.writeType = 255
        this.type = commandType
    }
}
