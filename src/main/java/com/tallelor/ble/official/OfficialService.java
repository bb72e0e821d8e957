/*
 * Runs an Android service, both bound and started, that scans for Bluetooth LE devices, keeps GATT
 * client connections to the devices the app asks it to track, and hosts a local GATT server with
 * an alert-level characteristic. Requests arrive as broadcast intents on phToOfficialBleReceiver.
 * Results go back out as broadcasts from the scan callback, the GATT client callback and the
 * server callback. trackedDevices and trackedGattRecords are shared by all these paths, and each
 * lifecycle teardown closes and removes entries from both. A connection is reported as successful
 * only after connect, service discovery and a firmware revision read each succeed, in that order.
 * On several failures the service turns Bluetooth and Wi-Fi off, and phOfficialHackReceiver turns
 * them back on and reconnects every tracked device.
 */
package com.tallelor.ble.official;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Tells lint that the class targets Jelly Bean MR2, the API level whose BLE client and server
 * classes it calls.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)

public class OfficialService extends Service {

    private final static String LOG_TAG = "OFFICIAL_BLE";

    /**
     * Set true just before startLeScan and back to false when the delayed stop task runs.
     */
    private boolean mScanning = false;
    /**
     * This Handler is replaced in onCreate. The delayed scan-stop task is posted to whichever
     * instance is current.
     */
    private Handler mHandler = new Handler();

    /**
     * Length of a scan in milliseconds: 10000 gives a ten-second window before results are
     * broadcast and the scan collections are cleared.
     */
    private static final int SCAN_TIME = 10000;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter mBtAdapter = null;

    /**
     * Devices seen in the current scan, without duplicates, in first-seen order. The result lists
     * are built in this order from the two address-keyed maps below.
     */
    private ArrayList<BluetoothDevice> discoveredDevices = new ArrayList<BluetoothDevice>();
    private HashMap<String, Integer> discoveredRssi = new HashMap<String, Integer>();
    private HashMap<String, String> discoveredAdvertisedService = new HashMap<String, String>();

    /**
     * Must stay in step with trackedGattRecords: each add or remove here is paired with a put or
     * remove of the same address there.
     */
    private ArrayList<BluetoothDevice> trackedDevices = new ArrayList<BluetoothDevice>();
    private HashMap<String, BluetoothGatt> trackedGattRecords = new HashMap<String, BluetoothGatt>();

    /**
     * Opened in onCreate. It stays null if there is no adapter or if openGattServer returns null.
     */
    public BluetoothGattServer mBluetoothGattServer = null;

    /**
     * A single timer shared by every tracked device. It holds the pending devicedisconnected
     * broadcast for the most recent drop.
     */
    private Timer disconnectTimer = null;
    private Timer writeTimeoutTimer = null;

    /**
     * Bluetooth SIG 16-bit assigned numbers placed in the standard base UUID. IMMEDIATE_ALERT and
     * LINK_LOSS are services, and ALERT_LEVEL is the characteristic written in both.
     */
    public static final UUID IMMEDIATE_ALERT_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    public static final UUID LINK_LOSS_UUID = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_POWER_UUID = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
    public static final UUID ALERT_LEVEL_UUID = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_POWER_LEVEL_UUID = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISON_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID DIS_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    /**
     * One-byte values for ALERT_LEVEL. The ring-level extra defaults to 0, which equals NO_ALERT.
     */
    public static final byte NO_ALERT = (byte) 0x00;
    public static final byte LOW_ALERT = (byte) 0x01;
    public static final byte HIGH_ALERT = (byte) 0x02;

