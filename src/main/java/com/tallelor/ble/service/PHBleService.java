/*
 * Acts as a bound-service hub between client apps and one BLE backend service, chosen at creation
 * from the manufacturer and SDK level. Clients send requests through a Messenger. IncomingHandler
 * turns each request into a broadcast limited to this app's package, which the backend picks up.
 * phBleServiceReceiver takes the backend's result broadcasts and fans them out as Messages to
 * every registered client in mClients. Shared state is the device map, the connection flags and
 * the retry timers, all keyed by address, and the handler thread, receiver callbacks and
 * short-lived worker threads all touch it; a connect request arms a retry timer that a successful
 * connection, a connect or bond error, or a remove cancels.
 */
package com.tallelor.ble.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.tallelor.ble.BleConstant;
import com.tallelor.ble.official.OfficialService;
import com.tallelor.ble.samsung.SamsungBleService;
import com.tallelor.ble.samsungtwo.SamsungTwoService;
import com.tallelor.ble.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The BLE service.
 *
 * Determines if the system is a Samsung 1.2, Samsung 2.0, or the Android Official API
 * Then starts the respective service
 * Handles connection timers
 * Handles sending updates to the client apps
 * Relays messages as intents to the correct service
 */
public class PHBleService extends Service {

    private static final String LOG_TAG = "PHBleService";

    /**
     * Devices that clients asked to add or connect, keyed by address. An entry is stored only when
     * the address is absent, so a later message with the same address keeps the first object;
     * removeDevice drops it, and the disconnect branch of the receiver ignores any address missing
     * here.
     */
    private HashMap<String, BluetoothDevice> myDevices = new HashMap<>();
    /**
     * Per-address connected flag, set true on a successful-connection broadcast and false once a
     * disconnect has been reported. No code here removes entries, so a removed and re-added device
     * starts from its last flag.
     */
    private HashMap<String, Boolean> connectionStates = new HashMap<>();

    /**
     * Last list delivered by the completed-discovery broadcast; null until the first one arrives,
     * and replaced rather than merged each time.
     */
    private ArrayList<BluetoothDevice> mDiscoveredDevices;

    @Override
    public IBinder onBind(Intent intent) {
        // Every bound client gets the same binder, so all requests arrive on the single
        // IncomingHandler.
        return myMessenger.getBinder();
    }

