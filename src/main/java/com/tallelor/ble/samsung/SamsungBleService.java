package com.tallelor.ble.samsung;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Declares no members.
 */
public class SamsungBleService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
