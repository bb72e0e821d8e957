/*
 * Stand-in for Samsung's on-device BLE framework (Samsung BLE SDK 1.2), written for this project's
 * tests from its own calls; not the vendor's code.
 */
package com.samsung.bluetoothle;

public final class BluetoothLENamespace {
    private BluetoothLENamespace() {
    }

    /** The 16-bit UUID in the Bluetooth base UUID, e.g. 0x2A06 gives 00002a06-0000-1000-8000-00805f9b34fb. */
    public static String toUuid128StringFormat(int uuid16) {
        return String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16);
    }
}
