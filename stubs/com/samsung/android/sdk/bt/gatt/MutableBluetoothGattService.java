/*
 * Stand-in for Samsung's on-device BLE framework (Samsung BLE SDK 2.0), written for this project's
 * tests from its own calls; not the vendor's code. A service that the app builds to serve.
 */
package com.samsung.android.sdk.bt.gatt;

import java.util.UUID;

public class MutableBluetoothGattService extends BluetoothGattService {
    public MutableBluetoothGattService(UUID uuid, int serviceType) {
        super(uuid, serviceType);
    }
}
