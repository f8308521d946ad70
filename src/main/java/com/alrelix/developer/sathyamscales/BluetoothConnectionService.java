/*
 * Runs one Bluetooth link to the scale through three worker threads that share the service's state
 * and thread fields under its monitor. start() keeps an AcceptThread listening, and connect()
 * starts a ConnectThread. Either path ends in connected(), which cancels everything else and hands
 * the socket to a ConnectedThread that forwards incoming bytes to the handler. When a live thread
 * fails, failed() reports it and calls start() to listen again. Every state change is posted to
 * the handler, so the activity only ever sees states through messages.
 */
package com.alrelix.developer.sathyamscales;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alrelix.developer.sathyamscales.utils.AppLog;

import static com.alrelix.developer.sathyamscales.BluetoothReceiverActivity.DEVICE_NAME;
import static com.alrelix.developer.sathyamscales.BluetoothReceiverActivity.MESSAGE_DEVICE_NAME;
import static com.alrelix.developer.sathyamscales.BluetoothReceiverActivity.MESSAGE_READ;
import static com.alrelix.developer.sathyamscales.BluetoothReceiverActivity.MESSAGE_STATE_CHANGE;
import static com.alrelix.developer.sathyamscales.BluetoothReceiverActivity.MESSAGE_TOAST;
import static com.alrelix.developer.sathyamscales.BluetoothReceiverActivity.TOAST;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps one RFCOMM (serial-port profile) connection to the scale. It listens for an incoming
 * connection, connects to a chosen device, reads what the scale sends and writes commands to it,
 * each on its own thread, and reports to the activity's handler.
 */
public class BluetoothConnectionService {
    /**
     * Service name under which the listening socket is registered; only the accept side uses it.
     */
    private static final String NAME = "BluetoothScale";
    /**
     * Both the listening and the outgoing socket use this record, and the tests build their shadow
     * socket from the same string, so the two must change together.
     */
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // States, as BluetoothReceiverActivity reads them
    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter adapter;
    private final Handler handler;
    /**
     * These three fields and state are read and replaced only under this service's monitor. A
     * thread compares itself with its field to learn whether it has been superseded or cancelled.
     */
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private int state = STATE_NONE;

