/*
 * Creates shared state once when the application starts: the default shared preferences and two
 * typefaces loaded from bundled font assets. They are kept in static fields that activities read
 * directly, and they stay null until onCreate has run.
 */
package com.alrelix.developer.sathyamscales;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

public class App extends Application {

    public static SharedPreferences prefs;
    public static Typeface digitalFont;
    public static Typeface digitalMonoFont;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        digitalFont = Typeface.createFromAsset(getAssets(),
                "digital-7.ttf");
        digitalMonoFont = Typeface.createFromAsset(getAssets(),
                "digital-7mono.ttf");
    }
}
