/*
 * Stand-in for Samsung's on-device BLE framework (Samsung BLE SDK 2.0), written for this project's
 * tests from its own calls; not the vendor's code. The app overrides what it handles.
 */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;

public abstract class BluetoothGattServerCallback {
    public void onAppRegistered(int status) {
    }

    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
    }

    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                                             boolean responseNeeded, int offset, byte[] value) {
    }
}
