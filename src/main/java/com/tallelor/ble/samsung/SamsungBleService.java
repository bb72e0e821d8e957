/*
 * Bridges intent requests to a BleMonitor and turns its messages back into broadcasts limited to
 * this package. onCreate creates the monitor with a Messenger over MonitorHandler and registers
 * the request receiver. onDestroy undoes both, receiver first. Requests flow from the receiver to
 * BleMonitor, and results flow from BleMonitor through MonitorHandler to sendDeviceBroadcast,
 * which puts the device under BluetoothDevice.EXTRA_DEVICE on every outgoing broadcast.
 */
package com.tallelor.ble.samsung;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.tallelor.ble.BleConstant;
import com.tallelor.ble.util.Log;

/**
 * Service that is called on to provide BLE interface between Android and the Samsung BLE SDK 1.2.
 * It hands PHBleService's requests to BleMonitor and turns BleMonitor's messages into the result
 * broadcasts that PHBleService receives.
 */
public class SamsungBleService extends Service {
	static final String LOG_TAG = "SamsungBleService";

	private BleMonitor bleMonitor;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(LOG_TAG, "onCreate()");
		// The Handler binds to the thread running onCreate, the main thread for a service. All
		// MonitorHandler work runs there even though BleMonitor sends from worker threads.
		bleMonitor = new BleMonitor(getApplicationContext(), new Messenger(new MonitorHandler()));

		IntentFilter samsungReceiverFilter = new IntentFilter();
		samsungReceiverFilter.addAction(BleConstant.ACTION_BLE_FRAMEWORK_CONNECT_TO_DEVICE_WITH_DEVICE);
		samsungReceiverFilter.addAction(BleConstant.ACTION_BLE_FRAMEWORK_RING_DEVICE);
		samsungReceiverFilter.addAction(BleConstant.ACTION_BLE_FRAMEWORK_LINKLOSSSET);
		samsungReceiverFilter.addAction(BleConstant.ACTION_BLE_FRAMEWORK_READ_BATTERY);
		samsungReceiverFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// On API 33 and above the receiver is registered as not exported, so broadcasts of these
		// request actions from other apps are not delivered to it.
		if (Build.VERSION.SDK_INT >= 33) {
			getApplicationContext().registerReceiver(phToSamsungReceiver, samsungReceiverFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getApplicationContext().registerReceiver(phToSamsungReceiver, samsungReceiverFilter);
		}
	}

	@Override
	public void onDestroy() {
		// Unregistered before finish, so no request reaches the monitor after its profile is
		// unregistered.
		getApplicationContext().unregisterReceiver(phToSamsungReceiver);
		bleMonitor.finish();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is driven only by broadcasts.
		return null;
	}

	private final BroadcastReceiver phToSamsungReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.v(LOG_TAG, intent.getAction());
			// Device and level are read for every action. Level defaults to 0 when absent and is
			// used only by the ring and link loss branches.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			int level = intent.getIntExtra(BleConstant.EXTRA_BLE_FRAMEWORK_RING_LEVEL, 0);
			if (intent.getAction().equals(BleConstant.ACTION_BLE_FRAMEWORK_CONNECT_TO_DEVICE_WITH_DEVICE)) {
				// Only a false return is reported here; MonitorHandler reports a successful
				// connection later.
				if (!bleMonitor.connectDevice(device)) {
					sendDeviceBroadcast(new Intent(BleConstant.ACTION_BLE_FRAMEWORK_ERROR_CONNECTING), device);
				}
			} else if (intent.getAction().equals(BleConstant.ACTION_BLE_FRAMEWORK_RING_DEVICE)) {
				bleMonitor.writeImmediateAlert(device, level);
			} else if (intent.getAction().equals(BleConstant.ACTION_BLE_FRAMEWORK_LINKLOSSSET)) {
				bleMonitor.writeLinkLoss(device, level);
			} else if (intent.getAction().equals(BleConstant.ACTION_BLE_FRAMEWORK_READ_BATTERY)) {
				bleMonitor.readBatteryLevel(device);
			} else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
					&& intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR) == BluetoothDevice.BOND_BONDING
					&& intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR) == BluetoothDevice.BOND_NONE) {
				sendDeviceBroadcast(new Intent(BleConstant.ACTION_BLE_FRAMEWORK_ERROR_BONDING), device);
			}
		}
	};

	/**
	 * Receives BleMonitor's SAM_MESSAGE_* codes and reports them to PHBleService.
	 */
	private class MonitorHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			BluetoothDevice device = msg.getData().getParcelable(BleConstant.KEY_DEVICE);
			Intent intent;
			switch (msg.what) {
				case BleConstant.SAM_MESSAGE_DISCOVERYCOMPLETE:
					intent = new Intent(BleConstant.ACTION_BLE_FRAMEWORK_SUCCESSFUL_CONNECTION);
					break;
				case BleConstant.SAM_MESSAGE_DISCONNECTED:
					intent = new Intent(BleConstant.ACTION_BLE_FRAMEWORK_DISCONNECTED);
					break;
				case BleConstant.SAM_MESSAGE_RSSIUPDATE:
					intent = new Intent(BleConstant.ACTION_BLE_FRAMEWORK_RSSIUPDATE);
					intent.putExtra(BleConstant.EXTRA_DEVICE_RSSI, ((Short) msg.obj).shortValue());
					break;
				case BleConstant.SAM_MESSAGE_BATTERY_UPDATE:
					intent = new Intent(BleConstant.ACTION_BLE_FRAMEWORK_BATTERY_UPDATE);
					intent.putExtra(BleConstant.EXTRA_BLE_FRAMEWORK_DEVICE_BATTERY_LEVEL, msg.arg1);
					break;
				default:
					// SAM_MESSAGE_CONNECTED and any other code land here, so a link coming up
					// broadcasts nothing until discovery completes.
					super.handleMessage(msg);
					return;
			}
			sendDeviceBroadcast(intent, device);
		}
	}

	private void sendDeviceBroadcast(Intent intent, BluetoothDevice device) {
		// setPackage limits delivery to receivers in this app's package.
		intent.setPackage(getPackageName());
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		sendBroadcast(intent);
	}
}
