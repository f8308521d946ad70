package com.a.a;

import android.app.Application;

/**
 * Stand-in for an outside library that cannot be had: both activities call aa.a with the
 * application and AppConstants.token before anything else. This stand-in does nothing.
 */
public class aa {
    public static void a(Application application, String token) {
    }
}