    @Override
    public void onCreate() {
        Log.v(LOG_TAG, "onCreate()");
        mHandler = new Handler();
        bluetoothManager = (BluetoothManager) this.getSystemService(BLUETOOTH_SERVICE);

        // With no adapter, onCreate returns before opening the server or registering the receiver.
        // onDestroy guards its unregister with the same null check.
        if (mBtAdapter == null) {
            mBtAdapter = bluetoothManager.getAdapter();
            if (mBtAdapter == null)
                return;
        }

        // Asks the system to turn the radio on. The call returns before the adapter actually
        // reaches STATE_ON.
        mBtAdapter.enable();

        // Every server event, from any remote device, is delivered to mGattServerCallback.
        mBluetoothGattServer = bluetoothManager.openGattServer(getApplicationContext(),mGattServerCallback);

        BluetoothGattService immediateAlertService = new BluetoothGattService(IMMEDIATE_ALERT_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // A write-without-response characteristic with write permission. Remote writes to it reach
        // onCharacteristicWriteRequest.
        BluetoothGattCharacteristic alertLevelChar = new BluetoothGattCharacteristic(ALERT_LEVEL_UUID,BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,BluetoothGattCharacteristic.PERMISSION_WRITE);

        immediateAlertService.addCharacteristic(alertLevelChar);

        if (mBluetoothGattServer != null)
            mBluetoothGattServer.addService(immediateAlertService);

        // From here on, app broadcasts drive the service through phToOfficialBleReceiver.
        bootReceiver();

    }

    /**
     * Called when the system is running low on memory.
     * Close open gatt connections.
     */
    @Override
    public void onLowMemory() {
        // Iterates over a copy because trackedDevices is modified inside the loop. Removing from
        // the live list while iterating it would throw ConcurrentModificationException.
        for (BluetoothDevice device : new ArrayList<BluetoothDevice>(trackedDevices)) {
            BluetoothGatt gatt = trackedGattRecords.get(device.getAddress());
            // Releases the client. The record is then removed so that no later request finds a
            // closed gatt.
            gatt.close();
            gatt = null;
            trackedGattRecords.remove(device.getAddress());
            trackedDevices.remove(device);

        }

        super.onLowMemory();
    }

    /**
     * Called when all clients have unbound with unbindService()
     *
     * @param intent
     * @return
     */
    @Override
    public boolean onUnbind(Intent intent) {

        // Same teardown as onLowMemory, run when the last client unbinds. Each tracked connection
        // is closed and forgotten.
        for (BluetoothDevice device : new ArrayList<BluetoothDevice>(trackedDevices)) {
            BluetoothGatt gatt = trackedGattRecords.get(device.getAddress());
            gatt.close();
            gatt = null;
            trackedGattRecords.remove(device.getAddress());
            trackedDevices.remove(device);

        }

        // The default implementation returns false, so onRebind is not requested for later binds.
        return super.onUnbind(intent);
    }

    /**
     * A client is binding to the service with bindService()
     *
     * @param intent
     * @return Return an IBinder through which clients can call on to the
     * service.
     */

    @Override
    public IBinder onBind(Intent intent) {

        // Every binding client receives this same binder instance.
        return officialBleBinder;
    }

    private final IBinder officialBleBinder = new officialBleServiceBinder();

    /**
     * getService hands back the enclosing service, so bound clients can call its public members,
     * such as mBluetoothGattServer, directly.
     */
    public class officialBleServiceBinder extends Binder {

        /**
         * @return A reference to the {@link OfficialService} this Binder
         * holds.
         */
        public OfficialService getService() {
            return OfficialService.this;
        }
    }

    /**
     * The system calls this method when another component, such as an activity,
     * requests that the service be started, by calling startService().
     *
     * @param intent  The Intent supplied to startService(Intent), as given.
     * @param flags   Additional data about this start request.
     * @param startId A unique integer representing this specific request to
     *                start.
     * @return If this service's process is killed while it is started (after
     * returning from onStartCommand(Intent, int, int), and then at some
     * later time there are no outstanding start requests, then the
     * service will be restarted but the last Intent will not be re-
     * delivered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        com.tallelor.ble.util.Log.v(LOG_TAG, "Service Started");

        return START_STICKY;
    }

    /**
     * The system calls this method when the service is no longer used and is
     * being destroyed. Your service should implement this to clean up any
     * resources such as threads, registered listeners, or receivers. This is
     * the last call that the service receives.
     */

    @Override
    public void onDestroy() {

        // Closes every tracked client before the receiver and server are released, reusing the
        // copy-then-remove loop.
        for (BluetoothDevice device : new ArrayList<BluetoothDevice>(trackedDevices)) {
            BluetoothGatt gatt = trackedGattRecords.get(device.getAddress());
            gatt.close();
            gatt = null;
            trackedGattRecords.remove(device.getAddress());
            trackedDevices.remove(device);
        }

        // Unregisters only when onCreate got far enough to register, which is when an adapter was
        // found.
        if (mBtAdapter != null) {
            getApplicationContext().unregisterReceiver(phToOfficialBleReceiver);
        }
        if (mBluetoothGattServer != null) {
            mBluetoothGattServer.close();
        }

        super.onDestroy();
    }



    /**
     * Registers the receiver for the actions handled by this service.
     */

    private void bootReceiver() {

        // Actions handled by phToOfficialBleReceiver
        IntentFilter officialReceiverFilter = new IntentFilter();
        // The first three actions are custom app actions. The address-based connect,
        // discovery-finished and bond-state actions are registered, but their branches in
        // onReceive do nothing.
        officialReceiverFilter.addAction("com.tallelor.ble.action.connecttodevicewithaddress");
        officialReceiverFilter.addAction("com.tallelor.ble.action.connecttodevicewithdevice");
        officialReceiverFilter.addAction("com.tallelor.ble.action.discoverdevices");
        officialReceiverFilter.addAction(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        officialReceiverFilter.addAction(android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        officialReceiverFilter.addAction("com.tallelor.ble.samsung.connectionsuccess");
        officialReceiverFilter.addAction("com.tallelor.ble.samsung.disconnectsuccess");
        officialReceiverFilter.addAction("com.tallelor.ble.samsung.characteristic_discovered");
        officialReceiverFilter.addAction("com.tallelor.ble.action.ringdevice");
        officialReceiverFilter.addAction("com.tallelor.ble.action.readrssi");
        officialReceiverFilter.addAction("com.tallelor.ble.action.devicelinkloss");
        officialReceiverFilter.addAction("com.tallelor.ble.action.readbattery");
        officialReceiverFilter.addAction("com.tallelor.ble.action.canceldiscovery");
        officialReceiverFilter.addAction("com.tallelor.ble.action.removedevice");


        // On API 33 and later the receiver is registered as not exported, so other apps cannot
        // deliver these actions. Older levels use the flagless overload.
        if (Build.VERSION.SDK_INT >= 33) {
            getApplicationContext().registerReceiver(phToOfficialBleReceiver, officialReceiverFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(phToOfficialBleReceiver, officialReceiverFilter);
        }

    }

    /**
     Method to listen for events to Reset the Bluetooth
     */

    private final BroadcastReceiver phOfficialHackReceiver = new BroadcastReceiver() {

        // Registered only from the failure paths in the two GATT callbacks. It reacts to Bluetooth
        // adapter state changes and Wi-Fi state changes.
        public void onReceive(Context parentContext, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                BluetoothGatt mGatt;
                // Defaults to 0 when the extra is missing, which matches neither STATE_ON nor
                // STATE_OFF, so nothing happens.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                Log.v(LOG_TAG, "state is " + state);
                if (state == BluetoothAdapter.STATE_ON) {
                    // Unregisters itself on the first STATE_ON, so one power cycle reconnects the
                    // tracked devices once. Each later failure registers it again.
                    getApplicationContext().unregisterReceiver(phOfficialHackReceiver);

                    for (BluetoothDevice device : trackedDevices) {
                        // Opens a fresh auto-connecting client for each tracked device and stores
                        // it under the device address in place of the previous record.
                        mGatt = device.connectGatt(getApplicationContext(), true, mGattCallback);
                        trackedGattRecords.remove(device.getAddress());
                        trackedGattRecords.put(device.getAddress(), mGatt);
                    }
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    // Completes the power cycle. A failure path disables the adapter, STATE_OFF
                    // arrives here and enables it again, and the STATE_ON that follows triggers
                    // the reconnect loop above.
                    mBtAdapter.enable();

                }
            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState;

                // Defaults to 0 when absent. If Wi-Fi reports disabled, it is switched back on,
                // undoing setWifiEnabled(false) from the failure paths.
                wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(true);
                }

            }
        }
    };



    //----------------------------------------------------------------------------------
    // BroadcastReceiver for incoming requests from the application
    //----------------------------------------------------------------------------------

    private final BroadcastReceiver phToOfficialBleReceiver = new BroadcastReceiver() {

        /**
         Incoming Broadcast Receiver to process events from the application
         */

        public void onReceive(Context localContext, Intent intent) {

            // The receiver is registered without a Handler, so this runs on the main thread, as do
            // the GATT calls it makes.
            Log.v(LOG_TAG, intent.getAction().toString());

            if (intent.getAction().equals("com.tallelor.ble.action.connecttodevicewithaddress")) {

            } else if (intent.getAction().equals("com.tallelor.ble.action.connecttodevicewithdevice")) {

                // A missing device extra gives null and the whole branch is skipped.
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothGatt mGatt;

                if (bluetoothDevice != null) {

                    // A bonded device is always reconnected, even when already tracked. Its new
                    // client replaces any older one for that address.
                    if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {

                        mGatt = bluetoothDevice.connectGatt(getApplicationContext(), true, mGattCallback);
                        if (!trackedDevices.contains(bluetoothDevice))
                            trackedDevices.add(bluetoothDevice);

                        // put returns the client previously stored for this address. Closing it
                        // keeps two clients for one device from staying open.
                        BluetoothGatt oldGatt = trackedGattRecords.put(bluetoothDevice.getAddress(), mGatt);
                        if (oldGatt != null)
                            oldGatt.close();

                    }

                    // Reached with effect only for an unbonded device that is not yet tracked. A
                    // bonded device was tracked just above, and an unbonded device that is already
                    // tracked gets no action.
                    if (!trackedDevices.contains(bluetoothDevice)) {
                        mGatt = bluetoothDevice.connectGatt(getApplicationContext(), true, mGattCallback);
                        trackedDevices.add(bluetoothDevice);
                        trackedGattRecords.put(bluetoothDevice.getAddress(), mGatt);
                    }



                }

            } else if (intent.getAction().equals("com.tallelor.ble.action.discoverdevices")) {

                Log.v(LOG_TAG, "Start Discovery");

                // The stop task is posted before the scan starts and fires SCAN_TIME later on
                // mHandler, ending the scan and publishing what was collected.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.v(LOG_TAG, "Stop Scan");
                        mScanning = false;
                        mBtAdapter.stopLeScan(mLeScanCallback);
                        Log.v(LOG_TAG, "Discovery finished with : " + discoveredDevices.toArray().length);
                        Intent i = new Intent();
                        i.setAction("com.tallelor.ble.action.completeddiscovery");
                        // A copy is sent because discoveredDevices is cleared right after the
                        // broadcast.
                        i.putExtra("com.tallelor.ble.extra.discovereddevices", new ArrayList<BluetoothDevice>(discoveredDevices));

                        ArrayList<Integer> rssiList = new ArrayList<Integer>();
                        ArrayList<String> servicesList = new ArrayList<String>();

                        // Builds the RSSI and advertised-service lists in discoveredDevices order,
                        // so index i of each describes the same device. For example, three devices
                        // give three entries in each list.
                        for (BluetoothDevice device : discoveredDevices){
                            rssiList.add(discoveredRssi.get(device.getAddress()));
                            servicesList.add(discoveredAdvertisedService.get(device.getAddress()));
                        }

                        Log.v(LOG_TAG, "rssi list " + rssiList.toString());

                        // Both lists travel in one Bundle under the discoveredrssi extra, next to
                        // the device list.
                        Bundle bundle = new Bundle();
                        bundle.putIntegerArrayList("deviceListRssi",rssiList);
                        bundle.putStringArrayList("scanRecordList", servicesList);
                        i.putExtra("com.tallelor.ble.extra.discoveredrssi",bundle);


                        sendBroadcast(i);
                        // Clearing after the send makes the next scan start empty.
                        discoveredDevices.clear();
                        discoveredRssi.clear();
                        discoveredAdvertisedService.clear();
                    }
                }, SCAN_TIME);

                mScanning = true;
                // Each advertisement seen until the stop task runs is delivered to
                // mLeScanCallback.
                mBtAdapter.startLeScan(mLeScanCallback);

            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                    || intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {


            } else if (intent.getAction().equals("com.tallelor.ble.action.ringdevice")) {


                BluetoothDevice tempDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Writes only when a client is tracked for the address and the manager reports
                // that device as GATT-connected. Otherwise the request is dropped without a reply.
                BluetoothGatt deviceGatt = trackedGattRecords.get(tempDevice.getAddress());


                if (deviceGatt != null) {
                    int deviceConnectionStatus = bluetoothManager.getConnectionState(tempDevice, BluetoothProfile.GATT);
                    if (deviceConnectionStatus ==  BluetoothProfile.STATE_CONNECTED){

                        Log.v(LOG_TAG,"ring device " + tempDevice.getAddress());
                        // Written as an unsigned 8-bit value at offset 0. For example, level 2
                        // (HIGH_ALERT) sends the single byte 0x02.
                        int alertLevelValue = intent.getIntExtra("com.tallelor.ble.extra.ringlevel", 0);
                        // getService returns null until services have been discovered or if the
                        // device lacks the service. The dereference below then throws and is
                        // caught.
                        BluetoothGattService iaService = deviceGatt.getService(IMMEDIATE_ALERT_UUID);

                        try {
                            BluetoothGattCharacteristic alertLevelChar = iaService
                                    .getCharacteristic(ALERT_LEVEL_UUID);
                            if (alertLevelChar != null) {
                                alertLevelChar.setValue(alertLevelValue, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                                // writeCharacteristic returns false when the write cannot be
                                // queued, for example while another GATT operation is still
                                // outstanding.
                                if (!deviceGatt.writeCharacteristic(alertLevelChar)) {
                                    Log.v(LOG_TAG, "Ring Device Error");
                                }
                            }
                        } catch (NullPointerException nullerror) {
                            nullerror.printStackTrace();
                        }
                    }
                }
            } else if (intent.getAction().equals("com.tallelor.ble.action.readrssi")) {

                // Requests a read for each tracked device that is currently connected. Each result
                // arrives separately in onReadRemoteRssi and is rebroadcast there.
                for (BluetoothDevice device : trackedDevices) {

                    Log.v(LOG_TAG, "readrssi " + device.getAddress());
                    BluetoothGatt deviceGatt = trackedGattRecords.get(device.getAddress());

                    if (deviceGatt != null) {
                        int deviceConnectionStatus = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                        if (deviceConnectionStatus ==  BluetoothProfile.STATE_CONNECTED){

                            try {
                                boolean success = deviceGatt.readRemoteRssi();
                                if (success) {
                                    Log.v(LOG_TAG, "rssi success");

                                } else {
                                    Log.v(LOG_TAG, "rssi FAILURE");

                                }

                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                }

            } else if (intent.getAction().equals("com.tallelor.ble.action.devicelinkloss")) {

                Log.v(LOG_TAG, "Link Loss Level Write");

                BluetoothDevice tempDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Uses the same tracked-and-connected gate as the ring branch. The value comes
                // from the same ringlevel extra but is written to the Link Loss service.
                BluetoothGatt deviceGatt = trackedGattRecords.get(tempDevice.getAddress());

                if (deviceGatt != null) {
                    int deviceConnectionStatus = bluetoothManager.getConnectionState(tempDevice, BluetoothProfile.GATT);
                    if (deviceConnectionStatus ==  BluetoothProfile.STATE_CONNECTED){

                        Log.v(LOG_TAG,"ring device " + tempDevice.getAddress());
                        int alertLevelValue = intent.getIntExtra("com.tallelor.ble.extra.ringlevel", 0);
                        BluetoothGattService llsService = deviceGatt.getService(LINK_LOSS_UUID);

                        try {
                            // There is no null check on the service or the characteristic. Either
                            // one being absent throws NullPointerException, which the catch below
                            // absorbs.
                            BluetoothGattCharacteristic alertLevelChar = llsService
                                    .getCharacteristic(ALERT_LEVEL_UUID);
                            alertLevelChar.setValue(alertLevelValue, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                            {
                                if (!deviceGatt.writeCharacteristic(alertLevelChar)) {
                                    Log.v(LOG_TAG, "Link Loss Write Error");
                                }
                                else{
                                    deviceGatt.executeReliableWrite();
                                }

                            }
                        } catch (NullPointerException nullerror) {
                            nullerror.printStackTrace();
                        }
                    }

                }


            } else if (intent.getAction().equals("com.tallelor.ble.action.removedevice")) {
                BluetoothGatt tempGatt;
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (bluetoothDevice != null) {
                    // BluetoothDevice equality compares addresses, so a separately parcelled
                    // instance for the same device still matches.
                    if (trackedDevices.contains(bluetoothDevice)) {

                        trackedDevices.remove(bluetoothDevice);

                        tempGatt = trackedGattRecords.get(bluetoothDevice.getAddress());
                        // Disconnects, then closes, so the link is dropped and the client is
                        // released before the record is forgotten.
                        tempGatt.disconnect();
                        tempGatt.close();
                        tempGatt = null;
                        trackedGattRecords.remove(bluetoothDevice.getAddress());
                    }
                }

            } else if (intent.getAction().equals("com.tallelor.ble.action.readbattery")) {

                BluetoothDevice tempDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothGatt deviceGatt = trackedGattRecords.get(tempDevice.getAddress());

                if (deviceGatt != null) {
                    try {
                        // A missing battery service makes the chained call throw, and the catch
                        // absorbs it. A value that is read arrives in onCharacteristicRead and
                        // goes out as batteryupdate.
                        deviceGatt.readCharacteristic(deviceGatt.getService(BATTERY_SERVICE_UUID)
                                .getCharacteristic(BATTERY_LEVEL_UUID));
                    } catch (NullPointerException nullerror) {
                        nullerror.printStackTrace();
                    }
                }
            } else if (intent.getAction().equals("com.tallelor.ble.action.canceldiscovery")) {
                // Stops only the radio scan. The stop task already posted stays queued, and when
                // it fires it still broadcasts completeddiscovery with whatever was collected.
                mBtAdapter.stopLeScan(mLeScanCallback);
            }

        }

    };

    /**
     Bluetooth scanning callback, when device is discovered
     */

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        /**
         *
         * @param device is the bluetooth device reference
         * @param rssi is the signal strength of the device being discovered
         * @param scanRecord is the raw data being advertised by the device
         */

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Can be called many times for the same device during one scan, once per received
            // advertisement.
            Log.v(LOG_TAG, "Device Discovered" + device.getName());

            ArrayList<String> convertedBytes = new ArrayList<String>();

            for (byte b:scanRecord) {
                // Each byte becomes two lowercase hex digits. Masking with 0xFF maps negative
                // bytes into 0 to 255, so the byte -1 becomes "ff".
                convertedBytes.add(String.format("%02x", b & 0xFF));
            }

            String advertisedService;
            ArrayList<String> flipTheData = new ArrayList<String>();

            // Reverse the order of the bytes
            for (int i = 1;i <= convertedBytes.size();i++) {
                // Builds the reversed list, where flipTheData[k] equals convertedBytes[size-1-k].
                flipTheData.add(convertedBytes.get(convertedBytes.size()-i));
            }

            // Needs at least 48 bytes. With a 62-byte record, reversed indices 46 and 47 are
            // original bytes 15 and 14, concatenated in that order. Shorter records store an empty
            // string.
            if (flipTheData.size() > 47) {
                advertisedService = flipTheData.get(46).toString() + flipTheData.get(47).toString();
            } else {
                advertisedService = "";
            }
            Log.v(LOG_TAG, "bytes are " + flipTheData.toString());
            Log.v(LOG_TAG, "advertised Service is " + advertisedService);

            // Adds each device only once. Repeated sightings overwrite its RSSI and service
            // entries, so the result holds the latest values.
            if (!discoveredDevices.contains(device)){
                discoveredDevices.add(device);
            }

            discoveredRssi.put(device.getAddress(),rssi);
            discoveredAdvertisedService.put(device.getAddress(),advertisedService);

        }
    };

    /**
     * Shared by every tracked client. Handlers identify the device through gatt.getDevice().
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        /**
         * Callback indicating when GATT client has connected/disconnected to/from a remote
         * GATT server.
         *
         * @param gatt     GATT client
         * @param status   Status of the connect or disconnect operation.
         * @param newState Returns the new connection state. Can be one of
         * {@link BluetoothProfile#STATE_DISCONNECTED} or
         * {@link BluetoothProfile#STATE_CONNECTED}
         */

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.v(LOG_TAG, "Connection State Changed status= " + status + "newstate = " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                // A connect reported with a non-success status triggers a disconnect, and
                // Bluetooth and Wi-Fi are turned off. phOfficialHackReceiver, registered just
                // before, brings both back and reconnects.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    IntentFilter hackFilter = new IntentFilter();
                    hackFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    hackFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    getApplicationContext()
                            .registerReceiver(phOfficialHackReceiver, hackFilter);
                    gatt.disconnect();

                    mBtAdapter.disable();
                    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(false);
                } else {

                    // Cancels any pending devicedisconnected broadcast, so an app does not hear
                    // "disconnected" after a reconnect within twenty seconds.
                    if (disconnectTimer != null) {
                        disconnectTimer.cancel();
                        disconnectTimer = null;
                    }

                    // Starts the connection chain: onServicesDiscovered, then the firmware
                    // revision read, then the successfulconnection broadcast.
                    gatt.discoverServices();

                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Status 133 gets only an immediate reconnect, with no timer and no radio power
                // cycle.
                if (status == 133) {

                    // immediately reconnect
                    gatt.connect();
                } else {
                    if (disconnectTimer != null) {
                        disconnectTimer.cancel();
                        disconnectTimer = null;
                    }

                    // Reconnects first. The disconnect broadcast below is deferred so a quick
                    // recovery can cancel it.
                    gatt.connect();

                    final BluetoothDevice tempDevice = gatt.getDevice();

                    // Fires after 20000 ms unless a successful connect cancels it. Because the
                    // timer is shared, another device dropping meanwhile cancels this one and
                    // schedules its own.
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            Intent i = new Intent("com.tallelor.ble.action.devicedisconnected");
                            i.putExtra(BluetoothDevice.EXTRA_DEVICE, tempDevice);
                            sendBroadcast(i);

                        }
                    };

                    disconnectTimer = new Timer();
                    disconnectTimer.schedule(task, 20000);

                    IntentFilter hackFilter = new IntentFilter();
                    hackFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    hackFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    getApplicationContext()
                            .registerReceiver(phOfficialHackReceiver, hackFilter);
                    // Power-cycles Bluetooth and Wi-Fi. On STATE_ON the hack receiver reconnects
                    // every tracked device.
                    mBtAdapter.disable();
                    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(false);
                }

            }

        }

