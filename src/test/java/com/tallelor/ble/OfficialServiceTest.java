/*
 * Runs PHBleService end to end on the official Android BLE backend under Robolectric. Before each
 * test a fresh BleClient creates PHBleService and registers its reply Messenger, and then the
 * backend that PHBleService asked to start is created. Tests send request codes through the client
 * and wait for the reply codes. The Bluetooth side is played through Robolectric shadows: the
 * default adapter's LE scan callbacks, the GATTs a device opened, the BluetoothManager's connected
 * list and the backend's GATT server callback. The connect helper takes a tag through the whole
 * handshake, then clears the received list so later waits and counts see only what came after
 * connecting.
 */
package com.tallelor.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.tallelor.ble.official.OfficialService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Every job of PHBleService on the official backend, from a registered client Messenger. */
@RunWith(RobolectricTestRunner.class)
public class OfficialServiceTest {
    private BleClient client;
    /**
     * The cast throws ClassCastException, failing setup, if PHBleService requests a backend other
     * than OfficialService.
     */
    private OfficialService official;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * The client comes first because creating PHBleService queues its start request, which
     * startRequestedBackend then reads and creates.
     */
    @Before
    public void startServices() throws Exception {
        client = new BleClient();
        official = (OfficialService) client.startRequestedBackend();
    }

    @Test
    public void phBleServiceStartsOfficialServiceAndAnswersClient() throws Exception {
        client.send(BleConstant.MESSAGE_GET_BONDED_DEVICES, null, 0);
        // Nothing has been connected or added, so the list must be empty; if no reply comes within
        // 40 s, await returns null and devices throws, failing the test.
        assertEquals(0, devices(client.await(BleConstant.MESSAGE_BONDED_DEVICES)).size());
    }

    @Test
    public void unregisteredClientGetsNothingMore() throws Exception {
        client.send(BleConstant.MESSAGE_GET_BONDED_DEVICES, null, 0);
        assertNotNull(client.await(BleConstant.MESSAGE_BONDED_DEVICES));

        client.send(BleConstant.MESSAGE_UNREGISTER_MESSENGER, null, 0);
        client.send(BleConstant.MESSAGE_GET_BONDED_DEVICES, null, 0);
        // After unregistering, the second request must draw no reply; settle runs the main looper
        // for half a second so that a late reply would still be counted.
        BleClient.settle();
        assertEquals(1, client.count(BleConstant.MESSAGE_BONDED_DEVICES));
    }

    @Test
    public void receiversTakeOnlyThisAppsRequestsUntilDestroyed() {
        // Exactly two receivers are expected, one for each service.
        BleClient.assertReceiversPrivateUntilDestroyed(client.phBleService, official);
    }

    @Test
    public void discoveryReportsTagsInRangeAndCancelStopsTheScan() throws Exception {
        BluetoothDevice first = tag("00:11:22:33:44:01", false);
        BluetoothDevice second = tag("00:11:22:33:44:02", false);
        // Bytes 14 and 15 hold 0x02 then 0x18, which the test expects to be read low byte first
        // and reported as 1802; the second tag's all-zero record gives 0000.
        byte[] immediateAlertAdvertised = new byte[62];
        immediateAlertAdvertised[14] = 0x02;
        immediateAlertAdvertised[15] = 0x18;
        client.send(BleConstant.MESSAGE_DISCOVER, null, 0);
        // Each LE scan callback the backend registered hears both tags, the first at -50 and then
        // the second at -70.
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(first, -50, immediateAlertAdvertised);
            scan.onLeScan(second, -70, new byte[62]);
        }
        // Advances the main looper's clock by 10 s so the discovery's delayed tasks run without
        // waiting in real time.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        Message found = client.await(BleConstant.MESSAGE_DISCOVERED_DEVICES);
        // Devices, RSSIs and service codes come back as parallel lists, in the order the tags were
        // heard.
        assertEquals(Arrays.asList(first, second), devices(found));
        assertEquals(Arrays.asList(-50, -70), found.getData().getIntegerArrayList(BleConstant.KEY_DEVICE_LIST_RSSI));
        assertEquals(Arrays.asList("1802", "0000"), found.getData().getStringArrayList(BleConstant.KEY_SCAN_SERVICES_LIST));

        // A second discovery request must leave one scan callback registered, not two, and
        // cancelling must remove it.
        client.send(BleConstant.MESSAGE_DISCOVER, null, 0);
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        client.send(BleConstant.MESSAGE_CANCEL_DISCOVERY, null, 0);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectedAndAddedTagsAreKeptInMyDevices() throws Exception {
        // The first tag is bonded and connected, the second is unbonded and only added; both must
        // appear in the bonded-devices reply, so that list holds the tags the service keeps, not
        // only those the adapter has bonded.
        BluetoothDevice connected = tag("00:11:22:33:44:03", true);
        BluetoothDevice added = tag("00:11:22:33:44:04", false);
        connect(connected, BleConstant.MESSAGE_CONNECT);
        connect(added, BleConstant.MESSAGE_ADD_DEVICE);

        client.send(BleConstant.MESSAGE_GET_BONDED_DEVICES, null, 0);
        List<BluetoothDevice> myDevices = devices(client.await(BleConstant.MESSAGE_BONDED_DEVICES));
        // Size 2 with both tags present also shows that neither tag is listed twice.
        assertEquals(2, myDevices.size());
        assertTrue(myDevices.containsAll(Arrays.asList(connected, added)));
    }