    /**
     * Registers the result receiver before starting any backend, so it is already listening when
     * the backend begins broadcasting. The backend is picked like this: on this maker's devices,
     * SDK 17 needs the newer vendor class, below 17 needs the older one, and 18 or above uses the
     * platform API; other makers need SDK 18 or above. Example: another maker's device on SDK 17
     * keeps apiVersion at -1, and nothing is started.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(LOG_TAG, "PHService Created");
        bootReceiver();

        Intent startCorrectBleApi;
        // -1 marks that no supported API was detected; every branch below may leave it unchanged.
        int apiVersion = -1;
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            // SDK 17 on this maker gets a backend only if the newer vendor class loads; otherwise
            // apiVersion stays -1.
            if (Build.VERSION.SDK_INT == 17) {
                if (checkSamsungVersion2BLESupport()) { apiVersion = BleConstant.SAMSUNG_2_0; }
            } else if (Build.VERSION.SDK_INT < 17) {
                // Below SDK 17 the older vendor class must load, or no backend is chosen.
                if(checkSamsungVersion1BLESupport()) { apiVersion = BleConstant.SAMSUNG_1_2; }
            } else if (Build.VERSION.SDK_INT >= 18) {
                apiVersion = BleConstant.OFFICIAL_API;
            }
        } else {
            if (Build.VERSION.SDK_INT >= 18) { apiVersion = BleConstant.OFFICIAL_API; }
        }

        // Reset to null so the default case leaves no intent to start.
        startCorrectBleApi = null;
        switch (apiVersion) {
            case BleConstant.SAMSUNG_1_2:
                Log.v(LOG_TAG, "SAMSUNG 1.2 INITIATED");
                startCorrectBleApi = new Intent(getApplicationContext(), SamsungBleService.class);
                break;
            case BleConstant.SAMSUNG_2_0:
                Log.v(LOG_TAG, "SAMSUNG 2.0 INITIATED");
                startCorrectBleApi = new Intent(getApplicationContext(), SamsungTwoService.class);
                break;
            case BleConstant.OFFICIAL_API:
                Log.v(LOG_TAG, "Official Android API INITIATED");
                startCorrectBleApi = new Intent(getApplicationContext(), OfficialService.class);
                break;
            default: Log.v(LOG_TAG, "Nothing INITIATED"); break;
        }
        // The catch covers the case where no backend was chosen and the intent passed in is null.
        try {
            startService(startCorrectBleApi);
        } catch(NullPointerException npe) {}
    }

    /**
     * Subscribes to every result action the backends broadcast, all handled by
     * phBleServiceReceiver. It registers on the application context, which is why onDestroy
     * unregisters from that same context rather than from the service.
     */
    private void bootReceiver() {
        // Sets up intent filter to capture all intents and process accordingly
        IntentFilter phReceiverFilter = new IntentFilter();
        phReceiverFilter.addAction("com.tallelor.ble.action.completeddiscovery");
        phReceiverFilter.addAction("com.tallelor.ble.action.successfulconnection");
        phReceiverFilter.addAction("com.tallelor.ble.action.devicedisconnected");
        phReceiverFilter.addAction("com.tallelor.ble.action.devicerssiupdate");
        phReceiverFilter.addAction("com.tallelor.ble.action.batteryupdate");
        phReceiverFilter.addAction("com.tallelor.ble.action.errorconnecting");
        phReceiverFilter.addAction("com.tallelor.ble.samsung.serverwrite");
        phReceiverFilter.addAction("com.tallelor.ble.action.errorbonding");
        phReceiverFilter.addAction("com.tallelor.ble.action.frameworkmissing");

        // Registers the receiver with the above intent filter
        if (Build.VERSION.SDK_INT >= 33) {
            // From SDK 33 the receiver is registered as not exported, so broadcasts from other
            // apps do not reach it.
            getApplicationContext().registerReceiver(phBleServiceReceiver, phReceiverFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(phBleServiceReceiver, phReceiverFilter);
        }
    }


    @Override
    public void onDestroy() {
        // Must use the same application context as bootReceiver, or the unregister call does not
        // match the registration.
        getApplicationContext().unregisterReceiver(phBleServiceReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(LOG_TAG, "Service Started");
        // START_STICKY has the system recreate the service after it is killed; onCreate then runs
        // again, re-selects the backend and starts it again.
        return START_STICKY;
    }

    /**
     * Returns the shared list itself, not a copy; it is null until a discovery completes.
     */
    public ArrayList<BluetoothDevice> getDiscoveredDevices() {
        return mDiscoveredDevices;
    }

    /**
     * Messenger for messages from client apps
     *
     * Its handler is the primary messenger-handler within this BLE app
     * Resulting intent is sent to the active BLE service
     */
    final Messenger myMessenger = new Messenger(new IncomingHandler());


    /**
     * Retry task bound to one device. Each run sends the same connect broadcast as
     * connectToDeviceWithBluetoothDevice, on the Timer's own thread, and retries go on until the
     * owning Timer in connectTimers is cancelled.
     */
    class AttemptToConnectTask extends TimerTask {
        BluetoothDevice timerDevice;

        AttemptToConnectTask(BluetoothDevice device) {
            timerDevice = device;
        }

        public void run() {
            Log.v(LOG_TAG, "Timer Called");
            Intent i = new Intent("com.tallelor.ble.action.connecttodevicewithdevice");
            // Limits delivery to this app's package, where the backend's receiver lives.
            i.setPackage(getPackageName());
            i.putExtra(BluetoothDevice.EXTRA_DEVICE, timerDevice);
            sendBroadcast(i);
        }
    }


    /**
     * The results come back later as the completed-discovery broadcast, handled in
     * phBleServiceReceiver.
     */
    public void discoverDevices() {
        Intent i = new Intent();
        i.setAction("com.tallelor.ble.action.discoverdevices");
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }


    public void cancelDiscoveringDevices() {
        Intent i = new Intent();
        i.setAction("com.tallelor.ble.action.canceldiscovery");
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }


    /**
     * Fire-and-forget: the outcome arrives later as a successful-connection, error-connecting or
     * error-bonding broadcast. device must be non-null, because its address is read for the log
     * line first.
     */
    public void connectToDeviceWithBluetoothDevice(BluetoothDevice device) {
        Log.v(LOG_TAG, "connect to " + device.getAddress());
        Intent i = new Intent();
        i.setAction("com.tallelor.ble.action.connecttodevicewithdevice");
        i.setPackage(getPackageName());
        i.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        sendBroadcast(i);
    }

    public boolean connectToDeviceWithBluetoothAddress(String macAddress){
        return false;
    }


    /**
     * A device counts as connected only if it is in myDevices and its flag is true. A missing
     * flag, meaning no successful connection has been seen yet, reads as false instead of failing
     * on an unboxed null.
     */
    public boolean isDeviceConnected(BluetoothDevice device) {
        if (myDevices.containsKey(device.getAddress())) {
            // A known device may not have a connection state yet
            Boolean state = connectionStates.get(device.getAddress());
            return state != null && state;
        }
        return false;
    }


    /**
     * ringLevel goes to the backend unchanged as an int extra.
     */
    public void ringTheDevice(BluetoothDevice device, int ringLevel) {
        Intent intent = new Intent("com.tallelor.ble.action.ringdevice");
        intent.setPackage(getPackageName());
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra("com.tallelor.ble.extra.ringlevel", ringLevel);
        sendBroadcast(intent);
    }


    /**
     * Replaces any running RSSI poll with a new fixed-rate Timer that broadcasts a read-RSSI
     * request; results return as the RSSI-update broadcast. Cancelling and purging the old Timer
     * before reassigning keeps only one poll thread alive.
     */
    private void setupRssiTimer(int rssiInterval) {
        // Cancels any current timer
        if(rssiUpdateTimer != null) {
            rssiUpdateTimer.cancel();
            rssiUpdateTimer.purge();
        }
        rssiInterval = 10000;

        // Defines the timer
        rssiUpdateTimer = new Timer();
        // The same value serves as delay and period: with 10000 ms, the first request goes out 10
        // s after setup and then every 10 s.
        rssiUpdateTimer.scheduleAtFixedRate(
                new TimerTask() {
                    public void run() {
                        Intent intent = new Intent("com.tallelor.ble.action.readrssi");
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    }
                },
                rssiInterval,
                rssiInterval);
    }




    /**
     * Uses the same ring-level extra key as ringTheDevice but a different action, so the backend
     * tells the two requests apart by action alone.
     */
    private void writeLinkLossValue(BluetoothDevice device, int linkLossValue) {
        Intent intent = new Intent("com.tallelor.ble.action.devicelinkloss");
        intent.setPackage(getPackageName());
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra("com.tallelor.ble.extra.ringlevel", linkLossValue);
        sendBroadcast(intent);
    }


    /**
     * The level returns as the battery-update broadcast and reaches clients as
     * MESSAGE_BATTERY_UPDATE, with the level in arg1.
     */
    private void readBatteryLevel(BluetoothDevice device) {
        Intent intent = new Intent("com.tallelor.ble.action.readbattery");
        intent.setPackage(getPackageName());
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        sendBroadcast(intent);
    }


    /**
     * Forgets the device, stops its retry timer so no more connect broadcasts go out, asks the
     * backend to remove it, and stops the RSSI poll. The error branches of the receiver also call
     * it, from worker threads.
     */
    private void removeDevice(BluetoothDevice device) {
        try {
            myDevices.remove(device.getAddress());
            // remove returns the timer in the same step, so the map never keeps a Timer that has
            // been cancelled.
            Timer timer = connectTimers.remove(device.getAddress());
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        Intent intent = new Intent("com.tallelor.ble.action.removedevice");
        intent.setPackage(getPackageName());
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        sendBroadcast(intent);
        // The RSSI timer is shared by all devices, so removing any one device stops polling for
        // all of them until MESSAGE_SETRSSITIMER arrives again.
        if(rssiUpdateTimer != null) {
            rssiUpdateTimer.cancel();
            rssiUpdateTimer.purge();
        }
    }







    /**
     * Message Sender
     *
     * Used to send messages back to the client's handler specified
     * @param message   Message to be sent to client
     */
    private synchronized void sendMessageToClients(Message message) {
        Log.v(LOG_TAG, "sendMessageToClients: " + message);

        // The method holds the service lock, which the register and unregister cases also take, so
        // mClients cannot change during the loop. The loop walks backward so that removing a
        // failed client at index i does not shift the indexes still to be visited.
        for (int i = mClients.size()-1; i >= 0; i--) {
            // Each client gets its own Message, built from the shared one.
            Message m = new Message();
            /**
             * Copies over the bundle that may be in the original message.
             */
            m.copyFrom(message);

            /**
             * Copies over the target handler.
             */
            m.setTarget(message.getTarget());

            Log.v(LOG_TAG, "sending discovery message to client: " + mClients.get(i) + ", with handler: " + m.getTarget());
            try {
                // A RemoteException drops that client from mClients, so it gets nothing further
                // until it registers again.
                mClients.get(i).send(m);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "failed to send message to client, removing it from client list: " + mClients.get(i), e);
                mClients.remove(i);
            }
        }
    }


    /**
     * Sends a new list built from myDevices' values under "devicelist"; the order follows the
     * HashMap, not the order devices were added.
     */
    private void sendMyDevicesToClients() {
        Log.v(LOG_TAG, "bonded devices are " + myDevices);

        Message msg = Message.obtain(null, BleConstant.MESSAGE_BONDED_DEVICES);
        Bundle bundle = new Bundle();
        ArrayList<BluetoothDevice> myDevicesArrayList = new ArrayList<>(myDevices.values());
        bundle.putParcelableArrayList("devicelist", myDevicesArrayList);
        msg.setData(bundle);
        sendMessageToClients(msg);
    }


    /**
     * Adds the device list to the bundle that came with the discovery broadcast, so clients
     * receive the RSSI and scan-record lists under their own keys next to it. rssiBundle must be
     * non-null.
     */
    private void sendDiscoveredDevicesToClients(Bundle rssiBundle) {
        Log.v(LOG_TAG, "discovered devices are " + mDiscoveredDevices);

        Message msg = Message.obtain(null, BleConstant.MESSAGE_DISCOVERED_DEVICES);
        rssiBundle.putParcelableArrayList("devicelist", mDiscoveredDevices);
        msg.setData(rssiBundle);
        sendMessageToClients(msg);
    }



    /**
     * Handler for Incoming Messages
     *
     * Processes messages that were sent from the client
     */
    public class IncomingHandler extends Handler {
        /**
         * Runs on the main thread's Looper, because the no-argument Handler is created in a field
         * initializer while the service is built. Every case that carries a device expects it in
         * the bundle under "device"; the cases that read its address fail without it.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BleConstant.MESSAGE_REGISTER_MESSENGER:
                    Log.v(LOG_TAG, "register messenger, reply to : " + msg.replyTo);
                    // Takes the same lock as sendMessageToClients, so a registration cannot
                    // interleave with a send to clients.
                    synchronized (PHBleService.this) {
                        mClients.add(msg.replyTo);
                    }
                    break;

                case BleConstant.MESSAGE_UNREGISTER_MESSENGER:
                    Log.v(LOG_TAG, "unregister messenger, reply to : " + msg.replyTo);
                    synchronized (PHBleService.this) {
                        // Messenger equality compares the underlying binder, so a reply-to
                        // messenger from the same client matches the stored one.
                        mClients.remove(msg.replyTo);
                    }
                    break;

                case BleConstant.MESSAGE_DISCOVER:
                    Log.v(LOG_TAG, "PH DISCOVER");
                    discoverDevices();
                    break;

                case BleConstant.MESSAGE_GET_BONDED_DEVICES:
                    sendMyDevicesToClients();
                    break;

                case BleConstant.MESSAGE_CONNECT:
                    Log.v(LOG_TAG, "Connect");
                    // The device is stored before connecting so that later disconnect broadcasts
                    // for this address are not ignored by the receiver.
                    BluetoothDevice tempDevice = msg.getData().getParcelable("device");
                    if (myDevices.get(tempDevice.getAddress()) == null) {
                        myDevices.put(tempDevice.getAddress(), tempDevice);
                    }
                    connectToDeviceWithBluetoothDevice(msg.getData().getParcelable("device"));

                    // Only one retry timer is kept per address: the first retry fires after 5 s
                    // and then every 30 s, until a successful connection, a remove, or a connect or bond
                    // error cancels it.
                    if (connectTimers.get(tempDevice.getAddress()) == null) {
                        Timer timer = new Timer();
                        AttemptToConnectTask attemptConnect = new AttemptToConnectTask(tempDevice);
                        timer.scheduleAtFixedRate(attemptConnect, 5000, 30000);
                        connectTimers.put(tempDevice.getAddress(), timer);
                    }
                    break;

                // Like MESSAGE_CONNECT but arms no retry timer; if the first attempt fails,
                // nothing retries until a disconnect of a bonded device arms one.
                case BleConstant.MESSAGE_ADD_DEVICE:
                    Log.v(LOG_TAG, "add device");
                    tempDevice = msg.getData().getParcelable("device");
                    if (myDevices.get(tempDevice.getAddress()) == null) {
                        myDevices.put(tempDevice.getAddress(), tempDevice);
                    }
                    connectToDeviceWithBluetoothDevice(tempDevice);
                    break;


                case BleConstant.MESSAGE_REMOVE_DEVICE:
                    tempDevice = msg.getData().getParcelable("device");
                    removeDevice(tempDevice);
                    break;


                case BleConstant.MESSAGE_RING:
                    Log.v(LOG_TAG, "ring: " + msg.getData());
                    tempDevice = msg.getData().getParcelable("device");
                    // The ring level comes from arg1, not from the bundle.
                    int ringLevel = msg.arg1;
                    ringTheDevice(tempDevice, ringLevel);
                    break;

                case BleConstant.MESSAGE_CANCEL_DISCOVERY:
                    Log.v(LOG_TAG, "Cancel Discovery");
                    cancelDiscoveringDevices();
                    break;

                case BleConstant.MESSAGE_READ_BATTERY:
                    tempDevice = msg.getData().getParcelable("device");
                    readBatteryLevel(tempDevice);
                    break;

                case BleConstant.MESSAGE_SETLINKLOSS:
                    // The link-loss value likewise travels in arg1.
                    int linkLossValue = msg.arg1;
                    tempDevice = msg.getData().getParcelable("device");
                    writeLinkLossValue(tempDevice, linkLossValue);
                    break;


                case BleConstant.MESSAGE_SETRSSITIMER:
                    setupRssiTimer(msg.arg1);
                    break;

                default:
                    // Unknown codes fall back to the default Handler behavior.
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * BLE Service Broadcast Receiver
     *
     * Receives result intents
     * Processes the intents and performs action accordingly
     */
    private final BroadcastReceiver phBleServiceReceiver = new BroadcastReceiver() {
        // Runs on the main thread. Most branches hand the client notification to a new Thread,
        // while some lookups and map updates run here first. Every device branch expects
        // BluetoothDevice.EXTRA_DEVICE to be present.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.tallelor.ble.action.completeddiscovery")) {
                Log.v(LOG_TAG, "Completed Discovery");
                // The bundle must hold both the deviceListRssi and scanRecordList lists, since
                // both are dereferenced for logging before the bundle is forwarded.
                mDiscoveredDevices = intent.getParcelableArrayListExtra("com.tallelor.ble.extra.discovereddevices");
                Bundle bundle = intent.getBundleExtra("com.tallelor.ble.extra.discoveredrssi");
                ArrayList<Integer> rssiList = (ArrayList<Integer>) bundle.get("deviceListRssi");
                Log.v(LOG_TAG, "rssi is " + rssiList.toString());
                ArrayList<String> serviceAdvertised = (ArrayList<String>) bundle.get("scanRecordList");
                Log.v(LOG_TAG, "service record is" + serviceAdvertised.toString());

                /**
                 * This bundle returns a "Parcelizable-Integer" array list in the key "deviceListRssi"
                 */
                sendDiscoveredDevicesToClients(bundle);
            } else if (intent.getAction().equals("com.tallelor.ble.action.successfulconnection")) {
                // Cancels and drops the retry timer, marks the address connected, then sends
                // MESSAGE_CONNECTED. All of this happens on a worker thread, so isDeviceConnected
                // can briefly read the old flag.
                final BluetoothDevice tempDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.v(LOG_TAG, "Successful connection");
                        Timer timer = connectTimers.get(tempDevice.getAddress());
                        if (timer != null) {
                            connectTimers.remove(tempDevice.getAddress());
                            timer.cancel();
                            timer.purge();
                        }
                        connectionStates.put(tempDevice.getAddress(), true);

                        Message msg = Message.obtain(null, BleConstant.MESSAGE_CONNECTED);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("device", tempDevice);
                        msg.setData(bundle);
                        sendMessageToClients(msg);
                    }
                }).start();
            } else if (intent.getAction().equals("com.tallelor.ble.action.devicedisconnected")) {
                // Disconnects for addresses not in myDevices stop here. For known addresses,
                // clients get MESSAGE_DISCONNECTED only on a true-to-false change of the flag, so
                // repeated disconnect broadcasts are reported once.
                Log.v(LOG_TAG, "Disconnect Occurred");
                final BluetoothDevice tempDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final Boolean errorState = false;
                if (myDevices.get(tempDevice.getAddress()) == null) {
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Boolean deviceState = connectionStates.get(tempDevice.getAddress());
                        if (deviceState != null && deviceState == true) {
                            Message msg = Message.obtain(null, BleConstant.MESSAGE_DISCONNECTED);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("device", tempDevice);
                            msg.setData(bundle);
                            // errorState is false in this branch, so arg1 is 0.
                            if (errorState) {
                                msg.arg1 = 1;
                            } else {
                                msg.arg1 = 0;
                            }

                            sendMessageToClients(msg);
                            // The flag is cleared only after notifying; this is what blocks a
                            // second MESSAGE_DISCONNECTED for the same disconnect.
                            connectionStates.put(tempDevice.getAddress(), false);

                        }

                        Log.v(LOG_TAG, "timer is " + connectTimers.get(tempDevice.getAddress()));
                        // Arms a retry only for bonded devices that have no timer yet. Both delay
                        // and period are 30 s: a disconnect at t=0 gives reconnect attempts at 30
                        // s, 60 s and so on, until a success, error or remove cancels it.
                        if (connectTimers.get(tempDevice.getAddress()) == null && tempDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                            Timer timer = new Timer();
                            AttemptToConnectTask attemptConnect = new AttemptToConnectTask(tempDevice);
                            timer.scheduleAtFixedRate(attemptConnect, 30000, 30000);
                            connectTimers.put(tempDevice.getAddress(), timer);
                        }
                    }
                }).start();
            } else if (intent.getAction().equals("com.tallelor.ble.action.devicerssiupdate")) {
                final BluetoothDevice tempDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Read as a short with default 0 and boxed into msg.obj, so a missing extra
                // reaches clients as 0.
                final Short rssiValue = intent.getShortExtra("com.tallelor.ble.samsung.rssilevel", (short) 0);
                Log.v(LOG_TAG, "RSSI UPDATE " + rssiValue);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = Message.obtain(null, BleConstant.MESSAGE_RSSI_UPDATE);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("device", tempDevice);
                        msg.setData(bundle);
                        msg.obj = rssiValue;

                        sendMessageToClients(msg);
                    }
                }).start();

            } else if (intent.getAction().equals("com.tallelor.ble.action.batteryupdate")) {
                final BluetoothDevice tempDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing level defaults to 1 and reaches clients in arg1.
                final int level = intent.getIntExtra("com.tallelor.ble.extra.devicebatterylevel", 1);
                Log.v(LOG_TAG, "BATTERY UPDATE " + level);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = Message.obtain(null, BleConstant.MESSAGE_BATTERY_UPDATE);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("device", tempDevice);
                        msg.setData(bundle);
                        msg.arg1 = level;
                        sendMessageToClients(msg);
                    }
                }).start();

            } else if (intent.getAction().equals("com.tallelor.ble.action.errorconnecting")) {
                final BluetoothDevice tempDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // The timer is cancelled here on the receiver thread so that no retry fires while
                // the worker notifies clients. The worker's removeDevice then finds no timer and
                // only broadcasts the remove.
                Timer timer = connectTimers.get(tempDevice.getAddress());
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    connectTimers.remove(tempDevice.getAddress());
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = Message.obtain(null, BleConstant.MESSAGE_ERROR_CONNECTING);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("device", tempDevice);
                        msg.setData(bundle);
                        sendMessageToClients(msg);

                        removeDevice(tempDevice);
                    }
                }).start();
            } else if (intent.getAction().equals("com.tallelor.ble.samsung.serverwrite")) {
                final BluetoothDevice tempDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String serviceUUID = intent.getStringExtra("com.tallelor.ble.samsung.serviceuuid");
                // Only writes whose UUID extra matches this fixed UUID reach clients, as
                // MESSAGE_SERVER_ALERT with the alert level in arg1 (default 0); all others are
                // dropped. The UUID extra must be present, since it is dereferenced.
                if (serviceUUID.equalsIgnoreCase("00002a06-0000-1000-8000-00805f9b34fb")) {
                    final int alertLevel = intent.getIntExtra("com.tallelor.ble.samsung.alertlevel", 0);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = Message.obtain(null, BleConstant.MESSAGE_SERVER_ALERT);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("device", tempDevice);
                            msg.arg1 = alertLevel;
                            msg.setData(bundle);
                            sendMessageToClients(msg);
                        }
                    }).start();
                }
            } else if (intent.getAction().equals("com.tallelor.ble.action.errorbonding")) {
                final BluetoothDevice tempDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Same flow as the connect-error branch, but clients get MESSAGE_ERROR_BONDING.
                Timer timer = connectTimers.get(tempDevice.getAddress());
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    connectTimers.remove(tempDevice.getAddress());
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = Message.obtain(null, BleConstant.MESSAGE_ERROR_BONDING);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("device", tempDevice);
                        msg.setData(bundle);
                        sendMessageToClients(msg);

                        removeDevice(tempDevice);
                    }
                }).start();
            } else if (intent.getAction().equals("com.tallelor.ble.action.frameworkmissing")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Carries no device or bundle; clients get only the what code.
                        Message msg = Message.obtain(null, BleConstant.MESSAGE_FRAMEWORK_SUPPORT_ERROR);
                        sendMessageToClients(msg);
                    }
                }).start();
            }
        }
    };




    /**
     * One poll timer shared by all devices, null until the first MESSAGE_SETRSSITIMER. After
     * removeDevice cancels it, the field stays non-null but the Timer is dead, and setupRssiTimer
     * replaces it with a new one.
     */
    private Timer rssiUpdateTimer;

    /**
     * Holds at most one retry Timer per address, and each Timer owns a thread, so every path that
     * drops an entry also cancels it.
     */
    private HashMap<String, Timer> connectTimers = new HashMap<>();

    /**
     * Reports support only when the older vendor client class loads by name; the flag set before
     * forName is reset to false by any exception, such as ClassNotFoundException.
     */
    public static boolean checkSamsungVersion1BLESupport() {
        boolean deviceSupportsLe = false;
        try {
            String SAMSUNG_BLE_PACKAGE = "com.samsung.bluetoothle";
            deviceSupportsLe = true;
            String SAMSUNG_BLE_CLASS = SAMSUNG_BLE_PACKAGE + ".BluetoothLEClientService";
            Class.forName(SAMSUNG_BLE_CLASS);
        } catch (Exception e) {
            deviceSupportsLe = false;
        }
        return deviceSupportsLe;
    }

    /**
     * Same test as the older-version check, against the newer vendor GATT class.
     */
    public static boolean checkSamsungVersion2BLESupport() {
        boolean deviceSupportsLe = false;
        try {
            String SAMSUNG_BLE_CLASS = "com.samsung.android.sdk.bt.gatt.BluetoothGattService";
            deviceSupportsLe = true;
            Class.forName(SAMSUNG_BLE_CLASS);
        } catch (Exception e) {
            deviceSupportsLe = false;
        }
        return deviceSupportsLe;
    }
    /**
     * Registered client reply-to Messengers. Every access in this class holds the service lock,
     * either in the handler's synchronized blocks or through sendMessageToClients.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
}
