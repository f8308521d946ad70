/*
 * Checks the main screen in Robolectric: the title, unit and colour it restores from preferences,
 * first-start behaviour, handling of a missing adapter, the unit and colour dialogs reached
 * through the popup menu, and button sizing after rotation. Each test seeds preferences or flags
 * before starting the activity, because the activity reads them during setup.
 */
package com.alrelix.developer.sathyamscales;

import static com.alrelix.developer.sathyamscales.AppStarter.firstStart;
import static com.alrelix.developer.sathyamscales.AppStarter.laterStart;
import static com.alrelix.developer.sathyamscales.AppStarter.menu;
import static com.alrelix.developer.sathyamscales.AppStarter.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alrelix.developer.sathyamscales.utils.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReceiverActivityTest {

    /**
     * The colour tests compare this against colour resources, since the activity applies the saved
     * colour as a text colour.
     */
    private static int colorOf(BluetoothReceiverActivity main, int id) {
        return ((TextView) main.findViewById(id)).getCurrentTextColor();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void laterStartShowsSavedTitleUnitAndColourAndSwitchesBluetoothOn() throws Exception {
        // Stored unit 0 must show as gm and stored colour 3 must show as the green resource; the
        // asserts below pin these mappings.
        App.prefs.edit().putString(AppConstants.appTitleKey, "Shop scale")
                .putInt(AppConstants.defaultUnitKey, 0)
                .putInt(AppConstants.defaultColorKey, 3).commit();
        BluetoothReceiverActivity main = laterStart().get();

        assertEquals(main.getString(R.string.app_name), text(main, R.id.title_left_text));
        assertEquals("Shop scale", text(main, R.id.tv_title));
        assertEquals("gm", text(main, R.id.tv_unit));
        int green = main.getResources().getColor(R.color.green);
        assertEquals(green, colorOf(main, R.id.tv_weight));
        assertEquals(green, colorOf(main, R.id.tv_unit));
        assertEquals("not connected", text(main, R.id.title_right_text));
        // On a later start the activity switches Bluetooth on and starts no other screen.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void firstStartOpensHelpInsteadOfSwitchingBluetoothOn() throws Exception {
        // With nothing saved, the defaults are kg and red, and the help screen opens in place of
        // switching Bluetooth on.
        BluetoothReceiverActivity main = firstStart().get();

        assertEquals(main.getString(R.string.app_name), text(main, R.id.tv_title));
        assertEquals("kg", text(main, R.id.tv_unit));
        assertEquals(main.getResources().getColor(R.color.red), colorOf(main, R.id.tv_weight));
        assertEquals("not connected", text(main, R.id.title_right_text));
        assertEquals(HelpActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.anim.enter_from_right, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void noBluetoothStartSaysSoAndCloses() throws Exception {
        // With no adapter, the activity shows a toast and finishes during setup.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothReceiverActivity main = laterStart().get();

        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void unitDialogSavesOnOkAndCancelChangesNothing() throws Exception {
        BluetoothReceiverActivity main = laterStart().get();

        menu(main, R.id.unit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With nothing saved, the unit dialog opens with kg checked.
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb_kg)).isChecked());
        click(dialog, R.id.rb_gram);
        click(dialog, R.id.btn_ok);
        assertEquals("gm", text(main, R.id.tv_unit));
        // The default of 1 passed to getInt differs from the expected 0, so a pass proves that OK
        // wrote the value.
        assertEquals(0, App.prefs.getInt(AppConstants.defaultUnitKey, 1));

        menu(main, R.id.unit);
        dialog = ShadowDialog.getLatestDialog();
        click(dialog, R.id.rb_kg);
        // Picking kg and then cancelling must leave both the shown unit and the stored value
        // unchanged.
        click(dialog, R.id.btn_cancel);
        assertFalse(dialog.isShowing());
        assertEquals("gm", text(main, R.id.tv_unit));
        assertEquals(0, App.prefs.getInt(AppConstants.defaultUnitKey, 1));
    }

    @Test
    public void colourDialogKeepsOneColourAndRecoloursOnOk() throws Exception {
        BluetoothReceiverActivity main = laterStart().get();
        int blue = main.getResources().getColor(R.color.blue);

        menu(main, R.id.change_color);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioButton red = (RadioButton) dialog.findViewById(R.id.rb_red);
        assertTrue(red.isChecked());
        click(dialog, R.id.rb_blue);
        // Checking blue unchecks red, so the dialog holds one colour at a time.
        assertFalse(red.isChecked());
        click(dialog, R.id.btn_ok);
        assertEquals(blue, colorOf(main, R.id.tv_weight));
        assertEquals(blue, colorOf(main, R.id.tv_unit));
        // Blue is stored as 2, and both the weight and the unit text take its colour.
        assertEquals(2, App.prefs.getInt(AppConstants.defaultColorKey, 1));

        menu(main, R.id.change_color);
        dialog = ShadowDialog.getLatestDialog();
        click(dialog, R.id.rb_yellow);
        click(dialog, R.id.btn_cancel);
        assertEquals(blue, colorOf(main, R.id.tv_weight));
        assertEquals(2, App.prefs.getInt(AppConstants.defaultColorKey, 1));
    }

    @Test
    public void rotationMakesTheButtonsSquaresOfTheFirstWidth() throws Exception {
        ActivityController<BluetoothReceiverActivity> controller = firstStart();
        // The looper is idled so that layout runs and the tare button has a measured width before
        // the rotation.
        shadowOf(Looper.getMainLooper()).idle();
        View tare = controller.get().findViewById(R.id.btn_tare);
        int width = tare.getWidth();
        assertTrue(width > 0);

        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);

        // After rotation all four buttons are squares whose side equals the tare button's width in
        // portrait.
        for (int id : new int[]{R.id.btn_tare, R.id.btn_mode, R.id.btn_m, R.id.btn_mr}) {
            View button = controller.get().findViewById(id);
            assertEquals(width, button.getLayoutParams().width);
            assertEquals(width, button.getLayoutParams().height);
        }
    }
}
