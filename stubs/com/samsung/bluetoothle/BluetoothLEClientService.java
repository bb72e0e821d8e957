/*
 * Stand-in for Samsung's on-device BLE framework (Samsung BLE SDK 1.2), written for this project's
 * tests from its own calls; not the vendor's code. A client service of one service UUID, answered
 * by the profile that registered it.
 */
package com.samsung.bluetoothle;

import android.bluetooth.BluetoothDevice;

public class BluetoothLEClientService {
    private final String uuid;
    BluetoothLEClientProfile profile;

    public BluetoothLEClientService(String uuid) {
        this.uuid = uuid;
    }

    public void onLEClientServiceInitialized() {
    }

    public void onDiscoverCharacteristics(BluetoothLEClientChar ch) {
    }

    public void onWatcherValueChanged(BluetoothLEClientChar ch) {
    }

    /** This service's characteristic of the tag, or null when the tag has none or no profile holds this service. */
    public BluetoothLEClientChar getCharbyUUID(BluetoothDevice device, String charUuid) {
        return profile == null ? null : profile.getTagChar(device, uuid, charUuid);
    }

    public void writeCharValue(BluetoothLEClientChar ch, int writeType) {
        if (profile != null) {
            profile.write(ch);
        }
    }

    /** Watches this service's values; possible only while a profile holds the service. */
    public boolean registerWatcher() {
        return profile != null;
    }
}
