/*
 * Stand-in for Samsung's on-device BLE framework (Samsung BLE SDK 2.0), written for this project's
 * tests from its own calls; not the vendor's code. The app only names this type.
 */
package com.samsung.android.sdk.bt.gatt;

public class BluetoothGattDescriptor {
}
