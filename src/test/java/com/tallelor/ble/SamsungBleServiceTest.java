/*
 * Tests the Samsung 1.2 backend through PHBleService. BleClient creates PHBleService and
 * registers, then SamsungBleService is created directly and its private bleMonitor field is read
 * by reflection. That field holds the BluetoothLEClientProfile that the tests drive as the tag's
 * side: they make the tag connect, report RSSI, drop the link and expose characteristics, and they
 * read back what the backend wrote. Every test uses one tag address, and the adapter is enabled
 * unless a test disables it.
 */
package com.tallelor.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientProfile;
import com.tallelor.ble.samsung.SamsungBleService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The jobs of the Samsung 1.2 backend, through PHBleService, SamsungBleService, BleMonitor and the stand-in stack. */
@RunWith(RobolectricTestRunner.class)
public class SamsungBleServiceTest {
    /**
     * The immediate alert and link loss characteristics both use this UUID, so tests tell their
     * writes apart by characteristic object.
     */
    private static final String ALERT_LEVEL = "00002a06-0000-1000-8000-00805f9b34fb";
    private BleClient client;
    private SamsungBleService samsung;
    private BluetoothLEClientProfile stack;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice tag = adapter.getRemoteDevice("00:11:22:33:44:31");

    @Before
    public void startServices() throws Exception {
        client = new BleClient();
        // Created directly, not from PHBleService's start request.
        samsung = Robolectric.buildService(SamsungBleService.class).create().get();
        // The profile that SamsungBleService registered with the stack
        Field monitor = SamsungBleService.class.getDeclaredField("bleMonitor");
        monitor.setAccessible(true);
        stack = (BluetoothLEClientProfile) monitor.get(samsung);
        // Enabled so that connect requests are not refused; one test disables it again.
        adapter.enable();
    }

    @Test
    public void receiversTakeOnlyThisAppsRequestsUntilDestroyed() {
        BleClient.assertReceiversPrivateUntilDestroyed(client.phBleService, samsung);
    }

    @Test
    public void connectedTagReportsRssiAndDisconnect() throws Exception {
        connect();

        // The RSSI is given as the text -67 and must reach the client in obj as a Short.
        stack.tagReportedRssi(tag, "-67");
        assertEquals((short) -67, client.await(BleConstant.MESSAGE_RSSI_UPDATE).obj);
        stack.tagDisconnected(tag);
        assertEquals(tag, client.await(BleConstant.MESSAGE_DISCONNECTED).getData().getParcelable(BleConstant.KEY_DEVICE));
    }

    @Test
    public void ringAndLinkLossWriteTheLevelAndLinkLossWaitsForTheConnection() throws Exception {
        BluetoothLEClientChar immediateAlert = tagChar("00001802-0000-1000-8000-00805f9b34fb", ALERT_LEVEL, new byte[] {0});
        BluetoothLEClientChar linkLoss = tagChar("00001803-0000-1000-8000-00805f9b34fb", ALERT_LEVEL, new byte[] {0});

        // Asked before the tag is connected: after settle, nothing may have been written.
        client.send(BleConstant.MESSAGE_SETLINKLOSS, tag, 1);
        BleClient.settle();
        assertNull(stack.getWrittenValue(linkLoss));

        connect();
        client.send(BleConstant.MESSAGE_RING, tag, 2);
        client.send(BleConstant.MESSAGE_SETLINKLOSS, tag, 1);
        // Polls for up to 40 s, since the writes are not assumed done when send returns; ring must
        // write 2 to the immediate alert level and link loss must write 1 to its own
        // characteristic.
        assertTrue(BleClient.waitFor(() -> stack.getWrittenValue(immediateAlert) != null && stack.getWrittenValue(linkLoss) != null));
        assertArrayEquals(new byte[] {2}, stack.getWrittenValue(immediateAlert));
        assertArrayEquals(new byte[] {1}, stack.getWrittenValue(linkLoss));
    }

    @Test
    public void readBatteryDecodesTheHexLevel() throws Exception {
        // The level is stored as the text 4b, and the expected 75 shows it is read as hexadecimal:
        // 4 × 16 + 11.
        tagChar("0000180f-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb", "4b".getBytes());

        client.send(BleConstant.MESSAGE_READ_BATTERY, tag, 0);
        assertEquals(75, client.await(BleConstant.MESSAGE_BATTERY_UPDATE).arg1);
    }

    @Test
    public void refusedConnectAndFailedBondingDropTheTag() throws Exception {
        // With the adapter off, the connect must be refused and reported as
        // MESSAGE_ERROR_CONNECTING, and the tag must not be kept.
        adapter.disable();
        client.send(BleConstant.MESSAGE_CONNECT, tag, 0);
        assertEquals(tag, client.await(BleConstant.MESSAGE_ERROR_CONNECTING).getData().getParcelable(BleConstant.KEY_DEVICE));
        client.send(BleConstant.MESSAGE_GET_BONDED_DEVICES, null, 0);
        assertEquals(0, client.await(BleConstant.MESSAGE_BONDED_DEVICES).getData().getParcelableArrayList(BleConstant.KEY_DEVICE_LIST).size());

        // A bond state change for the tag from bonding to none must be reported as
        // MESSAGE_ERROR_BONDING.
        Intent bonding = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bonding.putExtra(BluetoothDevice.EXTRA_DEVICE, tag);
        bonding.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING);
        bonding.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
        samsung.sendBroadcast(bonding);
        assertEquals(tag, client.await(BleConstant.MESSAGE_ERROR_BONDING).getData().getParcelable(BleConstant.KEY_DEVICE));
    }

    /** PHBleService's connect (1081); the tag comes in range and its characteristics are discovered. */
    private void connect() throws Exception {
        client.send(BleConstant.MESSAGE_CONNECT, tag, 0);
        // The tag connects on the profile's side after the request, and the client must then get
        // MESSAGE_CONNECTED.
        stack.tagConnected(tag);
        assertEquals(tag, client.await(BleConstant.MESSAGE_CONNECTED).getData().getParcelable(BleConstant.KEY_DEVICE));
    }

    private BluetoothLEClientChar tagChar(String serviceUuid, String charUuid, byte[] value) {
        // Registers the characteristic and its value under the given service for the tag, and
        // returns it so that writes can be read back.
        BluetoothLEClientChar characteristic = new BluetoothLEClientChar(charUuid, value);
        stack.addTagChar(tag, serviceUuid, characteristic);
        return characteristic;
    }
}
