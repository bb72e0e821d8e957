/*
 * Declares a client service bound to its UUID through the superclass constructor. Creating one
 * logs a debug line and adds no other behavior.
 */
package com.tallelor.ble.samsung.bleservices;

import android.util.Log;

import com.samsung.bluetoothle.BluetoothLEClientService;

public class TxPowerClientService extends BluetoothLEClientService
{
	public static String TAG        = "TxPowerClientService";
	public static String myUuid   = "00001804-0000-1000-8000-00805f9b34fb";

	public TxPowerClientService() 
	{
		super( myUuid );
		Log.d(TAG, "TxPowerClientService");
	}
	
} // TxPowerClientService class
