/*
 * Test base that drives MainActivity under Robolectric as a user would, holding the shared state
 * that the tests inspect. launch starts the app, pairAdapter makes the single paired device and
 * wires its socket, and chooseDevice walks the drawer and device list. Because the main looper
 * runs only when idle is called, Handler messages from the app's Bluetooth threads are delivered
 * only inside idle or runUntil. Tests call launch before pairAdapter and chooseDevice, since pick
 * needs the activity.
 */
package com.evmetro.android.exgauge.demoversion;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import elm327.Elm327StandIn;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** Starts MainActivity as the launcher does and drives it as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The one device's address, used by pairAdapter and expected in the device list's rows.
     */
    static final String ADDRESS = "00:1D:A5:68:98:8B";

    ActivityController<MainActivity> controller;
    /**
     * Null until launch runs; tearDown checks the controller for that case.
     */
    MainActivity activity;
    /** What the app wrote to the adapter. */
    final StringBuffer sent = new StringBuffer();
    /** The app's side of the adapter's replies. */
    PipedOutputStream feeder;
    /**
     * The shadow of the socket that pairAdapter creates, kept so tests can hold or release its
     * connect.
     */
    ShadowBluetoothSocket socket;

    @After
    public void tearDown() {
        // Skipped when a test never launched MainActivity, as with the device-list-only test.
        if (controller != null) controller.pause().stop().destroy();
    }

    MainActivity launch(boolean bluetoothOn) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // Uses the package's launch intent, so MainActivity starts with the same intent the
        // launcher gives.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    void idle() {
        // Runs every task queued on the main looper, including Handler messages posted from other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms for up to 10 s, idling before each check so pending messages are
        // delivered first, and fails with the given label on timeout.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(5);
        }
        fail("timed out waiting for " + what);
    }

    /** Taps a drawer item. */
    void pick(int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** The row's gauge view with that id, as the list binds it. */
    View rowGauge(int position, int gaugeViewId) {
        ListView list = activity.findViewById(R.id.listView1);
        // Builds a fresh row with no convertView, so it reflects the adapter's data at call time
        // rather than a row already on screen.
        return list.getAdapter().getView(position, null, list).findViewById(gaugeViewId);
    }

    int rowCount() {
        return ((ListView) activity.findViewById(R.id.listView1)).getAdapter().getCount();
    }

    String rowValue(int position) {
        ListView list = activity.findViewById(R.id.listView1);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.textView2)).getText().toString();
    }

    /** The text of the dialog on screen, or null. */
    String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest alert dialog is checked, and null also covers a dialog without a
        // text_about view.
        if (dialog == null || !dialog.isShowing()) return null;
        TextView text = dialog.findViewById(R.id.text_about);
        return text == null ? null : text.getText().toString();
    }

    String subtitle() {
        CharSequence subtitle = ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle();
        return subtitle == null ? null : subtitle.toString();
    }

    String string(int id) {
        return activity.getString(id);
    }

    /** Pairs the adapter and wires the stand-in, if any, to the app's Bluetooth socket. */
    BluetoothDevice pairAdapter(Elm327StandIn standIn) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("OBDII");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Uses the same device and UUID as BluetoothChatService's secure connect.
        socket = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        feeder = socket.getInputStreamFeeder();
        if (standIn != null) {
            // Copies each byte the app writes into sent, as a char, while passing it on to standIn
            // unchanged.
            InputStream recording = new FilterInputStream(socket.getOutputStreamSink()) {
                @Override
                public int read() throws IOException {
                    int c = super.read();
                    if (c != -1) sent.append((char) c);
                    return c;
                }
            };
            // With a null standIn nothing answers, and the test can write to or close feeder
            // itself.
            standIn.serve(recording, feeder);
        }
        return device;
    }

    /** Drawer "Connection", then the device list: a tap on its first row, or Back. */
    DeviceListActivity chooseDevice(boolean tap) {
        pick(R.id.nav_connection);
        // Robolectric does not start the other activity, so the result round trip is done by hand:
        // take the request, build DeviceListActivity from it, tap or press Back, and deliver the
        // result back.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        if (tap) {
            shadowOf((ListView) list.findViewById(R.id.devices)).performItemClick(0);
        } else {
            list.onBackPressed();
        }
        // The list's own result code and intent are passed along, so Back delivers RESULT_CANCELED
        // with no intent.
        shadowOf(activity).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
        return list;
    }

    int count(String command) {
        String all = sent.toString();
        int n = 0;
        // The search restarts one character after each match, so overlapping matches count; for
        // example, "AT SP0\r" sent twice gives 2.
        for (int i = all.indexOf(command); i >= 0; i = all.indexOf(command, i + 1)) n++;
        return n;
    }
}
