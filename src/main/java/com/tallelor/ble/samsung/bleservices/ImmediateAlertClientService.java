/*
 * Writes an alert level to a peripheral's immediate alert service. immediateAlert forwards to
 * writeIASAlertLevel, which packs the level into one byte, looks up the alert level characteristic
 * for that device and writes it. A missing characteristic is only logged. The initialization
 * override just logs and defers to the superclass.
 */
package com.tallelor.ble.samsung.bleservices;

import android.bluetooth.BluetoothDevice;

import com.tallelor.ble.util.Log;
import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;
import com.samsung.bluetoothle.BluetoothLENamespace;

public class ImmediateAlertClientService extends BluetoothLEClientService
{
	public static String 	LOG_TAG = "ImmediateAlertClientService";
	public static String 	myUuid	= "00001802-0000-1000-8000-00805f9b34fb";
    private static final String uuidAlertLevelCharacteristic   				= BluetoothLENamespace.toUuid128StringFormat( 0x2A06 );

	public ImmediateAlertClientService()
	{
		super( myUuid );
		Log.v(LOG_TAG, "Constructor");
	}
	
	@Override
	public void onLEClientServiceInitialized()
	{
		Log.v(LOG_TAG, "onLEClientServiceInitialized");
		super.onLEClientServiceInitialized();
	}

	  /**
     * Writes the immediate alert level to the peripheral.
     * @param peripheral
     * @param immediateAlertLevel
     */
    public void immediateAlert( BluetoothDevice peripheral, int immediateAlertLevel )
    {
		writeIASAlertLevel( peripheral, immediateAlertLevel ); 
	}
	
	
	public void writeIASAlertLevel( BluetoothDevice peripheral, int level )
	{
		Log.v(LOG_TAG, "writeIASAlertLevel, peripheral: " + ( peripheral != null ? peripheral.getAddress() : null ) + ", level: " + level);
		try
		{
			if ( peripheral != null )
			{
				byte[] value = new byte[ 1 ];
				// The cast keeps only the low eight bits, so a level of 258 is sent as 2, and 255
				// is stored as -1 in the signed byte.
				value[ 0 ] = ( byte ) level;
				BluetoothLEClientChar iaChar = getCharbyUUID( peripheral, uuidAlertLevelCharacteristic );
				if ( iaChar != null )
				{
					iaChar.setCharValue( value );
					writeCharValue( iaChar, 0  /* no response */ );
				}
				else
				{
					Log.v(LOG_TAG, "IAS Characteristic is null, cannot be written" );
				}
			}
		}
		catch ( NullPointerException npe )
		{
			// Reached only with a non-null peripheral, because a null one skips the lookup and
			// write entirely, so reading the bond state below does not throw again.
			Log.e(LOG_TAG, "NPE in Samsung API, failure to retrieve or write characteristic" );
			Log.e(LOG_TAG, "IA Characteristic: " + uuidAlertLevelCharacteristic );
			Log.e(LOG_TAG, "IAS: " + myUuid + ", " + this );
			Log.e(LOG_TAG, "peripheral bonded: " + peripheral.getBondState() );
		}
	}
	
} // ImmediateAlertClientService class
