/*
 * Stand-in for Samsung's on-device BLE framework (Samsung BLE SDK 2.0), written for this project's
 * tests from its own calls; not the vendor's code. It plays the phone's Bluetooth stack.
 *
 * The GATT client proxy. A test sets up the tags' side (their services and RSSI) and says what a
 * tag does (advertises, drops the link); the proxy answers the app's requests from that and calls
 * the registered callback when a request completes.
 */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BluetoothGatt extends StackProfile {
    public static final int GATT_SUCCESS = 0;

    private BluetoothGattCallback callback;
    private boolean scanning;
    private final HashMap<String, List<BluetoothGattService>> tagServices = new HashMap<>();
    private final HashMap<String, Integer> tagRssi = new HashMap<>();
    private final HashMap<BluetoothGattCharacteristic, byte[]> written = new HashMap<>();

    public boolean registerApp(BluetoothGattCallback callback) {
        this.callback = callback;
        return true;
    }

    public void unregisterApp() {
        callback = null;
    }

    public boolean startScan() {
        scanning = true;
        return true;
    }

    public void stopScan() {
        scanning = false;
    }

    /** Connects a tag whose side a test has set up; others are out of range. */
    public boolean connect(final BluetoothDevice device, boolean autoConnect) {
        if (!tagServices.containsKey(device.getAddress())) {
            return false;
        }
        connected.put(device.getAddress(), device);
        post(() -> callback.onConnectionStateChange(device, GATT_SUCCESS, STATE_CONNECTED));
        return true;
    }

    public void cancelConnection(final BluetoothDevice device) {
        if (connected.remove(device.getAddress()) != null) {
            post(() -> callback.onConnectionStateChange(device, GATT_SUCCESS, STATE_DISCONNECTED));
        }
    }

    public boolean discoverServices(final BluetoothDevice device) {
        if (getConnectionState(device) != STATE_CONNECTED) {
            return false;
        }
        post(() -> callback.onServicesDiscovered(device, GATT_SUCCESS));
        return true;
    }

    public BluetoothGattService getService(BluetoothDevice device, UUID uuid) {
        for (BluetoothGattService service : tagServices.getOrDefault(device.getAddress(), new ArrayList<>())) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    public boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        post(() -> callback.onCharacteristicRead(characteristic, GATT_SUCCESS));
        return true;
    }

    public boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        written.put(characteristic, characteristic.getValue().clone());
        post(() -> callback.onCharacteristicWrite(characteristic, GATT_SUCCESS));
        return true;
    }

    public boolean readRemoteRssi(final BluetoothDevice device) {
        final Integer rssi = tagRssi.get(device.getAddress());
        if (rssi == null || getConnectionState(device) != STATE_CONNECTED) {
            return false;
        }
        post(() -> callback.onReadRemoteRssi(device, rssi, GATT_SUCCESS));
        return true;
    }

    // The tags' side, set up and driven by a test.

    public void addTagService(BluetoothDevice tag, BluetoothGattService service) {
        tagServices.computeIfAbsent(tag.getAddress(), address -> new ArrayList<>()).add(service);
    }

    public void setTagRssi(BluetoothDevice tag, int rssi) {
        tagRssi.put(tag.getAddress(), rssi);
    }

    /** The tag advertises; the app hears it while it scans. */
    public void tagAdvertised(final BluetoothDevice tag, final int rssi, final byte[] scanRecord) {
        if (scanning) {
            post(() -> callback.onScanResult(tag, rssi, scanRecord));
        }
    }

    /** The tag drops the link. */
    public void tagDisconnected(BluetoothDevice tag) {
        cancelConnection(tag);
    }

    /** What the app last wrote to the characteristic, or null. */
    public byte[] getWrittenValue(BluetoothGattCharacteristic characteristic) {
        return written.get(characteristic);
    }
}
