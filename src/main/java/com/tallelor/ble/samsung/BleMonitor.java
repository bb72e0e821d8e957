/*
 * Wraps the Samsung LE client profile around five GATT client services and turns its callbacks
 * into Messenger messages. The constructor builds the services, keeps a field for each and
 * registers them together as one profile; later reads and writes go through those same instances.
 * Connect, disconnect, discovery, RSSI and battery results each go into a Message that carries the
 * device under KEY_DEVICE. Each message is sent from a newly started thread. finish unregisters
 * the profile.
 */
package com.tallelor.ble.samsung;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.tallelor.ble.BleConstant;
import com.tallelor.ble.samsung.bleservices.BatteryLevelClientService;
import com.tallelor.ble.samsung.bleservices.DeviceIdentityClientService;
import com.tallelor.ble.samsung.bleservices.ImmediateAlertClientService;
import com.tallelor.ble.samsung.bleservices.LinkLossClientService;
import com.tallelor.ble.samsung.bleservices.TxPowerClientService;
import com.tallelor.ble.util.Log;
import com.samsung.bluetoothle.BluetoothLEClientProfile;
import com.samsung.bluetoothle.BluetoothLEClientService;

import java.util.ArrayList;

/** Samsung BLE client profile that forwards device events to the given messenger.
 *
 */
public class BleMonitor extends BluetoothLEClientProfile{
	private static String LOG_TAG = "BleMonitor";
	private final Messenger messenger;
	/**
	 * Set true when characteristic discovery finishes and reset on disconnect, so it reflects only
	 * the current connection.
	 */
	private boolean discoveredCharacteristics = false;
	private ImmediateAlertClientService immediateAlertClientService;
	private BatteryLevelClientService batteryLevelClientService;
	private DeviceIdentityClientService deviceIdentityClientService;
	private LinkLossClientService linkLossClientService;
	private TxPowerClientService txPowerClientService;
	
	/**
	 * Constructor for BleMonitor
	 * @param appContext the application context
	 */
	public BleMonitor(Context appContext, Messenger messenger){
		super(appContext);
		this.messenger = messenger;
		// The profile is registered once, with this list. The fields keep references to the same
		// objects, so the write and read methods below act on the registered services.
		ArrayList<BluetoothLEClientService> clientServices = new ArrayList<BluetoothLEClientService>();
		this.immediateAlertClientService = new ImmediateAlertClientService();
		this.batteryLevelClientService = new BatteryLevelClientService();
		this.deviceIdentityClientService = new DeviceIdentityClientService();
		this.linkLossClientService = new LinkLossClientService();
		this.txPowerClientService = new TxPowerClientService();
		clientServices.add(immediateAlertClientService);
		clientServices.add(batteryLevelClientService);
		clientServices.add(deviceIdentityClientService);
		clientServices.add(linkLossClientService);
		clientServices.add(txPowerClientService);
    	this.registerLEProfile(clientServices); 
	}	
	
	  /**
	   * Connect to the specified device
	   * @param device to connect to
	   */
	  public boolean connectDevice(BluetoothDevice device){
		  // Returns the library's result directly; the service treats false as an immediate
		  // connection failure.
		  return this.connectLEDevice(device);
	  }
	  
	/**
	 * Method to get the discovered characteristics
	 * @return true if characteristics already discovered
	 */
	public boolean isDiscoveredCharacteristics() {
		return discoveredCharacteristics;
	}