        /**
         * Callback invoked when the list of remote services, characteristics and descriptors
         * for the remote device have been updated, ie new services have been discovered.
         *
         * @param gatt   GATT client invoked {@link BluetoothGatt#discoverServices}
         * @param status {@link BluetoothGatt#GATT_SUCCESS} if the remote device
         *               has been explored successfully.
         */

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            Log.d(LOG_TAG, "onServicesDiscovered() " + status);

            // A failed discovery also power-cycles the radios. A successful one continues with the
            // firmware read.
            if (status != BluetoothGatt.GATT_SUCCESS) {

                IntentFilter hackFilter = new IntentFilter();
                hackFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                hackFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                getApplicationContext()
                        .registerReceiver(phOfficialHackReceiver, hackFilter);
                mBtAdapter.disable();
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(false);
            } else {
                DummyReadForSecLevelCheck(gatt);
            }
        }

        /**
         * Callback reporting the result of a characteristic read operation.
         *
         * @param gatt
         * @param characteristic
         * @param status         {@link BluetoothGatt#GATT_SUCCESS} if the read operation
         *                       was completed successfully.
         */

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {

            Log.v(LOG_TAG,"Characteristic Read okay! " + status);

            UUID charUuid = characteristic.getUuid();

            // Only a successful firmware revision read marks the connection complete. A failed
            // read sends nothing.
            if (charUuid.equals(FIRMWARE_REVISON_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    final BluetoothDevice tempDevice = gatt.getDevice();

                    // The broadcast is sent from a new thread so the binder callback thread
                    // returns at once.
                    new Thread(new Runnable() {

                        @Override
                        public void run(){
                            com.tallelor.ble.util.Log.v(LOG_TAG,"Framework Completed Discovery");
                            Intent i = new Intent("com.tallelor.ble.action.successfulconnection");

                            com.tallelor.ble.util.Log.v(LOG_TAG,"sending connected device " + tempDevice);

                            i.putExtra(BluetoothDevice.EXTRA_DEVICE, tempDevice);
                            sendBroadcast(i);
                        }
                    }).start();
                }
            } else if (charUuid.equals(BATTERY_LEVEL_UUID) && status == BluetoothGatt.GATT_SUCCESS) {
                Intent i = new Intent("com.tallelor.ble.action.batteryupdate");
                i.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                // Reads one unsigned byte at offset 0. For example, a stored 0x64 is reported as
                // 100.
                i.putExtra("com.tallelor.ble.extra.devicebatterylevel",
                        characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).intValue());
                sendBroadcast(i);
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int stat) {
            Log.v(LOG_TAG,"Characteristic Write Complete stat = " + stat);

            if (characteristic.getUuid().equals(LINK_LOSS_UUID)) {
                gatt.executeReliableWrite();
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            Log.v(LOG_TAG,"Descriptor READ");

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {

            Log.v(LOG_TAG,"Descriptor Write Complete");
        }


        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.v(LOG_TAG,"Reliable Write Complete");
        }


        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {

            Log.i(LOG_TAG,
                    "onRssiRead rssi value is " + rssi
                            + " stat " + status);

            // RSSI values fit in a short, so the cast keeps them, for example -70 stays -70. The
            // broadcast is sent whatever the status is.
            final short temprssi = (short) rssi;
            Log.i(LOG_TAG, "short is " + temprssi);

            final BluetoothDevice tempDevice = gatt.getDevice();

            new Thread(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent("com.tallelor.ble.action.devicerssiupdate");
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, tempDevice);
                    intent.putExtra("com.tallelor.ble.samsung.rssilevel", temprssi);
                    sendBroadcast(intent);
                }
            }).start();
        }

    };

    private final BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState){
            Log.v(LOG_TAG,"Gatt Server Connection Changed status = " + status + " newState = " + newState);

            // Any remote device disconnecting from the local server power-cycles Bluetooth and
            // Wi-Fi, with the hack receiver registered to restore them.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                IntentFilter hackFilter = new IntentFilter();
                hackFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                hackFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                getApplicationContext()
                        .registerReceiver(phOfficialHackReceiver, hackFilter);
                mBtAdapter.disable();
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(false);
            }

        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service){
            Log.v(LOG_TAG,"Service Added to Gatt SERVER");

        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device,
                                                int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic){

            Log.v(LOG_TAG,"Service Read!");
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device,
                                                 int requestId, BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded, int offset,
                                                 byte[] value){

            Log.v(LOG_TAG,"Write Request " + characteristic.getUuid());
            final String serviceUUID = characteristic.getUuid().toString();
            final int writeValue;

            // An empty or null payload is answered with status 1 and not broadcast.
            if (value == null || value.length == 0) {
                mBluetoothGattServer.sendResponse(device,requestId,1,0,null);
                return;
            }

            // Only the first byte is used, sign-extended. For example, 0x02 gives 2 and 0xFF gives
            // -1, and any further bytes are ignored.
            writeValue = value[0];
            Log.v(LOG_TAG,"value is " + writeValue);

            new Thread(new Runnable() {
                @Override
                public void run(){
                    Intent intent = new Intent(
                            "com.tallelor.ble.samsung.serverwrite");
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                    intent.putExtra("com.tallelor.ble.samsung.serviceuuid", serviceUUID);
                    intent.putExtra("com.tallelor.ble.samsung.alertlevel", writeValue);
                    sendBroadcast(intent);
                }
            }).start();


            // The success response goes out right after the broadcast thread is started, without
            // waiting for it.
            mBluetoothGattServer.sendResponse(device,requestId,BluetoothGatt.GATT_SUCCESS,0,null);

        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device,
                                            int requestId, int offset,
                                            BluetoothGattDescriptor descriptor){
            // Uses the superclass default, which does nothing.
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);

        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device,
                                             int requestId, BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded, int offset,
                                             byte[] value){
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute){
            super.onExecuteWrite(device, requestId, execute);

        }

    };

    //----------------------------------------------------------------------------------
    // Other methods
    //----------------------------------------------------------------------------------


    /**
     * Reads the firmware revision characteristic of the Device Information
     * service; disconnects when no services or no such characteristic are found.
     */
    private void DummyReadForSecLevelCheck(BluetoothGatt deviceGatt) {

        // Called only after a successful service discovery. Its read result is what
        // onCharacteristicRead turns into the successfulconnection broadcast.
        boolean result = false;

        Log.v(LOG_TAG, "dummy read begin " + deviceGatt.getServices().size());

        // Zero services causes a disconnect, which enters the disconnected branch of
        // onConnectionStateChange, so reconnect and power cycle follow.
        if (deviceGatt.getServices().size() == 0) {
            deviceGatt.disconnect();
            return;
        }

        if (mBtAdapter == null || deviceGatt == null) {
            return;
        } else {
            for (BluetoothGattService service : deviceGatt.getServices()) {
                Log.v(LOG_TAG, "service is " + service.getUuid());
            }
            BluetoothGattService disService = deviceGatt.getService(DIS_UUID);
            // Without the device information service this returns while still connected, so
            // successfulconnection is never sent for this device.
            if (disService == null) {
                Log.v(LOG_TAG, "LLS Service Not Found DUmmy Read");
                return;
            }
            BluetoothGattCharacteristic firmwareRevisionChar = disService.getCharacteristic(FIRMWARE_REVISON_UUID);
            if (firmwareRevisionChar == null) {
                Log.v(LOG_TAG, "alert charateristic not found!");

                List<BluetoothGattCharacteristic> characteristicList = disService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    Log.v(LOG_TAG, "char is " + characteristic.toString());
                }
                // Disconnects when the service exists but has no firmware revision characteristic,
                // after logging the characteristics it does have.
                deviceGatt.disconnect();
                return;
            }

            // Queues the read. False means it could not be started, and then no
            // successful-connection broadcast follows.
            result = deviceGatt.readCharacteristic(firmwareRevisionChar);
            if (!result) {
                Log.v(LOG_TAG, "LLS Alert reading is failed!");
            }
        }
    }



}
