/*
 * Reads the battery level of a connected peripheral through its battery service. getBatteryLevel
 * finds the level characteristic for the device and decodes the characteristic's cached value
 * bytes as text of hex digit pairs through toShortArray and toInt. When a step fails, it returns a
 * negative code instead of a level. subscribeBatteryLevel registers a watcher. After that, changes
 * reach onWatcherValueChanged, which logs them and hands them on to the superclass.
 */
package com.tallelor.ble.samsung.bleservices;

import android.bluetooth.BluetoothDevice;

import com.tallelor.ble.util.Log;
import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;

public class BatteryLevelClientService extends BluetoothLEClientService
{
	public static String 	LOG_TAG                          = "BatteryLevelClientService";
	public static String 	myUuid                            = "0000180f-0000-1000-8000-00805f9b34fb";
	public final static 	String uuidBatteryLevelCharacteristic  = "00002A19-0000-1000-8000-00805f9b34fb";
	
	public BatteryLevelClientService() 
	{
		super( myUuid );
		Log.v(LOG_TAG, "BatteryLevelClientService");
	}
		
	// Battery Service has callback returns values
	@Override
	public void onWatcherValueChanged(BluetoothLEClientChar ch) 
	{
		Log.e(LOG_TAG, "onWatcherValueChanged: " + ch);
		super.onWatcherValueChanged(ch);
	}
	
	
	/**
	 * Returns -1 when the peripheral is null, the characteristic is not found, or it has no value.
	 * Returns -2 when decoding throws. Otherwise it returns the first decoded value: for the bytes
	 * of the text "5a" that is 5 * 16 + 10 = 90.
	 */
	public short getBatteryLevel( BluetoothDevice peripheral )
	{
		Log.v( LOG_TAG, "getBatteryLevel for peripheral: " + peripheral );
	   	short result = -1;
		try
		{
		   	if ( peripheral != null )
		   	{
		   		BluetoothLEClientChar blChar = getCharbyUUID( peripheral, uuidBatteryLevelCharacteristic );
		   		Log.v( LOG_TAG, "BatteryLevel Characteristic: " + blChar );
		   		if ( ( blChar != null ) && ( blChar.getCharVaule() != null ) )
		   		{
		   			try
		   			{		   		
			   			short[] batteryLevelVal = toShortArray( blChar.getCharVaule() );
			   			result = batteryLevelVal[ 0 ];  
		   			}
		   			catch( Exception e )
		   			{
		   				result = -2;
		   			}
		   		}
			}
		}
		catch ( NullPointerException npe )
		{
			// Reached only with a non-null peripheral, because a null one skips the whole try
			// body, so reading its bond state below does not throw again.
			Log.e(LOG_TAG, "NPE in Samsung API, failure to retrieve characteristic" );
			Log.e( LOG_TAG, "Battery Level Characteristic: " + uuidBatteryLevelCharacteristic );
			Log.e(LOG_TAG, "Battery Service: " + myUuid + ", " + this );
			Log.e(LOG_TAG, "peripheral bonded: " + peripheral.getBondState() );
		}		
		Log.v(LOG_TAG, "getBatteryLevel: " + peripheral + ", result: " + result );
		return( result );
	}		  // getBatteryLevel
	
	
	public boolean subscribeBatteryLevel()
	{
		return ( registerWatcher() );
	}
	
	
	// Parses a hex-digit string into values, two digits per value
	private short[] toShortArray( byte[] byteArray ) throws Exception
	{
		String myString = new String( byteArray );
	    char[] charArray = myString.toCharArray();
	    short[] shortArray = new short[ charArray.length / 2 ];
	    
	    for ( int i = 0, j = 0 ; i < charArray.length ; j++ )
	    {
	        // Each pass reads two characters, high digit first and then low digit. An odd count
	        // makes the second read run past the end, and getBatteryLevel then reports -2.
	        shortArray[ j ] = (short) ( toInt( charArray[i++] ) * 16 + toInt( charArray[ i++ ] ) );
	    }
	    	    
	    return( shortArray );
	}
	
	private int toInt(char c) 
	{
		if (c >= '0' && c <= '9') 
		{
			return ( c - '0' ) ;
		}
		else if (c >= 'a' && c <= 'f') 
		{
			return ( c - 'a' + 10 );
		}
		else 
		{
			Log.e( LOG_TAG, "Logic is WRONG" );
			return( 0 );
		}
	}
	
	
	@Override
	public void onDiscoverCharacteristics(BluetoothLEClientChar ch)
	{
		Log.v(LOG_TAG, ch.getCharUUID() + " value " + ch.getCharVaule());
		super.onDiscoverCharacteristics(ch);
	}
	
} // BatteryLevelClientService class
