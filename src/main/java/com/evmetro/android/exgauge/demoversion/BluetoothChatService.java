/*
 * Keeps one Bluetooth serial link at a time and reports on it through the Handler given to the
 * constructor. connect starts a ConnectThread. Once that thread's socket connects, it calls
 * connected under the service's lock, which swaps in a ConnectedThread to read replies, while
 * write sends bytes on the caller's thread. mState and the two thread fields are guarded by the
 * service's monitor, and every state change goes through setState. start and stop close any open
 * socket, and the threads then end without reporting because failed ignores threads that are no
 * longer current.
 */
package com.evmetro.android.exgauge.demoversion;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial (SPP) link to the ELM327 adapter: a thread that connects to the device and a thread that
 * reads its replies. State changes, replies and errors go to the Handler as MainActivity's
 * MESSAGE_* messages.
 */
public class BluetoothChatService {
    private static final String TAG = "BluetoothChatService";

    /**
     * The UUID that both the secure and the insecure RFCOMM sockets connect to.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // States as MainActivity reads them
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * One of the STATE_ values, read and written only while holding this object's monitor.
     */
    private int mState;

    public BluetoothChatService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
        mState = STATE_NONE;
    }

    /**
     * Sets the state and tells the Handler, with the new state in arg1.
     */
    private synchronized void setState(int state) {
        mState = state;
        // Always called with the lock held, so the messages leave in the same order the states are
        // set.
        mHandler.obtainMessage(MainActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Ends any connect or connected thread and waits for a device to be picked.
     */
    public synchronized void start() {
        cancelThreads();
        setState(STATE_LISTEN);
    }

    /**
     * Opens the SPP socket to the device on a background thread.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // Closing the old sockets first means a second connect call abandons the earlier attempt
        // instead of running two attempts side by side.
        cancelThreads();
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        // This is set after start, but ConnectThread can only report through synchronized code
        // that waits for this method to return, so STATE_CONNECTING always reaches the Handler
        // before STATE_CONNECTED or a failure.
        setState(STATE_CONNECTING);
    }

    /**
     * Runs with the lock held, called from ConnectThread.run; the device name message goes out
     * before STATE_CONNECTED.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        send(MainActivity.MESSAGE_DEVICE_NAME, MainActivity.DEVICE_NAME, device.getName());

        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            // Bytes written while the link is not connected are dropped without any report.
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        // The write runs outside the lock so a blocking socket write cannot stall connect, stop or
        // getState; any IOException it raises is only logged.
        r.write(out);
    }

    /**
     * Sends the Handler a message whose Bundle holds one string.
     */
    private void send(int what, String key, String value) {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Called only from synchronized methods. Closing a socket makes the thread blocked on it fail
     * out of connect or read, and by the time that thread calls failed, its field here is null or
     * replaced.
     */
    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Tells the Handler why the link failed and waits for a device again.
     */
    private synchronized void failed(Thread thread, String reason) {
        // A thread that was cancelled has been replaced; it reports nothing.
        if (thread != mConnectThread && thread != mConnectedThread) return;
        mConnectThread = null;
        mConnectedThread = null;
        // reason becomes the toast text, and the state falls back to STATE_LISTEN, the same state
        // start() leaves.
        send(MainActivity.MESSAGE_TOAST, MainActivity.TOAST, reason);
        setState(STATE_LISTEN);
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private final boolean mmSecure;
        /**
         * Declared volatile because cancel() may run on the thread calling cancelThreads while
         * run() is still assigning the socket.
         */
        private volatile BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            mmSecure = secure;
        }

        @Override
        public void run() {
            // Discovery slows the connection down.
            mAdapter.cancelDiscovery();
            try {
                mmSocket = mmSecure ? mmDevice.createRfcommSocketToServiceRecord(SPP_UUID)
                        : mmDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                mmSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "connect failed", e);
                cancel();
                failed(this, "Unable to connect device");
                return;
            }
            synchronized (BluetoothChatService.this) {
                // cancelThreads may have run during the blocking connect, before mmSocket was set.
                // The check under the lock catches that case and closes the socket that connected
                // anyway.
                if (mConnectThread != this) {
                    cancel();
                    return;
                }
                connected(mmSocket, mmDevice);
            }
        }

        void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close of connect socket failed", e);
            }
        }
    }

    /**
     * Collects the adapter's bytes up to its '>' prompt and hands on each reply, spaces removed.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
        }

        @Override
        public void run() {
            StringBuilder reply = new StringBuilder();
            try {
                mmInStream = mmSocket.getInputStream();
                int b;
                // Reads one byte at a time; a return of -1 means the stream has ended.
                while ((b = mmInStream.read()) != -1) {
                    if (b == '>') {
                        // For example, the bytes of "41 0D 32", two carriage returns and '>' are
                        // sent as "410D32" followed by the two carriage returns: spaces go,
                        // everything else stays, and the prompt only ends the reply.
                        send(MainActivity.MESSAGE_READ, MainActivity.DATA_IN, reply.toString());
                        reply.setLength(0);
                    } else if (b != ' ') {
                        // Each byte becomes one char by its value, so bytes above 127 map to
                        // Latin-1 characters.
                        reply.append((char) b);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "disconnected", e);
            }
            // Reached on end of stream, on a read error, or on a close from cancelThreads; failed
            // filters out the last case.
            cancel();
            failed(this, "Device connection was lost");
        }

        /**
         * Synchronized on this thread object so that concurrent callers of the service's write
         * cannot interleave their bytes; the output stream is fetched on first use.
         */
        synchronized void write(byte[] buffer) {
            try {
                if (mmOutStream == null) mmOutStream = mmSocket.getOutputStream();
                mmOutStream.write(buffer);
                mmOutStream.flush();
            } catch (IOException e) {
                // A failed write leaves the state unchanged; a lost link is reported only when the
                // read loop ends.
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close of connected socket failed", e);
            }
        }
    }
}
