/*
 * Declares a client service for the UUID given to the superclass constructor, adding nothing but a
 * debug log line when an instance is created.
 */
package com.tallelor.ble.samsung.bleservices;

import android.util.Log;

import com.samsung.bluetoothle.BluetoothLEClientService;

public class DeviceIdentityClientService extends BluetoothLEClientService
{
	public static String TAG        = "DeviceIdentityClientService";
	public static String myUuid   = "0000180a-0000-1000-8000-00805f9b34fb";   

	public DeviceIdentityClientService() 
	{
		super( myUuid );
		Log.d(TAG, "DeviceIdentityClientService");
	}
} // DeviceIdentityClientService class
