/*
 * Helpers for the Robolectric tests: they start the main activity through the manifest's launch
 * intent, either fresh or after the first-run flag has been used up, drive its popup menu, read
 * view text, and pump the main looper while the Bluetooth threads post to it. Each helper works on
 * the shared Robolectric application, so state saved in preferences carries between calls within
 * one test.
 */
package com.alrelix.developer.sathyamscales;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alrelix.developer.sathyamscales.utils.StartupChecker;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Starts the app as the launcher does, and works its menu.
 */
final class AppStarter {
    private AppStarter() {
    }

    /**
     * Starts the launcher activity that the manifest names, as on the app's first start.
     */
    static ActivityController<BluetoothReceiverActivity> firstStart() throws Exception {
        // The launch intent is resolved from the package manager, so a manifest change to the
        // launcher activity fails here, not later.
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(BluetoothReceiverActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start, post-create and resume, as a real launch would.
        return Robolectric.buildActivity(BluetoothReceiverActivity.class, launch).setup();
    }

    /**
     * Starts the launcher activity after the first start has been spent.
     */
    static ActivityController<BluetoothReceiverActivity> laterStart() throws Exception {
        // The result is discarded; the call only clears the flag so the activity sees a later
        // start.
        StartupChecker.isFirstRun(RuntimeEnvironment.getApplication());
        return firstStart();
    }

    /**
     * Opens the popup from the more button, then fires the item with that id on the menu
     * Robolectric recorded last.
     */
    static void menu(BluetoothReceiverActivity main, int itemId) {
        main.findViewById(R.id.imgbtn_more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper until what the background threads posted makes the condition true.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of a 10 ms sleep, about two seconds. The sleep gives background threads
        // time to post, and idle() then runs what they posted. The loop does not fail on its own;
        // callers assert afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
