/*
 * Keeps a first-run flag in the default shared preferences. The first call reads it and clears it.
 */
package com.alrelix.developer.sathyamscales.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Tells whether the app is starting for the first time.
 */
public class StartupChecker {
    private static final String firstRunKey = "first_run";

    /**
     * True on the app's first start only: the first call remembers it in the app's preferences.
     */
    public static boolean isFirstRun(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as true, so a fresh install counts as the first run.
        boolean firstRun = prefs.getBoolean(firstRunKey, true);
        if (firstRun) {
            // commit writes synchronously, so a second call in the same process already returns
            // false; the tests' laterStart relies on this to use up the first run.
            prefs.edit().putBoolean(firstRunKey, false).commit();
        }
        return firstRun;
    }
}
