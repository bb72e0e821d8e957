/*
 * Tests the Samsung 2.0 backend through PHBleService. BleClient creates PHBleService and
 * registers, SamsungTwoService is created directly, and once the main looper has run, its GATT
 * client proxy is kept. Tests set up the tag's side on that proxy (services and RSSI) and make the
 * tag advertise or drop the link; the proxy posts its callbacks and keeps a copy of each written
 * value. The proxy connects only a tag that has at least one service, so the connect helper adds a
 * link-loss service first, then clears the received list.
 */
package com.tallelor.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Message;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;
import com.tallelor.ble.samsungtwo.SamsungTwoService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

/** The jobs of the Samsung 2.0 backend, through PHBleService, SamsungTwoService and the stand-in stack. */
@RunWith(RobolectricTestRunner.class)
public class SamsungTwoServiceTest {
    private BleClient client;
    private BluetoothGatt gatt;
    private SamsungTwoService samsung;
    private final BluetoothDevice tag = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:21");

    @Before
    public void startServices() throws Exception {
        client = new BleClient();
        samsung = Robolectric.buildService(SamsungTwoService.class).create().get();
        BleClient.idle(); // the stack hands out its proxies
        // Kept so that tests drive the tag's side on the same proxy the backend uses.
        gatt = samsung.mBluetoothGatt;
    }

    @Test
    public void receiversTakeOnlyThisAppsRequestsUntilDestroyed() {
        // Exactly two receivers are expected, one for each service.
        BleClient.assertReceiversPrivateUntilDestroyed(client.phBleService, samsung);
    }

    @Test
    public void discoveryReportsTagsHeardUntilCancelled() throws Exception {
        BluetoothDevice second = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:22");
        BluetoothDevice late = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:23");
        // Bytes 14 and 15 hold 0x02 then 0x18, which the test expects to be reported as 1802; the
        // all-zero record gives 0000.
        byte[] immediateAlertAdvertised = new byte[62];
        immediateAlertAdvertised[14] = 0x02;
        immediateAlertAdvertised[15] = 0x18;
        client.send(BleConstant.MESSAGE_DISCOVER, null, 0);
        gatt.tagAdvertised(tag, -50, immediateAlertAdvertised);
        gatt.tagAdvertised(second, -70, new byte[62]);
        // Delivers the two posted scan results before the cancel.
        BleClient.idle();
        client.send(BleConstant.MESSAGE_CANCEL_DISCOVERY, null, 0);
        // Scanning has stopped, so the proxy posts nothing for this tag and it must not appear.
        gatt.tagAdvertised(late, -40, new byte[62]);

        Message found = client.await(BleConstant.MESSAGE_DISCOVERED_DEVICES);
        // The reply must hold only the two tags heard during the scan, in order, with parallel
        // RSSI and service lists.
        assertEquals(Arrays.asList(tag, second), found.getData().getParcelableArrayList(BleConstant.KEY_DEVICE_LIST));
        assertEquals(Arrays.asList(-50, -70), found.getData().getIntegerArrayList(BleConstant.KEY_DEVICE_LIST_RSSI));
        assertEquals(Arrays.asList("1802", "0000"), found.getData().getStringArrayList(BleConstant.KEY_SCAN_SERVICES_LIST));
    }

    @Test
    public void connectedTagGetsItsAlertLevelsWritten() throws Exception {
        // The immediate alert service is added before connecting so it is among the tag's
        // services; connect adds the link-loss one.
        BluetoothGattCharacteristic immediateAlert = tagService(SamsungTwoService.IMMEDIATE_ALERT_UUID, SamsungTwoService.ALERT_LEVEL_UUID, 0);
        BluetoothGattCharacteristic linkLoss = connect(BleConstant.MESSAGE_CONNECT);
        // The proxy must count the tag as connected, which its service discovery and RSSI read
        // require.
        assertEquals(BluetoothProfile.STATE_CONNECTED, gatt.getConnectionState(tag));

        client.send(BleConstant.MESSAGE_RING, tag, 2);
        client.send(BleConstant.MESSAGE_SETLINKLOSS, tag, 1);
        // The proxy keeps a copy of each written value per characteristic, so both levels can be
        // checked after both requests.
        assertArrayEquals(new byte[] {2}, gatt.getWrittenValue(immediateAlert));
        assertArrayEquals(new byte[] {1}, gatt.getWrittenValue(linkLoss));
    }

