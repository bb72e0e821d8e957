/*
 * Bridges the app's broadcast intents to the Samsung BLE SDK. It acts both as a GATT client toward
 * remote devices and as a GATT server that exposes an Immediate Alert service on the phone.
 * onCreate asks the SDK for client and server profile proxies; each listener registers its
 * callback object, and the server's registration callback publishes the local service. Requests
 * arrive as intents in phToSamsungTwoReceiver, and their results come back through SDK callbacks
 * that answer with their own broadcasts. A connection runs through connect, service discovery and
 * a read of the link-loss alert level before a successfulconnection broadcast; scan results live
 * in shared collections touched by the receiver, the SDK callbacks and the scan timer thread.
 */
package com.tallelor.ble.samsungtwo;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattServer;
import com.samsung.android.sdk.bt.gatt.BluetoothGattServerCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;
import com.samsung.android.sdk.bt.gatt.MutableBluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.MutableBluetoothGattService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Service that is called on to provide BLE interface between Android and the Samsung BLE SDK.
 * 
 */
public class SamsungTwoService extends Service {
	
	//Constants
	static final String LOG_TAG = "SamsungTwoService"; 
	
	/**
	 * Standard 16-bit Bluetooth SIG numbers placed on the Bluetooth base UUID. The same
	 * ALERT_LEVEL_UUID lives under both Immediate Alert and Link Loss, so lookups always go
	 * through the service first.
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
	 * Alert Level values are written as one unsigned byte; requests supply the level as an int
	 * extra that defaults to 0, matching NO_ALERT.
	 */
	public static final byte NO_ALERT = 0x00;
	public static final byte LOW_ALERT = 0x01;
	public static final byte HIGH_ALERT = 0x02;
	
	/**
	 * Scan window in milliseconds; the scan timer stops scanning and reports results after this
	 * delay.
	 */
	private static final int SCAN_TIME = 10000;

	/**
	 * Stays null when the device has no adapter; onCreate then returns early, and onDestroy uses
	 * the same null test to skip unregistering a receiver that was never registered.
	 */
	private BluetoothAdapter mBtAdapter = null;

	/**
	 * Set by the profile listeners once the proxies connect and cleared when they disconnect, so
	 * both are null for a while after onCreate and any code that uses them must allow for that.
	 */
	public BluetoothGatt mBluetoothGatt = null;
	public BluetoothGattServer mBluetoothGattServer = null;
	
	/**
	 * Scan results for the current discovery window: devices in first-seen order, plus the latest
	 * RSSI and advertised-service string keyed by address. All three are cleared together when a
	 * scan ends or restarts.
	 */
	private ArrayList<BluetoothDevice> discoveredDevices = new ArrayList<BluetoothDevice>();
	private HashMap<String, Integer> discoveredRssi = new HashMap<String, Integer>();
	private HashMap<String, String> discoveredAdvertisedService = new HashMap<String, String>();
	/**
	 * Devices the app asked to connect; readrssi polls each of them, and removedevice drops one
	 * and cancels its connection.
	 */
	private ArrayList<BluetoothDevice> trackedDevices = new ArrayList<BluetoothDevice>();
	// This SDK's read callback carries no device: the battery level belongs to the last one asked
	private BluetoothDevice batteryReadDevice = null;
	
    private final IBinder samsungTwoBinder = new SamsungTwoBleServiceBinder();
    /**
     * Holds the pending end-of-scan task; a new discovery request cancels it, so only one scan
     * window is reported at a time.
     */
    private Timer scanTimer;
    
    /**
     * Obtains the adapter, turns Bluetooth on, then requests both GATT proxies; their listeners
     * finish setup asynchronously. Without an adapter it returns before requesting proxies or
     * registering the receiver, leaving the service inert.
     */
    @Override
    public void onCreate() {
        Log.v(LOG_TAG, "onCreate()");

        if (mBtAdapter == null) {
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBtAdapter == null) {
                return;
            }
        }
        mBtAdapter.enable();
       
