package com.tallelor.ble.samsung;

/**
 * Declares no members.
 */
public class SamsungBleService {
}
