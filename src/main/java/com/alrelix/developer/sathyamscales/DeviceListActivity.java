/*
 * Lets the user pick a scale: paired devices are listed once at creation, and the scan button
 * fills a second list from discovery broadcasts. Both lists keep entries in the form name,
 * newline, address. Choosing an entry in either list ends the activity with OK and the address cut
 * from the end of the entry. The broadcast receiver is registered in onCreate and unregistered in
 * onDestroy, and discovery is stopped whenever the activity returns or is destroyed.
 */
package com.alrelix.developer.sathyamscales;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.a.a.aa;
import com.alrelix.developer.sathyamscales.utils.AppConstants;

/**
 * Lists the paired devices and the devices that a scan finds. The chosen device's hardware
 * address is returned under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Filled by the receiver during a scan and emptied at the start of each scan.
     */
    private ArrayAdapter<String> newDevices;

    /**
     * Adds each device that the scan finds to the list of new devices.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A found device is added in the same name-newline-address form as a paired one, so
            // onItemClick can cut the address from either list. A device found twice is added
            // twice, and a device without a name shows as the text null.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                newDevices.add(device.getName() + "\n" + device.getAddress());
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // The scan button is disabled in onClick and comes back only here, so only one
                // scan runs per press.
                findViewById(R.id.btn_scan).setEnabled(true);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Do scan
        v.setEnabled(false);
        newDevices.clear();
        // A running discovery is cancelled before the new one starts, restarting the scan from the
        // beginning.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Discovery is stopped before returning, as it would otherwise keep running while the main
        // screen connects.
        bluetoothAdapter.cancelDiscovery();
        // Each entry ends with the 17-character hardware address.
        String info = (String) parent.getItemAtPosition(position);
        Intent intent = new Intent();
        // The address has 17 characters: six two-digit hex pairs and five colons. For the entry
        // Scale, newline, 00:11:22:33:44:55, which is 23 characters long, substring(6) yields the
        // address.
        intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate with the shared token, as in the other activities.
        aa.a(getApplication(), AppConstants.token);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_list);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ArrayAdapter<String> pairedDevices = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1);
        // Read only once, so a device paired while this screen is open does not appear until it is
        // reopened.
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            pairedDevices.add(device.getName() + "\n" + device.getAddress());
        }
        newDevices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);

        ListView pairedList = findViewById(R.id.lv_paired_devices);
        pairedList.setAdapter(pairedDevices);
        // Both lists share this one listener, which works for either because the entries have the
        // same form.
        pairedList.setOnItemClickListener(this);
        ListView newList = findViewById(R.id.lv_new_devices);
        newList.setAdapter(newDevices);
        newList.setOnItemClickListener(this);
        findViewById(R.id.btn_scan).setOnClickListener(this);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Must stay paired with unregisterReceiver in onDestroy; the receiver touches newDevices
        // and the scan button of this activity.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Discovery is also stopped here in case the user leaves without choosing a device.
        bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(receiver);
    }
}
