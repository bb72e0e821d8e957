/*
 * Constants shared by the BLE layer: alert levels, framework selectors, intent action and extra
 * names, bundle keys and Messenger message codes. Broadcast senders and receivers, and Messenger
 * senders and Handlers, stay in step only because both sides read the same constant here. Every
 * value is therefore part of a contract between components. The Samsung section pairs the codes
 * sent from the profile callbacks with the framework actions they are turned into before
 * broadcast.
 */
package com.tallelor.ble;

public class BleConstant {
	//alerts
	public static final int ALERT_NONE = 0x00;
	public static final int ALERT_MILD = 0x01;
	public static final int ALERT_HIGH = 0x02;
	//ble framework
	public static final int SAMSUNG_1_2 = 0;
	public static final int SAMSUNG_2_0 = 1;
	public static final int OFFICIAL_API = 2;
	/**
	 * Intent action names all share the com.tallelor.ble.action prefix. Changing a string breaks
	 * any receiver that filters on the old value.
	 */
	public static final String ACTION_BLE_FRAMEWORK_CONNECTED = "com.tallelor.ble.action.deviceconnected";
	public static final String ACTION_BLE_FRAMEWORK_DISCONNECTED = "com.tallelor.ble.action.devicedisconnected";
	public static final String ACTION_BLE_FRAMEWORK_LINKLOSSSET = "com.tallelor.ble.action.devicelinkloss";
	public static final String ACTION_BLE_FRAMEWORK_RSSIUPDATE = "com.tallelor.ble.action.devicerssiupdate";
	public static final String ACTION_BLE_FRAMEWORK_CONNECT_TO_DEVICE_WITH_ADDRESS = "com.tallelor.ble.action.connecttodevicewithaddress";
	public static final String ACTION_BLE_FRAMEWORK_CONNECT_TO_DEVICE_WITH_DEVICE = "com.tallelor.ble.action.connecttodevicewithdevice";
	public static final String ACTION_BLE_FRAMEWORK_DISCOVER_DEVICES = "com.tallelor.ble.action.discoverdevices";
	public static final String ACTION_BLE_FRAMEWORK_COMPLETED_DISCOVERY = "com.tallelor.ble.action.completeddiscovery";
	/**
	 * The Samsung service broadcasts this action when characteristic discovery completes, not when
	 * the link first comes up.
	 */
	public static final String ACTION_BLE_FRAMEWORK_SUCCESSFUL_CONNECTION = "com.tallelor.ble.action.successfulconnection";
	public static final String ACTION_BLE_FRAMEWORK_SUCCESSFUL_DISCONNECTION = "com.tallelor.ble.action.successfuldisconnection";
	public static final String ACTION_BLE_FRAMEWORK_RING_DEVICE = "com.tallelor.ble.action.ringdevice";
	public static final String ACTION_BLE_FRAMEWORK_GET_RSSI = "com.tallelor.ble.action.readrssi";
	public static final String ACTION_BLE_FRAMEWORK_REMOVE_DEVICE = "com.tallelor.ble.action.removedevice";
	public static final String ACTION_BLE_FRAMEWORK_BATTERY_UPDATE = "com.tallelor.ble.action.batteryupdate";
	public static final String ACTION_BLE_FRAMEWORK_READ_BATTERY = "com.tallelor.ble.action.readbattery";
	public static final String ACTION_BLE_FRAMEWORK_CANCEL_DISCOVERY = "com.tallelor.ble.action.canceldiscovery";	
	/**
	 * Both error actions are sent with the affected BluetoothDevice under
	 * BluetoothDevice.EXTRA_DEVICE and are limited to the app's own package.
	 */
	public static final String ACTION_BLE_FRAMEWORK_ERROR_CONNECTING = "com.tallelor.ble.action.errorconnecting";
	public static final String ACTION_BLE_FRAMEWORK_ERROR_BONDING = "com.tallelor.ble.action.errorbonding";
	public static final String ACTION_BLE_FRAMEWORK_FRAMEWORK_MISSING = "com.tallelor.ble.action.frameworkmissing";
	public static final String EXTRA_BLE_FRAMEWORK_DISCOVERED_DEVICES = "com.tallelor.ble.extra.discovereddevices";
	/**
	 * Read as an int with default 0 and passed unchanged as the level for both immediate alert and
	 * link loss writes.
	 */
	public static final String EXTRA_BLE_FRAMEWORK_RING_LEVEL = "com.tallelor.ble.extra.ringlevel";	
	public static final String EXTRA_BLE_FRAMEWORK_MY_DEVICES_COLLECTION = "com.tallelor.ble.extra.devicescollection";
	public static final String EXTRA_BLE_FRAMEWORK_DEVICE_BATTERY_LEVEL = "com.tallelor.ble.extra.devicebatterylevel";
	public static final String EXTRA_BLE_DISCOVERED_RSSI = "com.tallelor.ble.extra.discoveredrssi";
	/**
	 * Framework message codes run contiguously from 1080 to 1103 and stay clear of the SAM_ codes
	 * from 2000, so one Handler switch can tell the two families apart. A new code must not reuse
	 * a value from either range.
	 */
	public static final int MESSAGE_DISCOVER = 1080;
	public static final int MESSAGE_CONNECT = 1081;
	public static final int MESSAGE_REGISTER_MESSENGER = 1082;
	public static final int MESSAGE_UNREGISTER_MESSENGER = 1083;
	public static final int MESSAGE_DISCOVERED_DEVICES = 1084;
	public static final int MESSAGE_CONNECTED = 1085;
	public static final int MESSAGE_RING = 1086;
	public static final int MESSAGE_DISCONNECTED = 1087;
	public static final int MESSAGE_SETRSSITIMER = 1088;
	public static final int MESSAGE_SETLINKLOSS = 1089;
	public static final int MESSAGE_REMOVE_DEVICE = 1090;
	public static final int MESSAGE_ADD_DEVICE = 1091;
	public static final int MESSAGE_RSSI_UPDATE = 1092;
	public static final int MESSAGE_READ_BATTERY = 1093;
	public static final int MESSAGE_BATTERY_UPDATE = 1094;
	public static final int MESSAGE_GET_BONDED_DEVICES = 1095;
	public static final int MESSAGE_BONDED_DEVICES = 1096;
	public static final int MESSAGE_CANCEL_DISCOVERY = 1097;
	public static final int MESSAGE_ERROR_CONNECTING = 1098;
	public static final int MESSAGE_SERVER_ALERT = 1099;
	public static final int MESSAGE_ERROR_BONDING = 1100;
	public static final int MESSAGE_FRAMEWORK_SUPPORT_ERROR = 1101;
	public static final int MESSAGE_FRAMEWORK_RETRIEVE_TRACKED_DEVICES = 1102;
	public static final int MESSAGE_FRAMEWORK_TRACKED_DEVICES = 1103;
	/**
	 * BleMonitor stores the device as a Parcelable under this key and MonitorHandler reads it
	 * back. Changing it on one side leaves the device null on the other.
	 */
	public static final String KEY_DEVICE = "device";
	public static final String KEY_DEVICE_LIST = "devicelist";
	public static final String KEY_DEVICE_LIST_RSSI = "deviceListRssi";
	public static final String KEY_SCAN_SERVICES_LIST = "scanRecordList"; 
	
