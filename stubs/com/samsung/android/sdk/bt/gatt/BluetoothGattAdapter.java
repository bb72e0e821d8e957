/*
 * Stand-in for Samsung's on-device BLE framework (Samsung BLE SDK 2.0), written for this project's
 * tests from its own calls; not the vendor's code. It plays the phone's Bluetooth stack.
 */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

public final class BluetoothGattAdapter {
    public static final int GATT = BluetoothProfile.GATT;
    public static final int GATT_SERVER = BluetoothProfile.GATT_SERVER;

    private BluetoothGattAdapter() {
    }

    /** Hands the listener a new client or server proxy on the main looper, as Android does. */
    public static boolean getProfileProxy(Context context, final BluetoothProfile.ServiceListener listener,
                                          final int profile) {
        final StackProfile proxy;
        if (profile == GATT) {
            proxy = new BluetoothGatt();
        } else if (profile == GATT_SERVER) {
            proxy = new BluetoothGattServer();
        } else {
            return false;
        }
        proxy.post(() -> listener.onServiceConnected(profile, proxy));
        return true;
    }
}
