/*
 * Shows the weight that a Bluetooth scale sends, through a BluetoothConnectionService that reports
 * back via the handler field at the end of the class. onResume creates the service if needed and
 * starts it when idle. One second later it tries to reconnect to the device address saved in
 * App.prefs. The popup menu's scan entry checks location permission and opens DeviceListActivity,
 * and onActivityResult connects to the address that activity returns. The handler updates the
 * status title, saves the connected device's name and address, and writes each received reading
 * into the weight text. Display color (indexes 1 to 5) and unit (0 gram, 1 kg) are chosen in
 * dialogs, stored in App.prefs and reapplied by initViews on each create.
 */
package com.alrelix.developer.sathyamscales;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.aa;
import com.alrelix.developer.sathyamscales.utils.AppConstants;
import com.alrelix.developer.sathyamscales.utils.AppLog;
import com.alrelix.developer.sathyamscales.utils.StartupChecker;

/**
 * Main activity that displays the weight received from the Bluetooth scale.
 */
public class BluetoothReceiverActivity extends AppCompatActivity implements View.OnClickListener,
        PopupMenu.OnMenuItemClickListener
{
    // Message types sent from the BluetoothConnectionService Handler
    static final int MESSAGE_STATE_CHANGE = 1;
    static final int MESSAGE_READ = 2;
    static final int MESSAGE_DEVICE_NAME = 4;
    static final int MESSAGE_TOAST = 5;

    // Key names received from the BluetoothConnectionService Handler
    static final String DEVICE_NAME = "device_name";
    static final String TOAST = "toast";

    // Intent request codes
    private static final int SEC_REQ = 1;
    private static final int INSEC_REQ = 2;
    private static final int EN_REQ = 3;

    // Name of the connected device
    private String connectedDeviceName = "";
    /**
     * The handler fills both this and connectedDeviceName: the name from MESSAGE_DEVICE_NAME and
     * the address from the device attached to the STATE_CONNECTED message. Both are saved to prefs
     * on connect, and onResume reconnects to the saved address.
     */
    private String deviceAddress = "";
    // String buffer for outgoing messages
    private StringBuffer outBuffer;
    // Local Bluetooth adapter
    private BluetoothAdapter bluetoothAdapter = null;
    // Member object for the services
    private BluetoothConnectionService connection = null;
    /**
     * Measured width of the tare button, captured once by the layout listener in initViews. It
     * stays 0 until the first layout pass, and onConfigurationChanged sizes all four buttons as
     * squares of this side.
     */
    int buttonWidth = 0;
    private ImageButton menuButton;
    private TextView titleLeftText, weightText, unitText, titleText;
    private Button tareButton, modeButton, mButton, mrButton;

    /**
     * These are null until showColorDialog first runs, and then point at that dialog's radios.
     * onClick compares the clicked view against them; a clicked view is never null, so the null
     * fields never match before the dialog exists.
     */
    private RadioButton redRadio, blueRadio, greenRadio, yellowRadio, whiteRadio;

    /**
     * Returns the metrics of the default display.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        // The dialogs use widthPixels from these metrics to size their windows.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics;
    }

    /**
     * Returns without doing anything when the adapter or the service has not been created yet.
     * Otherwise it looks up the device by its MAC address and passes it to the service's connect
     * along with the given request code.
     */
    private void connectToDevice(String address, int requestCode) {
        // Get the BluetoothDevice object
        if (bluetoothAdapter == null || connection == null) {
            return;
        }

        BluetoothDevice device = bluetoothAdapter
                .getRemoteDevice(address);

        // Attempt to connect to the device
        connection.connect(device, requestCode);
    }

    /**
     * Sends a message.
     *
     * @param message A string of text to send.
     */
    private void sendText(String message, int requestCode) {

        // Check that we're actually connected (state 3) before trying anything
        if (connection.getState() != BluetoothConnectionService.STATE_CONNECTED) {
            Toast.makeText(this, "not connected", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothConnectionService to
            // write
            byte[] send = message.getBytes();
            // getBytes uses the platform default charset, so the tare command "T" goes out as a
            // single byte.
            connection.write(send, requestCode);

            // Reset out string buffer to zero
            outBuffer.setLength(0);
        }
    }

    /**
     * Applies a stored color index to both the weight and unit text: 1 red, 2 blue, 3 green, 4
     * yellow, 5 white. Any other index, such as the 0 that showColorDialog can save, leaves both
     * colors as they are, so the layout's colors stay.
     */
    private void setTextColorByIndex(int index) {
        switch (index) {
            case 1:
                weightText.setTextColor(getResources().getColor(R.color.red));
                unitText.setTextColor(getResources().getColor(R.color.red));
                break;
            case 2:
                weightText.setTextColor(getResources().getColor(R.color.blue));
                unitText.setTextColor(getResources().getColor(R.color.blue));
                break;
            case 3:
                weightText.setTextColor(getResources().getColor(R.color.green));
                unitText.setTextColor(getResources().getColor(R.color.green));
                break;
            case 4:
                weightText.setTextColor(getResources().getColor(R.color.yellow));
                unitText.setTextColor(getResources().getColor(R.color.yellow));
                break;
            case 5:
                weightText.setTextColor(getResources().getColor(R.color.white));
                unitText.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }

    /**
     * Set up the Bluetooth connection
     */
    private void setupBluetooth() {
        AppLog.logDebug("setupReceiver()");
        // The service is given the handler below, so every state change, reading and toast comes
        // back through handleMessage. onResume calls this when no service exists yet, and
        // onActivityResult calls it once Bluetooth has been enabled under EN_REQ.
        connection = new BluetoothConnectionService(this, handler);
        outBuffer = new StringBuffer("");
    }

    /**
     * Method to check the required permission for the bluetooth
     */
    private boolean hasLocationPermission() {
        // onMenuItemClick requires this grant before it opens DeviceListActivity for a scan.
        int permissionResult = checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        return permissionResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Dialog to select units we want to show on the Receiver or Display screen.
     */
    public void showUnitDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_units);
        // Not cancelable, so back or an outside touch does not close it; only OK or Cancel dismiss
        // it.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // The width is 90% of the screen width; for example, a 1080 px wide screen gives 972 px.
        // The height wraps the content.
        int width = (int) (getDisplayMetrics(activity).widthPixels * 0.9);
        wlp.width = width;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);
        // The transparent window background means only the layout's own background is drawn, not
        // the default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final Button cancel = dialog.findViewById(R.id.btn_cancel);
        Button ok = dialog.findViewById(R.id.btn_ok);
        final RadioButton kgRadio = dialog
                .findViewById(R.id.rb_kg);
        final RadioButton gramRadio = dialog
                .findViewById(R.id.rb_gram);
        kgRadio.setOnClickListener(this);
        gramRadio.setOnClickListener(this);

        // Unit codes are 0 for grams and 1 for kilograms, with 1 as the default when nothing is
        // stored. Any other stored value leaves both radios unchecked.
        int defUnit = App.prefs.getInt(AppConstants.defaultUnitKey, 1);
        switch (defUnit) {
            case 0: //gm
                gramRadio.setChecked(true);
                break;
            case 1: //kg
                kgRadio.setChecked(true);
                break;
        }

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Kilograms is tested first. If neither radio is checked, nothing is saved and the
                // unit text keeps its value. commit writes synchronously, so the next initViews
                // reads the new unit.
                if (kgRadio.isChecked()) {
                    unitText.setText(getString(R.string.kg));
                    App.prefs.edit().putInt(AppConstants.defaultUnitKey, 1).commit();
                } else if (gramRadio.isChecked()) {
                    unitText.setText(getString(R.string.gm));
                    App.prefs.edit().putInt(AppConstants.defaultUnitKey, 0).commit();
                }
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Dialog to change the color of the weight displayed on the screen
     */
    public void showColorDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_colors);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Same sizing as the unit dialog: 90% of the screen width, with the height wrapping the
        // content.
        int width = (int) (getDisplayMetrics(activity).widthPixels * 0.9);
        wlp.width = width;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final Button cancel = dialog.findViewById(R.id.btn_cancel);
        Button ok = dialog.findViewById(R.id.btn_ok);
        // These are kept in fields rather than locals so that onClick can compare clicked views
        // against them and keep only one color checked.
        redRadio = dialog.findViewById(R.id.rb_red);
        blueRadio = dialog.findViewById(R.id.rb_blue);
        greenRadio = dialog.findViewById(R.id.rb_green);
        yellowRadio = dialog.findViewById(R.id.rb_yellow);
        whiteRadio = dialog.findViewById(R.id.rb_white);
        redRadio.setOnClickListener(this);
        blueRadio.setOnClickListener(this);
        greenRadio.setOnClickListener(this);
        yellowRadio.setOnClickListener(this);
        whiteRadio.setOnClickListener(this);

        // Preselects the radio that matches the stored index, defaulting to 1 (red).
        int defColor = App.prefs.getInt(AppConstants.defaultColorKey, 1);
        switch (defColor) {
            case 1:
                redRadio.setChecked(true);
                break;
            case 2:
                blueRadio.setChecked(true);
                break;
            case 3:
                greenRadio.setChecked(true);
                break;
            case 4:
                yellowRadio.setChecked(true);
                break;
            case 5:
                whiteRadio.setChecked(true);
                break;
        }

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stays 0 if no radio is checked. That 0 is then saved, and setTextColorByIndex
                // ignores it on the next create.
                int color = 0;
                // Radios are tested in the order red, blue, green, yellow, white, so the first
                // checked one wins. Each index matches the mapping in setTextColorByIndex.
                if (redRadio.isChecked()) {
                    color = 1;
                    weightText.setTextColor(getResources().getColor(R.color.red));
                    unitText.setTextColor(getResources().getColor(R.color.red));
                } else if (blueRadio.isChecked()) {
                    color = 2;
                    weightText.setTextColor(getResources().getColor(R.color.blue));
                    unitText.setTextColor(getResources().getColor(R.color.blue));
                } else if (greenRadio.isChecked()) {
                    color = 3;
                    weightText.setTextColor(getResources().getColor(R.color.green));
                    unitText.setTextColor(getResources().getColor(R.color.green));
                } else if (yellowRadio.isChecked()) {
                    color = 4;
                    weightText.setTextColor(getResources().getColor(R.color.yellow));
                    unitText.setTextColor(getResources().getColor(R.color.yellow));
                } else if (whiteRadio.isChecked()) {
                    color = 5;
                    weightText.setTextColor(getResources().getColor(R.color.white));
                    unitText.setTextColor(getResources().getColor(R.color.white));
                }
                App.prefs.edit().putInt(AppConstants.defaultColorKey, color).commit();
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Function to initialize all the Views declared in the layout
     */
    public void initViews() {
        titleLeftText = findViewById(R.id.title_left_text);
        titleLeftText.setText(R.string.app_name);
        titleLeftText = findViewById(R.id.title_right_text);

        menuButton = findViewById(R.id.imgbtn_more);
        menuButton.setOnClickListener(this);

        weightText = findViewById(R.id.tv_weight);
        unitText = findViewById(R.id.tv_unit);
        titleText = findViewById(R.id.tv_title);
        // Falls back to the app name when no title is stored.
        titleText.setText(App.prefs.getString(AppConstants.appTitleKey, getString(R.string.app_name)));

        tareButton = findViewById(R.id.btn_tare);
        modeButton = findViewById(R.id.btn_mode);
        mButton = findViewById(R.id.btn_m);
        mrButton = findViewById(R.id.btn_mr);
        tareButton.setOnClickListener(this);
        modeButton.setOnClickListener(this);
        mButton.setOnClickListener(this);
        mrButton.setOnClickListener(this);

        // The button has no size until the first layout pass, so its width is read in a global
        // layout listener. The listener removes itself, so the width is captured only once.
        tareButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Ensure you call it only once :

                        tareButton.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);

                        buttonWidth = tareButton.getMeasuredWidth();

                    }
                });

        // Reapplies the saved color and unit on each create; both default to 1, which means red
        // and kg.
        setTextColorByIndex(App.prefs.getInt(AppConstants.defaultColorKey, 1));

        switch (App.prefs.getInt(AppConstants.defaultUnitKey, 1)) {
            case 0: //gm
                unitText.setText(getString(R.string.gm));
                break;
            case 1: //kg
                unitText.setText(getString(R.string.kg));
                break;
        }
    }

    /**
     * Method to open the Help activity
     */
    public void openHelpScreen() {
        Intent helpIntent = new Intent(this, HelpActivity.class);
        startActivity(helpIntent);
        // Must follow startActivity so that the slide-in from the right replaces the default
        // transition for that launch.
        this.overridePendingTransition(R.anim.enter_from_right,
                R.anim.exit_to_left);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        AppLog.logDebug("onActivityResult " + resultCode);
        switch (requestCode) {
            // Secure and insecure picks are handled the same way. Both connect, with request code
            // 0, to the address that DeviceListActivity put under EXTRA_DEVICE_ADDRESS.
            case SEC_REQ:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    Bundle extras = data.getExtras();
                    String address = extras
                            .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    connectToDevice(address, 0);
                }
                break;
            case INSEC_REQ:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    Bundle extras = data.getExtras();
                    String address = extras
                            .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    connectToDevice(address, 0);
                }
                break;
            case EN_REQ:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up the connection
                    setupBluetooth();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    AppLog.logDebug("BT not enabled");
                    // Without Bluetooth no connection can be made, so the activity closes after
                    // the toast.
                    Toast.makeText(this, "bt_not_enabled_leaving",
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
        }
    }

    @Override
    public void onClick(View v) {
        // The tare button sends the single command "T" with request code 0. sendText shows a toast
        // and sends nothing unless the service is connected.
        if (v == tareButton) {
            sendText("T", 0);
        } else if (v == modeButton) {

        } else if (v == mButton) {

        } else if (v == mrButton) {

        } else if (v == redRadio) {
            // Clicking a checked color radio unchecks the other four, so only one stays selected.
            // The same pattern repeats for each color below.
            if (redRadio.isChecked()) {
                blueRadio.setChecked(false);
                greenRadio.setChecked(false);
                yellowRadio.setChecked(false);
                whiteRadio.setChecked(false);
            }
        } else if (v == blueRadio) {
            if (blueRadio.isChecked()) {
                redRadio.setChecked(false);
                greenRadio.setChecked(false);
                yellowRadio.setChecked(false);
                whiteRadio.setChecked(false);
            }
        } else if (v == greenRadio) {
            if (greenRadio.isChecked()) {
                redRadio.setChecked(false);
                blueRadio.setChecked(false);
                yellowRadio.setChecked(false);
                whiteRadio.setChecked(false);
            }
        } else if (v == yellowRadio) {
            if (yellowRadio.isChecked()) {
                redRadio.setChecked(false);
                blueRadio.setChecked(false);
                greenRadio.setChecked(false);
                whiteRadio.setChecked(false);
            }
        } else if (v == whiteRadio) {
            if (whiteRadio.isChecked()) {
                redRadio.setChecked(false);
                blueRadio.setChecked(false);
                greenRadio.setChecked(false);
                yellowRadio.setChecked(false);
            }
        } else if (v == menuButton) {
            // Opens the overflow menu, whose choices are handled by onMenuItemClick.
            showPopup(v);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Makes each of the four buttons a square with side buttonWidth; for example, a measured
        // 200 px gives 200x200. Before the first layout pass the side is 0.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth,
                buttonWidth);
        int margin = getResources().getDimensionPixelSize(R.dimen.marging_padding_5dp);
        params.setMargins(margin, margin, margin,
                margin);
        tareButton.setLayoutParams(params);
        modeButton.setLayoutParams(params);
        mButton.setLayoutParams(params);
        mrButton.setLayoutParams(params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        aa.a(getApplication(), AppConstants.token);
        super.onCreate(savedInstanceState);
        AppLog.logError("+++ ON CREATE +++");

        // Set up the window layout
        setContentView(R.layout.activity_main);

        // initViews needs the layout set just above, because it looks up views by id.
        initViews();

        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available",
                    Toast.LENGTH_LONG).show();
            // finish only schedules the close; the rest of onCreate still returns normally.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the Bluetooth connection service
        if (connection != null) {
            // Stops the service and drops the reference, so nothing reaches it afterwards.
            connection.stop();
            connection = null;
        }

        // Bluetooth is switched off on exit whenever it is on, whether onResume turned it on or it
        // was already on.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // Turn the Bluetooth adapter off
            bluetoothAdapter.disable();
        }

        AppLog.logError("--- ON DESTROY ---");
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.help:
                openHelpScreen();
                return true;
            case R.id.change_color:
                showColorDialog(BluetoothReceiverActivity.this);
                return true;
            case R.id.unit:
                showUnitDialog(BluetoothReceiverActivity.this);
                return true;
            case R.id.insecure_connect_scan:
                // Scanning needs coarse location. Without it, the permission is requested with
                // code 1, and onRequestPermissionsResult opens DeviceListActivity once the user
                // grants it.
                if (!hasLocationPermission()) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                    return true;
                }
                // Launch the DeviceListActivity to see devices and do scan
                Intent serverIntent = new Intent(this,
                        DeviceListActivity.class);
                // The picked device comes back through onActivityResult under INSEC_REQ.
                startActivityForResult(serverIntent, INSEC_REQ);
                return true;
            default:
                // Items not listed return false, so they are left to the menu's default handling.
                return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, which is what arrives when the request is interrupted, is
                // treated as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this,
                            DeviceListActivity.class);
                    startActivityForResult(intent, INSEC_REQ);
                } else {
                    Toast.makeText(this, "Permission denied to find device", Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        AppLog.logError("+ ON RESUME +");

        // Is the first run, then open the HelpActivity
        try {
            // On first run the help screen opens instead of Bluetooth being turned on. After that,
            // Bluetooth is enabled if it is off. Any failure here, including a null adapter, is
            // only printed.
            if (StartupChecker.isFirstRun(BluetoothReceiverActivity.this)) {
                openHelpScreen();
            } else {
                if (bluetoothAdapter.isEnabled() == false) {
                    bluetoothAdapter.enable();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (bluetoothAdapter != null) {
                // The service is created only once and persists until onDestroy nulls it.
                if (connection == null) {
                    setupBluetooth();
                }

                if (connection != null) {
                    // Only if the state is STATE_NONE (0), do we know that we haven't started already
                    if (connection.getState() == BluetoothConnectionService.STATE_NONE) {
                        // Start the Bluetooth connection service
                        connection.start();
                    }
                }
                // The reconnect runs one second after the start above, on the looper of the thread
                // that created this Handler.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reconnect to the last connected device
                            String address = App.prefs.getString(AppConstants.defaultDeviceAddressKey, "");
                            // An empty saved address means no device has connected yet, so nothing
                            // is attempted. Otherwise it connects unless connection.isBusy(0) is
                            // true.
                            if (!address.equals("")) {
                                if (!connection.isBusy(0))
                                    connectToDevice(address, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000); // 1 second
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.more_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();

    }

    /**
     * The Handler that gets information back from the BluetoothConnectionService
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 carries the service's new state.
                case MESSAGE_STATE_CHANGE:
                    AppLog.logInfo("MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case BluetoothConnectionService.STATE_CONNECTED:
                            // Shows the name from the latest MESSAGE_DEVICE_NAME. If that message
                            // arrives after this one, the previous name, or the empty string, is
                            // shown and saved.
                            titleLeftText.setText("connected to ");
                            titleLeftText.append(connectedDeviceName);
                            // Resets the display until the first MESSAGE_READ arrives.
                            weightText.setText("000.000");
                            SharedPreferences.Editor editor = App.prefs.edit();
                            editor.putString(AppConstants.defaultDeviceNameKey, connectedDeviceName);
                            // This state message must carry the BluetoothDevice in msg.obj. The
                            // address saved from it is what onResume reconnects to.
                            deviceAddress = ((BluetoothDevice) msg.obj).getAddress();
                            editor.putString(AppConstants.defaultDeviceAddressKey, deviceAddress);
                            editor.commit();
                            break;
                        case BluetoothConnectionService.STATE_CONNECTING:
                            titleLeftText.setText("connecting");
                            break;
                        case BluetoothConnectionService.STATE_LISTEN:
                        case BluetoothConnectionService.STATE_NONE:
                            titleLeftText.setText("not connected");
                            break;
                    }
                    break;
                case MESSAGE_READ:
                    // arg1 is the count of valid bytes, and any bytes after it in the buffer are
                    // ignored. Decoding uses the platform default charset.
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    final String readMessage = new String(readBuf, 0, msg.arg1);
                    // For example, the reading "  12.345   kg\r\n" becomes " 12.345 kg ": each run
                    // of whitespace collapses to one space, but the ends are not trimmed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Collapse runs of whitespace in the received weight
                            weightText.setText(readMessage.replaceAll("\\s+", " "));
                        }
                    });

                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    connectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    Toast.makeText(getApplicationContext(), "Connected to " + connectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_TOAST:
                    // Shows whatever text the service put under the TOAST key.
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