        BluetoothGattAdapter.getProfileProxy(this, mClientListener, BluetoothGattAdapter.GATT);
        BluetoothGattAdapter.getProfileProxy(this, mServerListener, BluetoothGattAdapter.GATT_SERVER);
        bootReceiver();
    }


	/**
	 * Subscribes the shared receiver to the app's own action strings plus two system Bluetooth
	 * actions; a request handled by phToSamsungTwoReceiver only arrives if its action is listed
	 * here.
	 */
	private void bootReceiver() {
		IntentFilter samsungReceiverFilter = new IntentFilter();
        samsungReceiverFilter.addAction("com.tallelor.ble.action.connecttodevicewithaddress");
        samsungReceiverFilter.addAction("com.tallelor.ble.action.connecttodevicewithdevice");
        samsungReceiverFilter.addAction("com.tallelor.ble.action.discoverdevices");
        samsungReceiverFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        samsungReceiverFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        samsungReceiverFilter.addAction("com.tallelor.ble.samsung.connectionsuccess");
        samsungReceiverFilter.addAction("com.tallelor.ble.samsung.disconnectsuccess");
        samsungReceiverFilter.addAction("com.tallelor.ble.samsung.characteristic_discovered");
        samsungReceiverFilter.addAction("com.tallelor.ble.action.ringdevice");
        samsungReceiverFilter.addAction("com.tallelor.ble.action.readrssi");
        samsungReceiverFilter.addAction("com.tallelor.ble.action.devicelinkloss");
        samsungReceiverFilter.addAction("com.tallelor.ble.action.readbattery");
        samsungReceiverFilter.addAction("com.tallelor.ble.action.canceldiscovery");
        samsungReceiverFilter.addAction("com.tallelor.ble.action.removedevice");


        // RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= 33) {
            getApplicationContext().registerReceiver(phToSamsungTwoReceiver, samsungReceiverFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(phToSamsungTwoReceiver, samsungReceiverFilter);
        }
	}

    /**
     * Drops the receiver, then unregisters both SDK apps so their callbacks stop.
     */
    @Override
    public void onDestroy() {
        if (mBtAdapter != null) {
            getApplicationContext().unregisterReceiver(phToSamsungTwoReceiver);
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.unregisterApp();
        }
        if (mBluetoothGattServer != null) {
            mBluetoothGattServer.unregisterApp();
        }
        super.onDestroy();
    }
    

    /**
     * Every bind gets the same binder, which hands local clients this service instance directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return samsungTwoBinder;
    }

    public class SamsungTwoBleServiceBinder extends Binder {
        public SamsungTwoService getService() {
            return SamsungTwoService.this;
        }
    }
    
    /**
     * Once the SDK's GATT client is available, stores it and registers mGattCallbacks, after which
     * scanning and connecting can work. On disconnect it unregisters and clears the field, so
     * later requests see null.
     */
    private BluetoothProfile.ServiceListener mClientListener = new BluetoothProfile.ServiceListener() {
        @SuppressLint("NewApi")
		@Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d(LOG_TAG,"onServiceConnected() - client. profile is"+profile);

            if (profile == BluetoothGattAdapter.GATT) {
            	Log.d(LOG_TAG," Inside GATT onServiceConnected() - client. profile is"+profile);
                mBluetoothGatt = (BluetoothGatt) proxy;
                
                mBluetoothGatt.registerApp(mGattCallbacks);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothGattAdapter.GATT && mBluetoothGatt != null) {
                mBluetoothGatt.unregisterApp();
                mBluetoothGatt = null;
            }
        }
    };

    /**
     * Registering mGattServerCallbacks leads to onAppRegistered, which publishes the local
     * Immediate Alert service.
     */
    private BluetoothProfile.ServiceListener mServerListener = new BluetoothProfile.ServiceListener() {
        @SuppressLint("NewApi")
		@Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d(LOG_TAG, "onServiceConnected() - server. profile is"+profile);
            if (profile == BluetoothGattAdapter.GATT_SERVER) {
                mBluetoothGattServer = (BluetoothGattServer) proxy;
                mBluetoothGattServer.registerApp(mGattServerCallbacks);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothGattAdapter.GATT_SERVER) {
                if (mBluetoothGattServer != null) {
                    mBluetoothGattServer.unregisterApp();
                }
                mBluetoothGattServer = null;
            }
        }
    };
    /**
     * Client callbacks from the SDK turn results into broadcasts; several send from a new thread
     * rather than from the callback thread.
     */
    private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
        // Records each advertising device for the current scan window. Records shorter than 48
        // bytes are ignored because the service string is taken from fixed positions counted from
        // the end.
        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (scanRecord == null || scanRecord.length < 48) {
                Log.v(LOG_TAG, "onScanResult() - scan record too short, device=" + device);
                return;
            }
            Log.d(LOG_TAG, "onScanResult() - device=" + device + ", rssi=" + rssi + scanRecord.toString());
            // Converts each byte to two lowercase hex digits; masking with 0xFF keeps negative
            // bytes from printing sign-extended, so -1 becomes "ff".
            ArrayList<String> convertedBytes = new ArrayList<String>();
            for(byte b : scanRecord){
            	convertedBytes.add(String.format("%02x", b & 0xFF));
            }
            // Reverses the hex list so that index 0 holds the last byte of the record.
            ArrayList<String> flipTheData = new ArrayList<String>();
            for(int i = 1; i <= convertedBytes.size(); i++){
            	flipTheData.add(convertedBytes.get(convertedBytes.size()-i));
            }
            // Reversed indexes 46 and 47 are original positions length-47 and length-48; for a
            // 62-byte record that is byte 15 followed by byte 14, so the pair comes out in reverse
            // of its record order.
            String advertisedService = flipTheData.get(46) + flipTheData.get(47);
            Log.v(LOG_TAG, "bytes are " + flipTheData.toString());
            Log.v(LOG_TAG, "advertised Service is " + advertisedService);

            	 // A device seen again keeps its first list position, but its RSSI and service
            	 // string are overwritten with the latest values.
            	 if(!discoveredDevices.contains(device))
                     discoveredDevices.add(device);
                discoveredRssi.put(device.getAddress(), rssi);
                discoveredAdvertisedService.put(device.getAddress(), advertisedService);

        }

        // Connected leads to service discovery, which continues in onServicesDiscovered;
        // disconnected becomes a devicedisconnected broadcast, and other states only log. A
        // disconnect does not remove the device from trackedDevices, so readrssi keeps polling it.
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            Log.d(LOG_TAG, " Client onConnectionStateChange (" + device.getAddress() + " state is " + newState + "and status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED && mBluetoothGatt != null) {
            	mBluetoothGatt.discoverServices(device);
            }
            else if(newState == BluetoothProfile.STATE_DISCONNECTED && mBluetoothGatt != null) {
            	new Thread(new Runnable(){

            		public void run(){
            			Intent i = new Intent("com.tallelor.ble.action.devicedisconnected");
            			i.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            			sendBroadcast(i);
            		}
            	}).start();
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {

        }

        // Only a successful Battery Level read produces a broadcast; other reads, including the
        // alert-level probe issued after discovery, only log.
        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
            Log.d(LOG_TAG, "onCharacteristicRead()");
            if (LINK_LOSS_UUID.equals(characteristic.getUuid())) {
            	//TO DO - What happens during a read 

            } else if (BATTERY_LEVEL_UUID.equals(characteristic.getUuid()) && status == BluetoothGatt.GATT_SUCCESS) {
            	Intent i = new Intent("com.tallelor.ble.action.batteryupdate");
            	i.putExtra(BluetoothDevice.EXTRA_DEVICE, batteryReadDevice);
            	// Battery level is the first byte read as unsigned, so a byte 0x64 yields 100.
            	i.putExtra("com.tallelor.ble.extra.devicebatterylevel",
            			characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).intValue());
            	sendBroadcast(i);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        	 String temp = new String(characteristic.getValue());
             Log.v(LOG_TAG, "Write Charateristic ok - " + temp + "status " +status);

        }

        // Answers the reads issued by readrssi. The value goes out as a short extra, so receivers
        // must read it with getShortExtra; -70 stays -70 after the cast.
        public void onReadRemoteRssi(BluetoothDevice device, int rssi, int status){
        	Log.i(LOG_TAG, "onRssiRead rssi value is " + rssi);
        	final short temprssi = (short)rssi;
   			Log.i(LOG_TAG, "short is " + temprssi);
       	new Thread(new Runnable(){
       		public void run(){
       			Intent intent = new Intent("com.tallelor.ble.action.devicerssiupdate");
	       		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
	   			intent.putExtra("com.tallelor.ble.samsung.rssilevel", temprssi);
	   			sendBroadcast(intent);
       		}
       	}).start();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            Log.d(LOG_TAG, "onCharacteristicChanged()");
            if (TX_POWER_LEVEL_UUID.equals(characteristic.getUuid())) {
            		// TO DO - What should happen after the tx power changed
            }
        }

        // Second step of a connection: drops any server-side link this device holds to the phone,
        // then probes the link-loss characteristic, on which the successful-connection broadcast
        // depends. Requires the server proxy to be connected.
        public void onServicesDiscovered(BluetoothDevice device, int status){
            Log.d(LOG_TAG, "onServicesDiscovered()");

            //Cancel the Server connection
            mBluetoothGattServer.cancelConnection(device);
            
            DummyReadForSecLevelCheck(device);

        }
    };

    /**
     * A remote device writing the phone's Alert Level characteristic is turned into a serverwrite
     * broadcast.
     */
    private BluetoothGattServerCallback mGattServerCallbacks = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            Log.v(LOG_TAG, "GATT SERVER CONNECTED");
        }

        // Empty writes are dropped before any broadcast. The first byte goes out as a signed int,
        // so 0x02 gives 2 but 0xFF gives -1. The serviceuuid extra carries the characteristic's
        // UUID string.
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int
                requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
                                                 int offset, byte[] value) {
       	 	Log.v(LOG_TAG, "Write Request "+characteristic.getUuid());
       	 	final String serviceUUID =  characteristic.getUuid().toString();
       	 	if (value == null || value.length == 0) {
       	 		Log.v(LOG_TAG, "Write Request without value");
       	 		return;
       	 	}
       	 	final int writeValue = value[0];
       	 	Log.v(LOG_TAG, "value is " +writeValue);
       	 	
       	new Thread(new Runnable(){
       		
       		public void run(){
       			Intent intent = new Intent("com.tallelor.ble.samsung.serverwrite");
	       		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
	   			intent.putExtra("com.tallelor.ble.samsung.serviceuuid", serviceUUID);
	   			intent.putExtra("com.tallelor.ble.samsung.alertlevel", writeValue);
	   			sendBroadcast(intent);
       		}
       	}).start();
        }
        
        // Builds the phone's own Immediate Alert service with one write-without-response Alert
        // Level characteristic and adds it to the server; nothing is published if registration
        // failed. Remote writes to it arrive in onCharacteristicWriteRequest.
        @Override
        public void onAppRegistered(int status) {
            Log.d(LOG_TAG, "onAppRegistered() - status=" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {

                    // ============ Alert_Level ===========
                    MutableBluetoothGattCharacteristic alertLevelChar = new
                    MutableBluetoothGattCharacteristic(ALERT_LEVEL_UUID,
                    		BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);

            

                    // ****** define Service for Immediate Alert and
                    // add Characteristic. ******
                    MutableBluetoothGattService iaService = new MutableBluetoothGattService(
                    		IMMEDIATE_ALERT_UUID,
                            BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    iaService.addCharacteristic(alertLevelChar);

                  
                    // ----- Add the Immediate Alert service to service server ------ 
                    mBluetoothGattServer.addService(iaService);

            }
        }
        
    };


    //Reads the flags field of a scan record; true when neither discoverable flag is set
    public boolean checkIfBroadcastMode(byte[] scanRecord){
    	// Walks length-type-data structures: len counts the type byte plus data, so len-1 data
    	// bytes follow the type. Example: bytes 02 01 06 give len 2, type 0x01 and flags 0x06;
    	// 0x06 & 0x03 is 2, so the result is false.
    	int offset = 0;
    	while(offset < scanRecord.length-2){
    		// Bytes are signed, so a length of 0x80 or more reads as negative and ends the walk,
    		// as does a zero length.
    		int len = scanRecord[offset++];
    		if(len <= 0) break;
    		
    		int type = scanRecord[offset++];
    		switch(type){
            case 0x01:
            	// The first flags structure decides the result: flags of 0x04 alone give true,
            	// while either discoverable bit gives false. A flags structure of length 1 has no
            	// data byte, so the loop moves straight to the next structure.
            	if(len >= 2){
            	int flags = scanRecord[offset++];
            	if((flags & (0x01 | 0x02)) > 0){
            		return false;
            	}
            	else{
            		return true;
            	}
            	}else if(len == 1){
            		continue;
            	}
            	break;
    		}
    		// Skips the data of any other type; if no flags structure is found, the result is
    		// false.
    		offset += (len-1);
    	}
    	return false;
    }

    
    
    /**
     * Dispatches the app's request actions on the main thread; the end-of-scan work runs later on
     * the Timer's own thread.
     */
    private final BroadcastReceiver phToSamsungTwoReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.v(LOG_TAG, intent.getAction().toString());
            if (intent.getAction().equals("com.tallelor.ble.action.connecttodevicewithaddress")) {
            } else if (intent.getAction().equals("com.tallelor.ble.action.connecttodevicewithdevice")) {
                // Connects without auto-connect; the device is tracked at once, while the
                // connection result only arrives later through the callbacks.
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	
                if(bluetoothDevice!=null && mBluetoothGatt!=null) {
                	mBluetoothGatt.connect(bluetoothDevice, false);
                	if(!trackedDevices.contains(bluetoothDevice)){
                		trackedDevices.add(bluetoothDevice);
                	}
                }

            } else if (intent.getAction().equals("com.tallelor.ble.action.discoverdevices")) {
            	Log.v(LOG_TAG, "Discover Devices");
                // A null client proxy surfaces as a NullPointerException here and is reported as
                // frameworkmissing without starting a timer.
                try{
                	mBluetoothGatt.startScan();
                }catch(NullPointerException e){
                	e.printStackTrace();
                	Intent i = new Intent();
                	i.setAction("com.tallelor.ble.action.frameworkmissing");
                	sendBroadcast(i);
                	return;
                }
               
                
                // A request during a running scan cancels the pending report and empties the
                // results, so the earlier window is never broadcast and the new one starts empty.
                if(scanTimer!=null) {
                	scanTimer.cancel(); 
                	scanTimer.purge();
                	discoveredDevices.clear();
                	discoveredRssi.clear();
                	discoveredAdvertisedService.clear();
                }

                scanTimer = new Timer();

                // After SCAN_TIME the scan stops and results go out. The device list is copied
                // because the shared list is cleared right after sending, and rssiList and
                // servicesList are filled in device-list order, so index i in each belongs to the
                // device at index i.
                scanTimer.schedule(new TimerTask() {
                	@Override
                	public void run() {
                        mBluetoothGatt.stopScan();
                        Log.v(LOG_TAG, "Discovery finished with : " + discoveredDevices.toArray().length);
                    	Intent i = new Intent();
                    	i.setAction("com.tallelor.ble.action.completeddiscovery");
                    	i.putExtra("com.tallelor.ble.extra.discovereddevices", new ArrayList<BluetoothDevice>(discoveredDevices));
                    	ArrayList<Integer> rssiList = new ArrayList<Integer>();
                    	ArrayList<String> servicesList = new ArrayList<String>();
                    	for(BluetoothDevice device : discoveredDevices){
                    		rssiList.add(discoveredRssi.get(device.getAddress()));
                    		servicesList.add(discoveredAdvertisedService.get(device.getAddress()));
                    	}
                    	Log.v(LOG_TAG, "rssi list " + rssiList.toString());

                    	Bundle bundle = new Bundle();
                    	bundle.putIntegerArrayList("deviceListRssi", rssiList);
                    	// The scanRecordList key holds the two-byte hex strings from onScanResult,
                    	// not whole records.
                    	bundle.putStringArrayList("scanRecordList", servicesList);
                    	i.putExtra("com.tallelor.ble.extra.discoveredrssi", bundle);
                    	sendBroadcast(i);
                    	discoveredDevices.clear();
                    	discoveredRssi.clear();
                    	discoveredAdvertisedService.clear();
                    }
                }, SCAN_TIME);
            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            } else if (intent.getAction().equals("com.tallelor.ble.action.ringdevice")) {
            	// The level defaults to 0 when the extra is missing, and setValue as UINT8 stores
            	// it in one byte, so HIGH_ALERT 2 becomes 0x02. getService only finds the service
            	// after discovery on that device has completed.
            	BluetoothDevice tempDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	Log.v(LOG_TAG, "ring device " +tempDevice.getAddress());
            	int alertLevelValue = intent.getIntExtra("com.tallelor.ble.extra.ringlevel", 0);
            	BluetoothGattService iaService = mBluetoothGatt.getService(tempDevice,IMMEDIATE_ALERT_UUID);
            	if(iaService == null || iaService.getCharacteristic(ALERT_LEVEL_UUID) == null){
            		Log.v(LOG_TAG, "Immediate Alert service or characteristic not found!");
            		return;
            	}
            	try{
	            	BluetoothGattCharacteristic alertLevelChar = iaService.getCharacteristic(ALERT_LEVEL_UUID);
		         	alertLevelChar.setValue(alertLevelValue, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		         	if(!mBluetoothGatt.writeCharacteristic(alertLevelChar)){
		         		Log.v(LOG_TAG, "Ring Device Error");
		         	}
            	}catch(NullPointerException nullerror){
            		nullerror.printStackTrace();
                	Intent i = new Intent();
                	i.setAction("com.tallelor.ble.action.frameworkmissing");
                	sendBroadcast(i);
                	return;
            	}

            } else if (intent.getAction().equals("com.tallelor.ble.action.readrssi")) {
            	// Issues one RSSI read per tracked device, and each answer arrives separately in
            	// onReadRemoteRssi; a NullPointerException for one device skips only that device.
            	for(BluetoothDevice device : trackedDevices){
            		try{
            			Log.v(LOG_TAG, "readrssi " + device.getAddress());
            			boolean success = mBluetoothGatt.readRemoteRssi(device);
            			if(success){
            				Log.v(LOG_TAG, "rssi success");
            			}else{
            				Log.v(LOG_TAG, "rssi FAILURE");
            			}
            		}catch(NullPointerException e){
            			e.printStackTrace();
            			continue;
            		}
            	}
            } else if (intent.getAction().equals("com.tallelor.ble.action.devicelinkloss")) {
            	Log.v(LOG_TAG,"Link Loss Level Write");
            	// Same write as ringdevice, reading the same ringlevel extra, but aimed at the
            	// Link Loss service's Alert Level, the level the device uses when the link drops.
            	BluetoothDevice tempDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);	
            	int alertLevelValue = intent.getIntExtra("com.tallelor.ble.extra.ringlevel", 0);
            	Log.v(LOG_TAG, tempDevice+ "alert level is " +alertLevelValue);
            	
            	// Get LLS service
            	BluetoothGattService llsService = mBluetoothGatt.getService(tempDevice,LINK_LOSS_UUID);
            	if(llsService == null){
            		Log.v(LOG_TAG, "link loss Alert service not found!");
            		return;
            	}

            	// get Alert Level Characteristic
            	BluetoothGattCharacteristic alertLevelChar = llsService.getCharacteristic(ALERT_LEVEL_UUID);
            	  	if(alertLevelChar == null){
            		Log.v(LOG_TAG, "Alert Level Characteristic not found!");
            		return;
            	}
             	
            	alertLevelChar.setValue(alertLevelValue, BluetoothGattCharacteristic.FORMAT_UINT8, 0);

            	// write characteristic to stack
            	boolean writeStatus = false;
            	
            	 writeStatus=mBluetoothGatt.writeCharacteristic(alertLevelChar);            
            	 if(!writeStatus) {
            		 Log.v(LOG_TAG, "ALERT LEVEL WRITE FAIL");
            	 }

            } else if (intent.getAction().equals("com.tallelor.ble.action.removedevice")) {
            	// Only a tracked device is disconnected; an unknown or missing device is ignored.
            	BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	if(bluetoothDevice != null && trackedDevices.contains(bluetoothDevice)){
            		trackedDevices.remove(bluetoothDevice);
            		mBluetoothGatt.cancelConnection(bluetoothDevice);
            	}
            } else if (intent.getAction().equals("com.tallelor.ble.action.readbattery")) {
            	// batteryReadDevice is set just before the read is issued so that
            	// onCharacteristicRead can attach it to the result.
            	BluetoothDevice tempDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	BluetoothGattService battService = mBluetoothGatt.getService(tempDevice, BATTERY_SERVICE_UUID);
            	if(battService == null){
            		Log.v(LOG_TAG, "Battery service not found!");
            		return;
            	}
            	BluetoothGattCharacteristic battLevelCharacteristic = battService.getCharacteristic(BATTERY_LEVEL_UUID);
            	batteryReadDevice = tempDevice;
            	mBluetoothGatt.readCharacteristic(battLevelCharacteristic);
            } else if(intent.getAction().equals("com.tallelor.ble.action.canceldiscovery")){
            	// Stops the radio scan only; a pending scan timer still fires and broadcasts
            	// whatever was found.
            	if(mBluetoothGatt != null){
            		mBluetoothGatt.stopScan();
            	}
            }
        }
    };

    /**
     * Last connection step: reads the link-loss Alert Level and, if the SDK accepts the read,
     * reports the connection as successful. The broadcast follows acceptance of the request, not
     * its completion, and the read result lands in onCharacteristicRead. A missing service or
     * characteristic ends the sequence with only a log.
     */
    private void DummyReadForSecLevelCheck(BluetoothDevice device) {


        boolean result = false;
        if(mBluetoothGatt == null || device == null)
            return;
        BluetoothGattService lls_service  = mBluetoothGatt.getService(device, LINK_LOSS_UUID);
        if(lls_service == null) { 
        	Log.v(LOG_TAG, "LLS Service Not Found DUmmy Read");
        	return;
        }
        BluetoothGattCharacteristic alert_char = lls_service.getCharacteristic(ALERT_LEVEL_UUID);
        if(alert_char == null) {
        	Log.v(LOG_TAG, "alert charateristic not found!");
        	return;
        }

        result = mBluetoothGatt.readCharacteristic(alert_char);
        if(result == false) {
        	Log.v(LOG_TAG, "LLS Alert reading is failed!");
        }
        else {
              	new Thread(new Runnable(){

        		public void run(){
        			// Uses the app's own Log class rather than the Android one used elsewhere in
        			// the service.
        			com.tallelor.ble.util.Log.v(LOG_TAG, "Framework Completed Discovery");
            		Intent i = new Intent("com.tallelor.ble.action.successfulconnection");
        			com.tallelor.ble.util.Log.v(LOG_TAG,"sending connected device "+device);
            		i.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            		sendBroadcast(i);
        		}
        	}).start();
        }
    }

}
