/*
 * Callbacks through which native code reports device list changes, BLE support and webview
 * teardown.
 */
package com.rm.vcj;

public interface VCABLEInterface {
    void destoryWebview();

    void deviceAdded(String name, String mac, int class_code);
    void deviceRemoved(String name, String mac);
    void deviceUpdated(String name, String mac, int class_code);
    void bleNotSupported();

}
