/*
 * Describes one Bluetooth LE GATT operation as an immutable value: command type, optional
 * characteristic, optional unsigned byte payload and write type. Each constructor assigns all four
 * fields once; both constructors without data set writeType to 0xFF, and the single-argument one
 * also leaves characteristic null.
 */
package com.ixtenex.vex123_ble

import android.bluetooth.BluetoothGattCharacteristic
import com.ixtenex.vexRobotLink.BLECommandTypes

class BLECommand {
    val type: BLECommandTypes;
    val characteristic: BluetoothGattCharacteristic?;
    /**
     * The unsigned array type needs this experimental opt-in annotation.
     */
    @ExperimentalUnsignedTypes
    val data: UByteArray?;
    val writeType: Int;

    /**
     * Only this constructor yields WRITE commands with data; the other constructors never set
     * data.
     */
    constructor(characteristic: BluetoothGattCharacteristic?, dat: UByteArray?, writeType: Int){
        this.characteristic = characteristic;
        this.data = dat;
        this.writeType = writeType;
        this.type = BLECommandTypes.WRITE;
    }

    constructor(commandType: BLECommandTypes, characteristic: BluetoothGattCharacteristic?) {
        this.characteristic = characteristic;
        data = null;
        writeType = 0xFF;
        type = commandType;
    }
    constructor(commandType: BLECommandTypes){
        characteristic = null;
        data = null;
        writeType = 0xFF;
        type = commandType;
    }
}