	//samsung specific
	public static final String ACTION_DEVICE_CONNECTED_SUCCESS = "com.tallelor.ble.samsung.connectionsuccess";
	/**
	 * Samsung-only actions and extras use the com.tallelor.ble.samsung prefix, kept apart from
	 * the framework actions.
	 */
	public static final String ACTION_DEVICE_CHARACTERISTIC_DISCOVERED = "com.tallelor.ble.samsung.characteristic_discovered";	
	public static final String ACTION_DEVICE_DISCONNECT_SUCCESS = "com.tallelor.ble.samsung.disconnectsuccess";
	public static final String ACTION_DEVICE_RSSI_REPORT = "com.tallelor.ble.samsung.rssireport";
	public static final String ACTION_SERVER_WRITE_REPORT = "com.tallelor.ble.samsung.serverwrite";
	/**
	 * Carries the RSSI as a short in the framework RSSI update broadcast, e.g. -67 for a reading
	 * of "-67", so receivers must read it with getShortExtra.
	 */
	public static final String EXTRA_DEVICE_RSSI = "com.tallelor.ble.samsung.rssilevel";
	public static final String EXTRA_ALERT_LEVEL = "com.tallelor.ble.samsung.alertlevel";
	public static final String EXTRA_SERVICE_UUID = "com.tallelor.ble.samsung.serviceuuid";
	/**
	 * BleMonitor sends these codes to the service's Handler. DISCOVERYCOMPLETE, DISCONNECTED,
	 * RSSIUPDATE and BATTERY_UPDATE become broadcasts, while CONNECTED falls to the Handler's
	 * default branch.
	 */
	public static final int SAM_MESSAGE_DISCOVERED = 2000;
	public static final int SAM_MESSAGE_CONNECTED = 2001;
	public static final int SAM_MESSAGE_DISCONNECTED = 2002;
	public static final int SAM_MESSAGE_DISCOVERYCOMPLETE = 2003;
	public static final int SAM_MESSAGE_RSSIUPDATE = 2004;
	public static final int SAM_MESSAGE_BATTERY_UPDATE = 2005;
}
