/*
 * Sends debug, error and info lines to the Android log, all under one tag.
 */
package com.alrelix.developer.sathyamscales.utils;

import android.util.Log;

/**
 * Writes the app's log lines under one tag.
 */
public class AppLog {
    private static final String TAG = "BluetoothScale";

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }
}
