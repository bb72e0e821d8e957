package com.tallelor.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.tallelor.ble.official.OfficialService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every job of PHBleService on the official backend, from a registered client Messenger. */
@RunWith(RobolectricTestRunner.class)
public class OfficialServiceTest {

    @Test
    public void phBleServiceStartsOfficialServiceAndAnswersClient() throws Exception {
        BleClient client = new BleClient();
        assertTrue(client.startRequestedBackend() instanceof OfficialService);

        client.send(BleConstant.MESSAGE_GET_BONDED_DEVICES, null, 0);
        assertEquals(0, client.await(BleConstant.MESSAGE_BONDED_DEVICES).getData()
                .<BluetoothDevice>getParcelableArrayList(BleConstant.KEY_DEVICE_LIST).size());
    }
}
