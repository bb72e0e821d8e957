/*
 * Stand-in for Samsung's on-device BLE framework (Samsung BLE SDK 1.2), written for this project's
 * tests from its own calls; not the vendor's code. A plain holder of a characteristic's value.
 */
package com.samsung.bluetoothle;

public class BluetoothLEClientChar {
    private final String uuid;
    private byte[] value;

    public BluetoothLEClientChar(String uuid, byte[] value) {
        this.uuid = uuid;
        this.value = value;
    }

    public String getCharUUID() {
        return uuid;
    }

    public byte[] getCharVaule() {
        return value;
    }

    public void setCharValue(byte[] value) {
        this.value = value;
    }
}
