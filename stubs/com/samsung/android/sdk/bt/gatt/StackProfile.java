/*
 * Stand-in for Samsung's on-device BLE framework (Samsung BLE SDK 2.0), written for this project's
 * tests from its own calls; not the vendor's code. It plays the phone's Bluetooth stack.
 *
 * Shared part of the GATT client and server proxies: the tags connected through the proxy, and the
 * main looper on which the stack calls the app back.
 */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

abstract class StackProfile implements BluetoothProfile {
    final HashMap<String, BluetoothDevice> connected = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    void post(Runnable callback) {
        mainHandler.post(callback);
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        return connected.containsKey(device.getAddress()) ? STATE_CONNECTED : STATE_DISCONNECTED;
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        return new ArrayList<>(connected.values());
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        List<BluetoothDevice> devices = new ArrayList<>();
        for (int state : states) {
            if (state == STATE_CONNECTED) {
                devices.addAll(connected.values());
            }
        }
        return devices;
    }

    // Hidden members of android.bluetooth.BluetoothProfile in the android-all that the code
    // compiles against; the proxy has no binder of its own.
    @Override
    public void onServiceConnected(IBinder service) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }
}