	public void onLEDeviceConnected(final BluetoothDevice device) {
		Log.e(LOG_TAG, "onLEDeviceConnected");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Each callback starts its own thread, so two events fired close together can
				// reach the Handler in either order.
				Message msg = Message.obtain(null, BleConstant.SAM_MESSAGE_CONNECTED);
				Bundle data = new Bundle();
				data.putParcelable(BleConstant.KEY_DEVICE, device);
				msg.setData(data);
				try {
					messenger.send(msg);
				} catch (RemoteException e) {
					Log.e(LOG_TAG, "onLEDeviceConnected message failed", e);
				}
			}
		}).start();
	}


	public void onLEDeviceDisconnected(final BluetoothDevice device) {
		// Cleared before the thread starts, so isDiscoveredCharacteristics already reads false
		// when the disconnect message is handled.
		discoveredCharacteristics = false;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain(null, BleConstant.SAM_MESSAGE_DISCONNECTED);
				Bundle data = new Bundle();
				data.putParcelable(BleConstant.KEY_DEVICE, device);
				msg.setData(data);
				try {
					messenger.send(msg);
				} catch (RemoteException e) {
					Log.e(LOG_TAG, "onLEDeviceDisconnected message failed", e);
				}
			}
		}).start();
	}
	
	/**
	 * write to the server for immediate alert
	 * @param device the device to write to
	 * @param level the alert level
	 */
	public void writeImmediateAlert(final BluetoothDevice device, final int level){
		// The write runs on a background thread and nothing reports back, so the caller learns of
		// neither success nor failure.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				immediateAlertClientService.writeIASAlertLevel(device, level);
			}
		}).start();
	}

	/**
	 * write to the server for link loss, only when the profile state is 2
	 * @param device the device to write to
	 * @param level the alert level
	 */
	public void writeLinkLoss(final BluetoothDevice device, final int level){
		// Any profile state other than 2 drops the request silently, with no message to the
		// messenger.
		if(this.getLEProfileState() == 2){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Log.v(LOG_TAG, "write link loss");
					linkLossClientService.writeLLSAlertLevel(device, level);
				}
			}).start();
		}
	}
	
	/**
	 * get the battery level for the device
	 * @param device the device to get battery level from
	 */
	public void readBatteryLevel(final BluetoothDevice device){
		Log.v(LOG_TAG, "read battery");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The read happens on this thread, and onBatteryLevelRead then starts another
				// thread to send the result.
				short level = batteryLevelClientService.getBatteryLevel(device);
				Log.v(LOG_TAG, "level is " + level);
				onBatteryLevelRead(level, device);
			}
		}).start();
	}
	
	  /**
	   * let the ble framework monitor clients know we have read the battery
	   */
	  private void onBatteryLevelRead(final short level, final BluetoothDevice device) {
		  new Thread(new Runnable() {
				
				@Override
				public void run() {
					Message msg = Message.obtain(null, BleConstant.SAM_MESSAGE_BATTERY_UPDATE);
					Bundle data = new Bundle();
					data.putParcelable(BleConstant.KEY_DEVICE, device);
					msg.setData(data);
					// The short widens to int in arg1 with its sign kept, e.g. 85 stays 85 and -1
					// stays -1.
					msg.arg1 = level;
					try {
						messenger.send(msg);
					} catch (RemoteException e) {
						Log.e(LOG_TAG, "onBatteryLevelRead message failed", e);
					}
				}
			}).start();
	  }

	  @Override
	public void onLELinkLoss(BluetoothDevice device) {
		// Only delegates to the base class, so link loss produces no message to the messenger.
		super.onLELinkLoss(device);
	}


	public void onDiscoverCharacteristics(final BluetoothDevice device) {
		// Set before sending, so a handler that checks isDiscoveredCharacteristics on
		// SAM_MESSAGE_DISCOVERYCOMPLETE sees true.
		discoveredCharacteristics = true;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain(null, BleConstant.SAM_MESSAGE_DISCOVERYCOMPLETE);
				Bundle data = new Bundle();
				data.putParcelable(BleConstant.KEY_DEVICE, device);
				msg.setData(data);
				Log.e(LOG_TAG, "Send Discovery Data");
				try {
					messenger.send(msg);
				} catch (RemoteException e) {
					Log.e(LOG_TAG, "onDiscoverCharacteristics message failed", e);
				}
			}
		}).start();
	}

	  public void onGetRssiValue(final BluetoothDevice device, final String rssi2sComplementDecimalString){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain(null, BleConstant.SAM_MESSAGE_RSSIUPDATE);
				Bundle data = new Bundle();
				data.putParcelable(BleConstant.KEY_DEVICE, device);
				msg.setData(data);
				// RSSI defaults to 0 when the string is null. Otherwise the string is parsed as a
				// signed base-10 int and narrowed to short, e.g. "-67" becomes -67. A non-numeric
				// string throws NumberFormatException inside this thread, and no message is sent.
				Short rssiValue = new Short((short) 0);
				if (rssi2sComplementDecimalString != null) {
					Integer intVal = Integer.valueOf(rssi2sComplementDecimalString, 10);
					rssiValue = intVal.shortValue();
				}
				Log.v(LOG_TAG, rssiValue);
				// The value travels as a boxed Short in obj, which MonitorHandler casts back to
				// Short.
				msg.obj = rssiValue;
				try {
					messenger.send(msg);
				} catch (RemoteException e) {
					Log.e(LOG_TAG, "onGetRssiValue message failed", e);
				}
			}
		}).start();
	  }

	  @Override
		public void finish() {
			// Unregisters the profile registered in the constructor before the base finish runs;
			// the service calls this from onDestroy.
			this.unregisterLEProfile();
			super.finish();
		}
}
