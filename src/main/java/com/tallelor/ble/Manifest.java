/*
 * Holds one permission name string as a constant for code that refers to it.
 */
package com.tallelor.ble;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "com.tallelor.insite.permission.MAPS_RECEIVE";	 
	}
}
