/*
 * Stand-in for Samsung's on-device BLE framework (Samsung BLE SDK 2.0), written for this project's
 * tests from its own calls; not the vendor's code. A plain holder of a characteristic's value.
 */
package com.samsung.android.sdk.bt.gatt;

import java.util.Arrays;
import java.util.UUID;

public class BluetoothGattCharacteristic {
    public static final int FORMAT_UINT8 = 0x11;
    public static final int PROPERTY_WRITE_NO_RESPONSE = 0x04;
    public static final int PERMISSION_WRITE = 0x10;

    private final UUID uuid;
    private byte[] value = new byte[0];

    public BluetoothGattCharacteristic(UUID uuid, int properties, int permissions) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public byte[] getValue() {
        return value;
    }

    /** Stores the value at the offset; only FORMAT_UINT8 is known here. */
    public boolean setValue(int value, int formatType, int offset) {
        if (formatType != FORMAT_UINT8) {
            return false;
        }
        if (this.value.length <= offset) {
            this.value = Arrays.copyOf(this.value, offset + 1);
        }
        this.value[offset] = (byte) value;
        return true;
    }

    public Integer getIntValue(int formatType, int offset) {
        if (formatType != FORMAT_UINT8 || value.length <= offset) {
            return null;
        }
        return value[offset] & 0xFF;
    }
}
