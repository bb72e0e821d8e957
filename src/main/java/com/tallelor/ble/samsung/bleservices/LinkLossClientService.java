/*
 * Writes an alert level to a peripheral's link loss service and asks for confirmation of the
 * write. writeLLSAlertLevel packs the level into one byte, finds the alert level characteristic
 * for the device and writes it. The two status methods only log the status string they are passed.
 */
package com.tallelor.ble.samsung.bleservices;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;
import com.samsung.bluetoothle.BluetoothLENamespace;

public class LinkLossClientService extends BluetoothLEClientService
{
	public static String TAG        = "LinkLossClientService";
	public static String myUuid   = "00001803-0000-1000-8000-00805f9b34fb";
    private static final String uuidAlertLevelCharacteristic = BluetoothLENamespace.toUuid128StringFormat( 0x2A06 );

	public LinkLossClientService() 
	{
		super( myUuid );
		Log.d(TAG, "LinkLossClientService");
	}
	
	public void onWriteCharValue(BluetoothLEClientChar ch, String status)
	{
		Log.d(TAG, "onWriteCharValue, status::" + status);
	}
	
	public void onWriteClientConfigDesc(BluetoothLEClientChar ch, String status)
	{
		Log.d(TAG, "onWriteClientConfigDesc, status::" + status);
	}
	
	public void writeLLSAlertLevel( BluetoothDevice device, int level )
	{
		byte[] value = new byte[1];
		// Only the low eight bits of level survive the cast, so a level of 256 is written as 0.
		value[0] =  (byte) level;
		
		// When no characteristic is found, an error is logged and nothing is written.
		BluetoothLEClientChar alertLevelChar = getCharbyUUID( device, uuidAlertLevelCharacteristic );
		if ( alertLevelChar != null )
		{
			com.tallelor.ble.util.Log.i(TAG, "writeAlertLevel Char UUID " + alertLevelChar.getCharUUID()) ;
			alertLevelChar.setCharValue(value);
			writeCharValue( alertLevelChar, 1 ); // request confirmation
		}
		else
		{
			Log.e( TAG, "writeLLSAlertLevel failed due to null characteristic" );
		}
	}
	
} // LinkLossClientService class