    @Test
    public void rssiTimerReportsUntilTheTagIsRemoved() throws Exception {
        connect(BleConstant.MESSAGE_CONNECT);
        // Without an RSSI set here, the proxy's RSSI read fails and no update would come.
        gatt.setTagRssi(tag, -67);

        // The timer's reading of -67 must reach the client in obj as a Short.
        client.send(BleConstant.MESSAGE_SETRSSITIMER, null, 10000);
        assertEquals((short) -67, client.await(BleConstant.MESSAGE_RSSI_UPDATE).obj);

        // Removing the tag must leave it disconnected on the proxy.
        client.send(BleConstant.MESSAGE_REMOVE_DEVICE, tag, 0);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, gatt.getConnectionState(tag));
    }

    @Test
    public void readBatteryReportsTheLevelForTheAskedTag() throws Exception {
        // The level is stored as one unsigned byte, 64.
        tagService(SamsungTwoService.BATTERY_SERVICE_UUID, SamsungTwoService.BATTERY_LEVEL_UUID, 64);
        connect(BleConstant.MESSAGE_ADD_DEVICE);

        // A tag without the battery service gets no report
        client.send(BleConstant.MESSAGE_READ_BATTERY, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:29"), 0);
        // await returns the first battery report, so a report for the other tag would fail the
        // device check.
        client.send(BleConstant.MESSAGE_READ_BATTERY, tag, 0);
        Message battery = client.await(BleConstant.MESSAGE_BATTERY_UPDATE);
        assertEquals(64, battery.arg1);
        assertEquals(tag, battery.getData().getParcelable(BleConstant.KEY_DEVICE));
    }

    @Test
    public void tagDroppingTheLinkIsReported() throws Exception {
        connect(BleConstant.MESSAGE_ADD_DEVICE);

        // The proxy cancels the connection and posts a disconnected state change, which the client
        // must get as MESSAGE_DISCONNECTED.
        gatt.tagDisconnected(tag);
        assertEquals(tag, client.await(BleConstant.MESSAGE_DISCONNECTED).getData().getParcelable(BleConstant.KEY_DEVICE));
    }

    @Test
    public void tagWritingThePhonesAlertLevelFindsThePhone() throws Exception {
        // The tag writes 2 to the alert level under the immediate alert service of the phone's
        // GATT server, and the level must reach the client in arg1.
        samsung.mBluetoothGattServer.tagWrote(tag, SamsungTwoService.IMMEDIATE_ALERT_UUID, SamsungTwoService.ALERT_LEVEL_UUID, new byte[] {2});
        assertEquals(2, client.await(BleConstant.MESSAGE_SERVER_ALERT).arg1);
    }

    @Test
    public void missingGattProxyIsReportedAsFrameworkMissing() throws Exception {
        samsung.mBluetoothGatt = null; // the stack has no GATT client proxy
        // Three requests that need the GATT client proxy are sent, yet exactly one
        // framework-support error may reach the client.
        client.send(BleConstant.MESSAGE_ADD_DEVICE, tag, 0);
        client.send(BleConstant.MESSAGE_CANCEL_DISCOVERY, null, 0);
        client.send(BleConstant.MESSAGE_DISCOVER, null, 0);
        client.await(BleConstant.MESSAGE_FRAMEWORK_SUPPORT_ERROR);
        assertEquals(1, client.count(BleConstant.MESSAGE_FRAMEWORK_SUPPORT_ERROR));
    }

    /** The tag, with its link-loss alert level, connects on PHBleService's connect (1081) or add (1091). */
    private BluetoothGattCharacteristic connect(int what) throws Exception {
        // Added first because the proxy refuses to connect a tag with no services; the link-loss
        // characteristic is returned for write checks.
        BluetoothGattCharacteristic linkLoss = tagService(SamsungTwoService.LINK_LOSS_UUID, SamsungTwoService.ALERT_LEVEL_UUID, 0);
        client.send(what, tag, 0);
        assertEquals(tag, client.await(BleConstant.MESSAGE_CONNECTED).getData().getParcelable(BleConstant.KEY_DEVICE));
        // Clearing lets later waits and counts see only what follows the connection.
        client.received.clear();
        return linkLoss;
    }

    private BluetoothGattCharacteristic tagService(UUID serviceUuid, UUID characteristicUuid, int value) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // No properties or permissions are set; the value is one unsigned byte at offset 0.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid, 0, 0);
        characteristic.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        service.addCharacteristic(characteristic);
        // Kept under the tag's address, so the proxy's getService finds it only for this tag.
        gatt.addTagService(tag, service);
        return characteristic;
    }
}
