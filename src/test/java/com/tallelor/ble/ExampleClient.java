package com.tallelor.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.tallelor.ble.service.PHBleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start: a client app binds to PHBleService, registers, discovers for 10 s and prints every
 * message it gets. Run it with: mvn -q test -Dtest=ExampleClient
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleClient {

    @Test
    public void discoverTags() throws Exception {
        // The host's part: Android creates PHBleService, then the backend that it starts.
        PHBleService phBleService = Robolectric.buildService(PHBleService.class).create().get();
        Intent backend = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("PHBleService started " + backend.getComponent().getShortClassName());
        Robolectric.buildService(Class.forName(backend.getComponent().getClassName()).asSubclass(android.app.Service.class), backend).create();

        // The client's part: bind, register a messenger, ask for a discovery.
        Messenger service = new Messenger(phBleService.onBind(new Intent()));
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("received " + msg.what
                        + " devices " + msg.getData().getParcelableArrayList(BleConstant.KEY_DEVICE_LIST)
                        + " rssi " + msg.getData().getIntegerArrayList(BleConstant.KEY_DEVICE_LIST_RSSI));
            }
        });
        Message register = Message.obtain(null, BleConstant.MESSAGE_REGISTER_MESSENGER);
        register.replyTo = client;
        service.send(register);
        service.send(Message.obtain(null, BleConstant.MESSAGE_DISCOVER));
        ShadowLooper.idleMainLooper();

        // One tag in range while the backend scans.
        BluetoothDevice tag = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(tag, -60, new byte[62]);
        }
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        BleClient.settle();
    }
}