    @Test
    public void removeClosesTheGattAndForgetsTheTag() throws Exception {
        BluetoothDevice tag = tag("00:11:22:33:44:05", true);
        BluetoothGatt gatt = connect(tag, BleConstant.MESSAGE_CONNECT);

        // Removing a connected tag must close its GATT and drop the tag from the kept list.
        client.send(BleConstant.MESSAGE_REMOVE_DEVICE, tag, 0);
        assertTrue(shadowOf(gatt).isClosed());
        client.send(BleConstant.MESSAGE_GET_BONDED_DEVICES, null, 0);
        assertEquals(0, devices(client.await(BleConstant.MESSAGE_BONDED_DEVICES)).size());
    }

    @Test
    public void removeStopsTheConnectRetries() throws Exception {
        // The tag is never reported connected, so its connect is still pending when the remove
        // request arrives.
        BluetoothDevice tag = tag("00:11:22:33:44:0B", false);
        client.send(BleConstant.MESSAGE_CONNECT, tag, 0);
        client.send(BleConstant.MESSAGE_REMOVE_DEVICE, tag, 0);

        Thread.sleep(5500); // past the first retry
        // Real time passes during the sleep, not the looper's clock; settle then runs the main
        // looper so that a retry posted to it would show.
        BleClient.settle();
        // Only the GATT opened by the first connect request may exist; a retry after removal would
        // have opened a second one.
        assertEquals(1, shadowOf(tag).getBluetoothGatts().size());
    }

