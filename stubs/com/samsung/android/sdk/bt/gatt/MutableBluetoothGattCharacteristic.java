/*
 * Stand-in for Samsung's on-device BLE framework (Samsung BLE SDK 2.0), written for this project's
 * tests from its own calls; not the vendor's code. A characteristic that the app builds to serve.
 */
package com.samsung.android.sdk.bt.gatt;

import java.util.UUID;

public class MutableBluetoothGattCharacteristic extends BluetoothGattCharacteristic {
    public MutableBluetoothGattCharacteristic(UUID uuid, int properties, int permissions) {
        super(uuid, properties, permissions);
    }
}
