/*
 * Drives the main screen against a Robolectric shadow scale: choosing a device from the list,
 * scanning, the location permission, reconnecting on resume, reading weights, sending tare, and
 * failed or lost links. Each test reaches a known link status by polling the status text while the
 * service's threads post to the main looper. The shadow socket's input feeder plays the scale's
 * output, and its output sink collects what the app writes.
 */
package com.alrelix.developer.sathyamscales;

import static com.alrelix.developer.sathyamscales.AppStarter.idleUntil;
import static com.alrelix.developer.sathyamscales.AppStarter.laterStart;
import static com.alrelix.developer.sathyamscales.AppStarter.menu;
import static com.alrelix.developer.sathyamscales.AppStarter.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.alrelix.developer.sathyamscales.utils.AppConstants;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

/**
 * The scale is a shadow device; its RFCOMM socket carries what the scale sends and receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleConnectionTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private BluetoothAdapter adapter;
    private BluetoothDevice scale;
    /**
     * Built from the same device and record string as the service's socket, so the tests can feed
     * and read the scale's side through it.
     */
    private BluetoothSocket rfcomm;
    private ShadowBluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        adapter = BluetoothAdapter.getDefaultAdapter();
        scale = adapter.getRemoteDevice(ADDRESS);
        shadowOf(scale).setName("Scale");
        rfcomm = scale.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket = shadowOf(rfcomm);
    }

    /**
     * The device list opens only after coarse location has been granted; see the permission test.
     */
    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static DeviceListActivity openDeviceList(BluetoothReceiverActivity main) {
        // The list is started for a result, so the intent is taken from the started-for-result
        // record rather than the plain started-activity queue.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
    }

    /**
     * Chooses the first entry of the list and hands the result back to the main screen.
     */
    private static void choose(BluetoothReceiverActivity main, DeviceListActivity list, int listId) {
        // Clicking the first entry must finish the list with OK; the result intent is then handed
        // to the main screen as if the list had returned.
        shadowOf((ListView) list.findViewById(listId)).performItemClick(0);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(main).receiveResult(list.getIntent(), Activity.RESULT_OK, shadowOf(list).getResultIntent());
    }

    private static void awaitStatus(BluetoothReceiverActivity main, String status) throws InterruptedException {
        // Polls because the status changes only after the service thread posts a state message to
        // the main looper.
        idleUntil(() -> text(main, R.id.title_right_text).equals(status));
        assertEquals(status, text(main, R.id.title_right_text));
    }

    /**
     * Starts with a saved scale, which the main screen reconnects to a second after it resumes.
     */
    private ActivityController<BluetoothReceiverActivity> connectedMain() throws Exception {
        App.prefs.edit().putString(AppConstants.defaultDeviceAddressKey, ADDRESS).commit();
        ActivityController<BluetoothReceiverActivity> controller = laterStart();
        // A second of looper time lets the main screen's delayed reconnect to the saved address
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitStatus(controller.get(), "connected to Scale");
        return controller;
    }

    @Test
    public void connectItemListsPairedDevicesAndConnectsTheChosenOne() throws Exception {
        grantLocation();
        shadowOf(adapter).setBondedDevices(Collections.singleton(scale));
        BluetoothReceiverActivity main = laterStart().get();
        // Holding connect open keeps the service in the connecting state long enough for the
        // status to be seen.
        socket.blockConnect();

        menu(main, R.id.insecure_connect_scan);
        choose(main, openDeviceList(main), R.id.lv_paired_devices);
        awaitStatus(main, "connecting");
        socket.unblockConnect();
        awaitStatus(main, "connected to Scale");
        // Once connected the weight shows 000.000, and both the address and the name are saved for
        // the next start.
        assertEquals("000.000", text(main, R.id.tv_weight));
        assertEquals(ADDRESS, App.prefs.getString(AppConstants.defaultDeviceAddressKey, ""));
        assertEquals("Scale", App.prefs.getString(AppConstants.defaultDeviceNameKey, ""));
    }

    @Test
    public void scanAddsFoundDevicesThatCanBeChosen() throws Exception {
        grantLocation();
        BluetoothReceiverActivity main = laterStart().get();
        menu(main, R.id.insecure_connect_scan);
        DeviceListActivity list = openDeviceList(main);

        list.findViewById(R.id.btn_scan).performClick();
        assertTrue(adapter.isDiscovering());
        // Broadcasts stand in for discovery: one found device, then discovery finished, which
        // re-enables the scan button.
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scale));
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.findViewById(R.id.btn_scan).isEnabled());

        choose(main, list, R.id.lv_new_devices);
        // Choosing an entry stops the discovery that the scan started.
        assertFalse(adapter.isDiscovering());
        awaitStatus(main, "connected to Scale");
    }

    @Test
    public void locationPermissionIsAskedAndOnlyAGrantOpensTheList() throws Exception {
        BluetoothReceiverActivity main = laterStart().get();

        menu(main, R.id.insecure_connect_scan);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);
        // The system's permission dialog, not the device list
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        // A denial shows a toast and opens no list. The later grant with the same request code
        // opens the list.
        main.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied to find device", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        main.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        openDeviceList(main);
    }

    @Test
    public void resumeDoesNotReconnectWhileConnected() throws Exception {
        ActivityController<BluetoothReceiverActivity> controller = connectedMain();

        // A second connect would reuse the closed socket and fail.
        controller.pause().resume();
        // Pausing and resuming must not start another connect while the link is up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("connected to Scale", text(controller.get(), R.id.title_right_text));
    }

    @Test
    public void scaleReadingsShowWithWhiteSpaceCollapsed() throws Exception {
        BluetoothReceiverActivity main = connectedMain().get();

        // From two leading spaces, 012.345, one space and CR LF, the shown text is one space,
        // 012.345 and one space: each run of white space, line ends included, collapses to a
        // single space.
        socket.getInputStreamFeeder().write("  012.345 \r\n".getBytes());
        idleUntil(() -> !text(main, R.id.tv_weight).equals("000.000"));
        assertEquals(" 012.345 ", text(main, R.id.tv_weight));
    }

    @Test
    public void tareSendsTWhenConnectedAndNothingOtherwise() throws Exception {
        laterStart().get().findViewById(R.id.btn_tare).performClick();
        assertEquals("not connected", ShadowToast.getTextOfLatestToast());
        // Before any link the tare button only shows a toast and writes nothing to the scale.
        assertEquals(0, socket.getOutputStreamSink().available());

        connectedMain().get().findViewById(R.id.btn_tare).performClick();
        // Once connected, tare writes exactly one byte, T.
        assertEquals(1, socket.getOutputStreamSink().available());
        assertEquals('T', socket.getOutputStreamSink().read());
    }

    @Test
    public void failedConnectSaysSoAndReturnsToNotConnected() throws Exception {
        // Robolectric fails the connect of a closed socket.
        rfcomm.close();
        // With the address saved, the delayed reconnect hits the closed socket and fails.
        App.prefs.edit().putString(AppConstants.defaultDeviceAddressKey, ADDRESS).commit();
        BluetoothReceiverActivity main = laterStart().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        idleUntil(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Unable to connect device", ShadowToast.getTextOfLatestToast());
        // After the failure the service listens again, and the status reads not connected.
        assertEquals("not connected", text(main, R.id.title_right_text));
    }

    @Test
    public void lostConnectionSaysSoAndClosingSwitchesBluetoothOff() throws Exception {
        ActivityController<BluetoothReceiverActivity> controller = connectedMain();

        // Closing the feeder ends the scale's stream, so the read loop sees end of stream and
        // reports a lost link.
        socket.getInputStreamFeeder().close();
        idleUntil(() -> "Device connection was lost".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
        assertEquals("not connected", text(controller.get(), R.id.title_right_text));

        // Destroying the main screen switches Bluetooth off.
        controller.destroy();
        assertFalse(adapter.isEnabled());
    }
}