    /**
     * The context is not read; the adapter is taken once from getDefaultAdapter.
     */
    public BluetoothConnectionService(Context context, Handler handler) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * The connected device goes in obj with state 3 (connected).
     */
    private synchronized void setState(int state, BluetoothDevice device) {
        // The new state goes in arg1 and arg2 is an unused -1. The handler learns the state only
        // from this message, so every state change must pass through here.
        this.state = state;
        handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1, device).sendToTarget();
    }

    /**
     * The text goes in the message's data bundle under key, for example the device name under
     * DEVICE_NAME, rather than in obj.
     */
    private void sendText(int what, String key, String text) {
        Message msg = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Drops the connection, or the attempt at one.
     */
    private synchronized void cancelConnection() {
        // Each field is set to null after cancel, and that matters: failed() compares the
        // reporting thread with these fields, so a thread cancelled here finds no match and ends
        // without a toast or a restart.
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /**
     * Drops any connection and listens for an incoming one.
     */
    public synchronized void start() {
        cancelConnection();
        // An accept thread that is already running is kept, so calling start() again does not open
        // a second server socket.
        if (acceptThread == null) {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
        setState(STATE_LISTEN, null);
    }

    /**
     * Drops any connection in progress and connects to the device. The app keeps one connection,
     * so requestCode is not read.
     */
    public synchronized void connect(BluetoothDevice device, int requestCode) {
        // The accept thread keeps listening while the outgoing attempt runs; whichever side
        // reaches connected() first cancels the other.
        cancelConnection();
        connectThread = new ConnectThread(device);
        connectThread.start();
        setState(STATE_CONNECTING, null);
    }

    /**
     * Drops the connection, or the attempt at one, and stops listening.
     */
    private synchronized void cancelAll() {
        cancelConnection();
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
    }

    /**
     * cancelAll closes the server socket, which makes the accept loop's blocked accept() throw and
     * end. The connect thread has already cleared its own field, so its fresh socket is not closed
     * here.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelAll();
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        sendText(MESSAGE_DEVICE_NAME, DEVICE_NAME, device.getName());
        setState(STATE_CONNECTED, device);
    }

    /**
     * Reports a failed or lost connection and listens again, unless the thread was cancelled on
     * purpose.
     */
    private synchronized void failed(Thread thread, String text) {
        // A thread that was cancelled on purpose no longer matches either field, so its closing
        // error is dropped here.
        if (thread != connectThread && thread != connectedThread) {
            return;
        }
        sendText(MESSAGE_TOAST, TOAST, text);
        // start() also cancels the failed thread, closing its socket, and posts the listen state.
        start();
    }

    /**
     * Stops listening as well as connecting, unlike start(), and posts state 0.
     */
    public synchronized void stop() {
        cancelAll();
        setState(STATE_NONE, null);
    }

    /**
     * Writes to the connected scale; does nothing when not connected.
     */
    public void write(byte[] out, int requestCode) {
        ConnectedThread thread;
        // Only the thread reference is taken under the lock and the write happens outside it, so a
        // slow write cannot block state changes. State 3 implies connectedThread is set, because
        // connected() sets both in one locked call.
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return;
            }
            thread = connectedThread;
        }
        thread.write(out);
    }

    /**
     * True while an attempt is running or a link is up; requestCode is ignored.
     */
    public synchronized boolean isBusy(int requestCode) {
        return state == STATE_CONNECTING || state == STATE_CONNECTED;
    }

    /**
     * Accepts null and only logs a failed close, so cancel paths can call it on sockets that were
     * never opened.
     */
    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            AppLog.logError("close() failed: " + e);
        }
    }

    /**
     * Waits for an incoming connection until one is made or it is cancelled.
     */
    private class AcceptThread extends Thread {
        /**
         * Stays null when listen fails; run() then skips its loop and the thread ends at once.
         */
        private BluetoothServerSocket serverSocket;

        AcceptThread() {
            try {
                serverSocket = adapter.listenUsingRfcommWithServiceRecord(NAME, SERIAL_UUID);
            } catch (IOException e) {
                AppLog.logError("listen() failed: " + e);
            }
        }

        @Override
        public void run() {
            while (serverSocket != null) {
                BluetoothSocket socket;
                try {
                    // Blocks until a peer connects. cancel() closes the server socket, which makes
                    // this throw and ends the thread through the return.
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    return;
                }
                synchronized (BluetoothConnectionService.this) {
                    // A socket accepted after this thread was replaced, or while another link is
                    // already up, is closed instead of replacing the live link.
                    if (acceptThread == this && state != STATE_CONNECTED) {
                        connected(socket, socket.getRemoteDevice());
                    } else {
                        close(socket);
                    }
                }
            }
        }

        void cancel() {
            close(serverSocket);
        }
    }

    /**
     * Makes an outgoing connection to the device.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        /**
         * Volatile because cancel() reads it from another thread while run() assigns it.
         */
        private volatile BluetoothSocket socket;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            // An ongoing discovery scan slows an outgoing connect, so it is stopped first.
            adapter.cancelDiscovery();
            try {
                socket = device.createRfcommSocketToServiceRecord(SERIAL_UUID);
                socket.connect();
            } catch (IOException e) {
                // The socket is closed before reporting; failed() then decides whether anyone
                // should hear of it.
                cancel();
                failed(this, "Unable to connect device");
                return;
            }
            synchronized (BluetoothConnectionService.this) {
                // Another connect() or stop() replaced this thread while connect() blocked, so the
                // new socket is dropped.
                if (connectThread != this) {
                    cancel();
                    return;
                }
                // The field is cleared before connected() so its cancelConnection does not close
                // the socket that was just opened.
                connectThread = null;
                connected(socket, device);
            }
        }

        void cancel() {
            close(socket);
        }
    }

    /**
     * Reads what the scale sends, and writes commands to it.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            // Each read takes at most 1024 bytes, so a longer burst from the scale reaches the
            // handler as several messages.
            byte[] buffer = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                int bytes;
                // read returns -1 when the peer closes the stream, which ends the loop just as a
                // read error does.
                while ((bytes = in.read(buffer)) != -1) {
                    // A copy, as the next read reuses the buffer before the handler runs.
                    handler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes))
                            .sendToTarget();
                }
            } catch (IOException e) {
                AppLog.logError("read failed: " + e);
            }
            // Reached on both end of stream and read error; failed() stays silent if this thread
            // was cancelled.
            failed(this, "Device connection was lost");
        }

        /**
         * Errors are only logged and the caller is not told that the bytes were lost.
         */
        void write(byte[] bytes) {
            try {
                socket.getOutputStream().write(bytes);
            } catch (IOException e) {
                AppLog.logError("write failed: " + e);
            }
        }

        void cancel() {
            close(socket);
        }
    }
}
