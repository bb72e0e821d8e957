/*
 * Static wrappers forward messages to android.util.Log at debug, error, verbose, info and warning
 * levels, prefixing each caller-supplied tag with one fixed base name so all output shares a tag
 * namespace.
 */
package com.tallelor.ble.util;

public final class Log {
    private static final String APP_BASE_NAME = "ExampleCo/BLE/";

    public static void d(final String pfx, final Object message) {
        // String.valueOf turns a null message into the text "null" and otherwise calls toString,
        // so any object can be logged.
        android.util.Log.d(APP_BASE_NAME + pfx, String.valueOf(message));
    }

    /**
     * The Throwable overloads, offered only for debug and error, log the exception's stack trace
     * after the message.
     */
    public static void d(final String pfx, final Object message, final Throwable t) {
        android.util.Log.d(APP_BASE_NAME + pfx, String.valueOf(message), t);
    }

    public static void e(final String pfx, final Object message) {
        android.util.Log.e(APP_BASE_NAME + pfx, String.valueOf(message));
    }

    public static void e(final String pfx, final Object message, final Throwable t) {
        android.util.Log.e(APP_BASE_NAME + pfx, String.valueOf(message), t);
    }

    public static void v(final String pfx, final Object message) {
        android.util.Log.v(APP_BASE_NAME + pfx, String.valueOf(message));
    }

    public static void i(final String pfx, final Object message) {
        android.util.Log.i(APP_BASE_NAME + pfx, String.valueOf(message));
    }

    public static void w(final String pfx, final Object message) {
        android.util.Log.w(APP_BASE_NAME + pfx, String.valueOf(message));
    }
}
