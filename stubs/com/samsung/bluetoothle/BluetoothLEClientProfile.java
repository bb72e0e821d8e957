/*
 * Stand-in for Samsung's on-device BLE framework (Samsung BLE SDK 1.2), written for this project's
 * tests from its own calls; not the vendor's code. It plays the phone's Bluetooth stack.
 *
 * A client profile: keeps its registered client services and the tags it asked to connect. A test
 * puts characteristics on a tag and says what the tag does (connects, drops the link, reports its
 * RSSI); the profile then calls its own callbacks, which the app overrides.
 */
package com.samsung.bluetoothle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothLEClientProfile {
    private ArrayList<BluetoothLEClientService> services = new ArrayList<>();
    private final Set<String> requested = ConcurrentHashMap.newKeySet();
    private final Set<String> connected = ConcurrentHashMap.newKeySet();
    private final Map<String, BluetoothLEClientChar> tagChars = new ConcurrentHashMap<>();
    private final Map<BluetoothLEClientChar, byte[]> written = new ConcurrentHashMap<>();

    public BluetoothLEClientProfile(Context context) {
    }

    public void registerLEProfile(ArrayList<BluetoothLEClientService> services) {
        this.services = services;
        for (BluetoothLEClientService service : services) {
            service.profile = this;
            service.onLEClientServiceInitialized();
        }
    }

    public void unregisterLEProfile() {
        for (BluetoothLEClientService service : services) {
            service.profile = null;
        }
        services = new ArrayList<>();
    }

    /** Accepts the request while Bluetooth is on; the tag connects when it is in range. */
    public boolean connectLEDevice(BluetoothDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        requested.add(device.getAddress());
        return true;
    }

    public int getLEProfileState() {
        return connected.isEmpty() ? BluetoothProfile.STATE_DISCONNECTED : BluetoothProfile.STATE_CONNECTED;
    }

    public void finish() {
        requested.clear();
        connected.clear();
    }

    public void onLEDeviceConnected(BluetoothDevice device) {
    }

    public void onDiscoverCharacteristics(BluetoothDevice device) {
    }

    public void onLEDeviceDisconnected(BluetoothDevice device) {
    }

    public void onLELinkLoss(BluetoothDevice device) {
    }

    public void onGetRssiValue(BluetoothDevice device, String rssi2sComplementDecimalString) {
    }

    BluetoothLEClientChar getTagChar(BluetoothDevice tag, String serviceUuid, String charUuid) {
        return tagChars.get(key(tag, serviceUuid, charUuid));
    }

    void write(BluetoothLEClientChar characteristic) {
        written.put(characteristic, characteristic.getCharVaule().clone());
    }

    private static String key(BluetoothDevice tag, String serviceUuid, String charUuid) {
        return (tag.getAddress() + "/" + serviceUuid + "/" + charUuid).toLowerCase(Locale.ROOT);
    }

    // The tags' side, set up and driven by a test.

    public void addTagChar(BluetoothDevice tag, String serviceUuid, BluetoothLEClientChar characteristic) {
        tagChars.put(key(tag, serviceUuid, characteristic.getCharUUID()), characteristic);
    }

    /** A tag that the app asked for comes in range: it connects and its characteristics are known. */
    public void tagConnected(BluetoothDevice tag) {
        if (requested.contains(tag.getAddress()) && connected.add(tag.getAddress())) {
            onLEDeviceConnected(tag);
            onDiscoverCharacteristics(tag);
        }
    }

    public void tagDisconnected(BluetoothDevice tag) {
        if (connected.remove(tag.getAddress())) {
            onLEDeviceDisconnected(tag);
        }
    }

    public void tagReportedRssi(BluetoothDevice tag, String rssi2sComplementDecimalString) {
        if (connected.contains(tag.getAddress())) {
            onGetRssiValue(tag, rssi2sComplementDecimalString);
        }
    }

    /** What the app last wrote to the characteristic, or null. */
    public byte[] getWrittenValue(BluetoothLEClientChar characteristic) {
        return written.get(characteristic);
    }
}
