/*
 * Declares the IQ1 hardware operations: advertising, initial and query calls, running and stopping
 * a program slot, and downloading a binary image. Here each boolean method returns false, both
 * descriptor getters return null, and the constructor and other methods do nothing.
 */
package com.rm.vcj;

import android.bluetooth.BluetoothGattDescriptor;

import androidx.appcompat.app.AppCompatActivity;

public class HardwareInterfaceIQ1 {

    enum WriteResult { success, timeout, failed };

    public boolean waitingForPermissionResponse = false;
    public boolean isAdvertising = false;

    /**
     * Distinct codes let a result callback tell these two requests apart.
     */
    public static final int REQUEST_ENABLE_BT = 101;
    public static final int REQUEST_LOCATION_PERMISSION = 102;

    public static BluetoothGattDescriptor getBrainRXCharacteristicDescriptor() {return null;}
    public static BluetoothGattDescriptor getBrainTXCharacteristicDescriptor() {return null;}

    public HardwareInterfaceIQ1(AppCompatActivity context) {}

    public void init() {}

    public void close() {}

    public void stopAdvertising() {}
    public void startAdvertising() {}

    public boolean getInitailData() {return false;}

    public boolean sendQuery1_CDC() {return false;}

    public boolean runProgram(byte slot) {
        return false;
    }

    public boolean stopProgram() {
        return false;
    }

    public boolean downloadBin(byte[] outputImage) {
        return false;
    }
}
