/*
 * Stand-in for Samsung's on-device BLE framework (Samsung BLE SDK 2.0), written for this project's
 * tests from its own calls; not the vendor's code. It plays the phone's Bluetooth stack.
 *
 * The GATT server proxy: keeps the services that the app serves and hands the app a tag's writes
 * to them.
 */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.UUID;

public class BluetoothGattServer extends StackProfile {
    private BluetoothGattServerCallback callback;
    private final ArrayList<BluetoothGattService> services = new ArrayList<>();
    private int lastRequestId;

    public boolean registerApp(final BluetoothGattServerCallback callback) {
        this.callback = callback;
        post(() -> callback.onAppRegistered(BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    public void unregisterApp() {
        callback = null;
    }

    public boolean addService(BluetoothGattService service) {
        services.add(service);
        return true;
    }

    public void cancelConnection(BluetoothDevice device) {
        connected.remove(device.getAddress());
    }

    /** The tag writes a characteristic of a service that the app serves; false if there is none. */
    public boolean tagWrote(final BluetoothDevice tag, UUID serviceUuid, UUID characteristicUuid, final byte[] value) {
        for (BluetoothGattService service : services) {
            final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (service.getUuid().equals(serviceUuid) && characteristic != null) {
                connected.put(tag.getAddress(), tag);
                final int requestId = ++lastRequestId;
                post(() -> callback.onCharacteristicWriteRequest(tag, requestId, characteristic, false, false, 0, value));
                return true;
            }
        }
        return false;
    }
}
