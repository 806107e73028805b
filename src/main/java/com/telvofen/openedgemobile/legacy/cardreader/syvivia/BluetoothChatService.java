/*
 * Manages one outgoing RFCOMM connection to a serial reader and relays everything to the handler
 * as messages. connect() starts a ConnectThread, which on success hands its socket to connected(),
 * which starts a ConnectedThread that posts each chunk read until the stream ends. Every switch
 * between threads happens under the service's lock, and each worker checks that it is still the
 * current thread before reporting. A thread cancelled by start(), stop() or a newer connect()
 * therefore ends quietly. A failed or lost connection posts what 5 and returns the service to the
 * listen state.
 */
package com.telvofen.openedgemobile.legacy.cardreader.syvivia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telvofen.openedgemobile.legacy.config.LogWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Connects to a Bluetooth serial (SPP) reader over RFCOMM and reports to the handler: what 1 is a
 * state change (arg1 0 none, 1 listen, 2 connecting, 3 connected), what 2 the bytes read (obj,
 * arg1 = count), what 4 the device name in the "deviceName" extra, sent before the connected
 * state, and what 5 a failed or lost connection.
 */
public class BluetoothChatService {

    private static final String TAG = "BluetoothChatService";

    // Serial Port Profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Receives every message; the worker threads post to it too, so it is the only channel back to
     * the activity.
     */
    private final Handler handler;
    /**
     * Non-null only while a connection attempt runs; a ConnectThread compares itself with this
     * field, under the lock, to learn whether it was superseded.
     */
    private ConnectThread connectThread;
    /**
     * Non-null only while connected; cleared under the lock when cancelled, so the cancelled
     * thread sees it is no longer current and skips reporting.
     */
    private ConnectedThread connectedThread;
    private int state;

    public BluetoothChatService(Handler handler) {
        this.handler = handler;
        state = SyviViaBluetoothActivity.STATE_NONE;
    }

    /**
     * Posts what 1 with the new state in arg1; arg2 is always -1.
     */
    private synchronized void setState(int state) {
        this.state = state;
        handler.obtainMessage(SyviViaBluetoothActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Drops any connection and waits for the next connect.
     */
    public synchronized void start() {
        cancelThreads();
        setState(SyviViaBluetoothActivity.STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device) {
        // Because this method holds the lock, the new thread cannot reach its synchronized
        // reporting block until the CONNECTING state below is posted, so that state always arrives
        // before the outcome.
        cancelThreads();
        connectThread = new ConnectThread(device);
        connectThread.start();
        setState(SyviViaBluetoothActivity.STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // connectThread is already null here because the caller clears it first, so this closes
        // only an older ConnectedThread and never the socket just handed in.
        cancelThreads();
        connectedThread = new ConnectedThread(socket);

        Message msg = handler.obtainMessage(SyviViaBluetoothActivity.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        // A device without a readable name yields an empty string, never a null extra.
        bundle.putString("deviceName", device.getName() != null ? device.getName() : "");
        msg.setData(bundle);
        handler.sendMessage(msg);

        setState(SyviViaBluetoothActivity.STATE_CONNECTED);
        // Started after the name and state messages, so the bytes a reader sends at once arrive
        // after them.
        connectedThread.start();
    }

    public synchronized void stop() {
        cancelThreads();
        setState(SyviViaBluetoothActivity.STATE_NONE);
    }

    /**
     * Not synchronized itself; every caller already holds the service lock.
     */
    private void cancelThreads() {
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
     * A connection failed or was lost: the activity is told, and the service waits again.
     */
    private void connectionEnded() {
        // Called only from the workers' synchronized blocks, so the lock is held when start()
        // runs.
        handler.obtainMessage(SyviViaBluetoothActivity.MESSAGE_TOAST).sendToTarget();
        start();
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private BluetoothSocket socket;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            // Null when the device has no Bluetooth support; the connection is still attempted.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            try {
                // Discovery slows a connection down.
                if (adapter != null) {
                    adapter.cancelDiscovery();
                }
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks until the link is up or fails; cancel() closing the socket from another
                // thread makes it throw.
                socket.connect();
            } catch (IOException | SecurityException e) {
                LogWriter.logInfo(TAG, "connect failed: " + e.getMessage());
                // Closes a half-created socket; socket stays null if creating it threw.
                cancel();
                synchronized (BluetoothChatService.this) {
                    // A cancelled thread is no longer current and reports nothing, so stop()
                    // produces no failure message.
                    if (connectThread == this) {
                        connectThread = null;
                        connectionEnded();
                    }
                }
                return;
            }

            synchronized (BluetoothChatService.this) {
                if (connectThread != this) {
                    // stop() or a newer connect() took over meanwhile
                    cancel();
                    return;
                }
                // Cleared before connected(), whose cancelThreads() would otherwise close the
                // socket this thread is handing over.
                connectThread = null;
                connected(socket, device);
            }
        }

        void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                LogWriter.logInfo(TAG, "close failed: " + e.getMessage());
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            // A read returns at most 1024 bytes and may return fewer, so one reader record can
            // arrive in several what 2 messages.
            byte[] buffer = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                int count;
                // read returns -1 at the end of the stream, which leaves the loop and is then
                // reported like a lost link.
                while ((count = in.read(buffer)) >= 0) {
                    // A copy, since the next read reuses the buffer before the handler runs.
                    handler.obtainMessage(SyviViaBluetoothActivity.MESSAGE_READ, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
                }
            } catch (IOException e) {
                LogWriter.logInfo(TAG, "read failed: " + e.getMessage());
            }
            synchronized (BluetoothChatService.this) {
                // Reading ends by end of stream or by an exception, including the one cancel()
                // causes; only a still-current thread reports it.
                if (connectedThread == this) {
                    connectedThread = null;
                    connectionEnded();
                }
            }
        }

        void cancel() {
            // A read blocked on a stream that close() does not end stops on the interrupt.
            interrupt();
            try {
                socket.close();
            } catch (IOException e) {
                LogWriter.logInfo(TAG, "close failed: " + e.getMessage());
            }
        }
    }
}