    @Test
    public void ringAndLinkLossWriteTheAlertLevelsOfAConnectedTag() throws Exception {
        BluetoothDevice tag = tag("00:11:22:33:44:06", true);
        // Both services carry an alert level characteristic with no value, so any value they hold
        // later was written by the backend.
        BluetoothGattService immediateAlert = service(OfficialService.IMMEDIATE_ALERT_UUID, OfficialService.ALERT_LEVEL_UUID, null);
        BluetoothGattService linkLoss = service(OfficialService.LINK_LOSS_UUID, OfficialService.ALERT_LEVEL_UUID, null);
        BluetoothGatt gatt = connect(tag, BleConstant.MESSAGE_CONNECT, immediateAlert, linkLoss);

        // Bluetooth does not count the tag as connected yet: nothing is written.
        client.send(BleConstant.MESSAGE_RING, tag, 2);
        assertNull(shadowOf(gatt).getLatestWrittenBytes());

        // Marks the tag as a connected GATT device in the BluetoothManager's shadow, which the
        // next write is expected to need.
        shadowOf(bluetoothManager()).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, tag);
        // Ring with arg1 2 writes the single byte 2, and link loss with arg1 1 then writes the
        // byte 1.
        client.send(BleConstant.MESSAGE_RING, tag, 2);
        assertArrayEquals(new byte[] {2}, shadowOf(gatt).getLatestWrittenBytes());
        client.send(BleConstant.MESSAGE_SETLINKLOSS, tag, 1);
        assertArrayEquals(new byte[] {1}, shadowOf(gatt).getLatestWrittenBytes());
        // The latest written bytes show only the last write, so each characteristic's value is
        // checked to prove that each level went to its own service.
        assertArrayEquals(new byte[] {2}, immediateAlert.getCharacteristic(OfficialService.ALERT_LEVEL_UUID).getValue());
        assertArrayEquals(new byte[] {1}, linkLoss.getCharacteristic(OfficialService.ALERT_LEVEL_UUID).getValue());
    }

    @Test
    public void rssiTimerReportsTheRssiOfConnectedTags() throws Exception {
        BluetoothDevice tag = tag("00:11:22:33:44:07", true);
        BluetoothGatt gatt = connect(tag, BleConstant.MESSAGE_CONNECT);
        // Before the timer starts, the tag must count as connected and the shadow GATT must be
        // given an RSSI of -67.
        shadowOf(bluetoothManager()).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, tag);
        shadowOf(gatt).setRssi(-67);

        client.send(BleConstant.MESSAGE_SETRSSITIMER, null, 10000);
        Message rssi = client.await(BleConstant.MESSAGE_RSSI_UPDATE);
        client.send(BleConstant.MESSAGE_REMOVE_DEVICE, tag, 0); // stops the RSSI timer
        // The RSSI arrives in obj as a Short, so it is compared with a boxed short; an Integer -67
        // would not be equal. Because the remove comes before this assertion, the timer is stopped
        // even if the assertion fails.
        assertEquals((short) -67, rssi.obj);
    }

    @Test
    public void readBatteryReportsTheTagsLevel() throws Exception {
        BluetoothDevice tag = tag("00:11:22:33:44:0A", true);
        // The battery service's characteristic holds 87, which the reply must carry in arg1.
        connect(tag, BleConstant.MESSAGE_CONNECT,
                service(OfficialService.BATTERY_SERVICE_UUID, UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), new byte[] {87}));

        client.send(BleConstant.MESSAGE_READ_BATTERY, tag, 0);
        assertEquals(87, client.await(BleConstant.MESSAGE_BATTERY_UPDATE).arg1);
    }

    @Test
    public void disconnectIsReportedOncePerConnection() throws Exception {
        BluetoothDevice tag = tag("00:11:22:33:44:08", false);
        // The tag is added rather than connected, and it is not bonded.
        BluetoothGatt gatt = connect(tag, BleConstant.MESSAGE_ADD_DEVICE);

        // The shadow GATT reports the link dropped, which the client must receive as
        // MESSAGE_DISCONNECTED.
        shadowOf(gatt).notifyDisconnection(tag.getAddress());
        assertEquals(tag, client.await(BleConstant.MESSAGE_DISCONNECTED).getData().getParcelable(BleConstant.KEY_DEVICE));

        // A second disconnect notice for the same tag, sent from the backend's context as the
        // framework-disconnected broadcast, must not produce a second report; settle gives it time
        // to arrive.
        Intent again = new Intent(BleConstant.ACTION_BLE_FRAMEWORK_DISCONNECTED);
        again.putExtra(BluetoothDevice.EXTRA_DEVICE, tag);
        official.sendBroadcast(again);
        BleClient.settle();
        assertEquals(1, client.count(BleConstant.MESSAGE_DISCONNECTED));
    }

    @Test
    public void tagWritingThePhonesAlertLevelFindsThePhone() throws Exception {
        BluetoothDevice tag = tag("00:11:22:33:44:09", false);
        // A write-without-response characteristic with the alert level UUID, in the form the tag
        // sends it to the phone.
        BluetoothGattCharacteristic alertLevel = new BluetoothGattCharacteristic(OfficialService.ALERT_LEVEL_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);

        // Calls the callback that the backend registered with its GATT server, as if the tag wrote
        // 2 with request id 1, no prepared write, no response needed and offset 0; the level must
        // reach the client in arg1.
        shadowOf(official.mBluetoothGattServer).getGattServerCallback()
                .onCharacteristicWriteRequest(tag, 1, alertLevel, false, false, 0, new byte[] {2});
        assertEquals(2, client.await(BleConstant.MESSAGE_SERVER_ALERT).arg1);
    }

    private BluetoothDevice tag(String address, boolean bonded) {
        // getRemoteDevice returns equal devices for the same address, so devices in replies can be
        // compared with these; the bond state is set on the shadow.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        return device;
    }

    /** Asks PHBleService to connect (1081) or add (1091) the tag; the tag answers with its services. */
    private BluetoothGatt connect(BluetoothDevice tag, int what, BluetoothGattService... services) throws Exception {
        client.send(what, tag, 0);
        // The last GATT in the tag's list is the one this request opened; earlier requests for the
        // same tag may have left older ones.
        List<BluetoothGatt> gatts = shadowOf(tag).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // Every tag also offers a device information service with firmware revision '1'. Services
        // are added before the connection is reported, so a discovery after it can find them.
        shadowOf(gatt).addDiscoverableService(service(OfficialService.DIS_UUID, OfficialService.FIRMWARE_REVISON_UUID, new byte[] {'1'}));
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        // Reporting the connection from the shadow GATT drives the backend's connection callback,
        // which must yield MESSAGE_CONNECTED for this tag.
        shadowOf(gatt).notifyConnection(tag.getAddress());
        assertEquals(tag, client.await(BleConstant.MESSAGE_CONNECTED).getData().getParcelable(BleConstant.KEY_DEVICE));
        // Clearing lets tests count and await only what comes after the connection.
        client.received.clear();
        return gatt;
    }

    /**
     * Shared with other tests in the package. Read and write are both allowed, and a null value
     * leaves the characteristic without one, as in the ring test.
     */
    static BluetoothGattService service(UUID uuid, UUID characteristicUuid, byte[] value) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return service;
    }

    private BluetoothManager bluetoothManager() {
        // The BluetoothManager of the backend's context, whose shadow holds the connected list
        // that the tests edit.
        return (BluetoothManager) official.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    private static List<BluetoothDevice> devices(Message msg) {
        // Throws NullPointerException when await returned null, so a missing reply fails the test.
        return msg.getData().getParcelableArrayList(BleConstant.KEY_DEVICE_LIST);
    }
}
