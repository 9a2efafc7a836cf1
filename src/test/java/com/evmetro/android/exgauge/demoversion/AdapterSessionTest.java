/*
 * Robolectric tests that run the app from launch through device choice and the adapter session,
 * using the helpers in AppTestBase. Each session test wires an Elm327StandIn to the socket, taps
 * the device in the list and polls until a dialog or toast appears. It then checks the protocol
 * shown in textView1 and the exact commands the app wrote, as collected in sent. The other tests
 * cover the device list on its own, a held connect, a dropped link and a cancelled list.
 */
package com.evmetro.android.exgauge.demoversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import elm327.Elm327StandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth link and the adapter session, against the ELM327 stand-in. */
public class AdapterSessionTest extends AppTestBase {

    /** A car that reports PIDs 01-20 as the 01 00 bitmap BE 3F B8 13 says, with RPM and speed. */
    private static Elm327StandIn car(int protocol) {
        return new Elm327StandIn(protocol, true).pid(0x00, 0xBE, 0x3F, 0xB8, 0x13)
                .pid(0x0C, 0x1A, 0xF8).pid(0x0D, 0x32);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
    }

    private void runSession(Elm327StandIn standIn, String status, int dialog) throws Exception {
        // Launches with Bluetooth on, then waits up to runUntil's ten-second limit for the
        // dialog's text before checking the status line.
        launch(true);
        pairAdapter(standIn);
        chooseDevice(true);
        runUntil("the setup's dialog", () -> string(dialog).equals(dialogText()));
        assertEquals(status, status());
    }

    @Test
    public void connectFromTheDrawer() throws Exception {
        launch(true);
        pairAdapter(null);
        // Holds the socket's connect so the connecting subtitle can be checked before the link
        // comes up.
        socket.blockConnect();
        DeviceListActivity list = chooseDevice(true);
        // The row text is the name and address on two lines, as DeviceListActivity.addDevice
        // builds it.
        assertEquals("OBDII\n" + ADDRESS, ((ListView) list.findViewById(R.id.devices)).getAdapter().getItem(0));
        assertEquals(string(R.string.title_connecting), subtitle());

        // The ConnectThread now finishes, and its state messages reach MainActivity once runUntil
        // idles the main looper.
        socket.unblockConnect();
        runUntil("connected", () -> string(R.string.connect_to_obdii_adapter).equals(subtitle()));
        assertTrue(ShadowToast.showedToast("Connected to OBDII"));
    }

    @Test
    public void scanAddsTheDevicesFound() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Runs the device list on its own, with no MainActivity and no paired devices, so the only
        // row comes from the broadcast.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        list.findViewById(R.id.button_scan).performClick();
        assertTrue(adapter.isDiscovering());

        BluetoothDevice found = adapter.getRemoteDevice(ADDRESS);
        shadowOf(found).setName("OBDII");
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // The receiver runs on the main looper, so the row is added only after idle.
        idle();
        ListView devices = list.findViewById(R.id.devices);
        assertEquals(1, devices.getAdapter().getCount());
        shadowOf(devices).performItemClick(0);
        // The tap cancels discovery before finishing.
        assertFalse(adapter.isDiscovering());
        assertEquals(ADDRESS, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void sessionSetsUpTheAdapterAndShowsItsProtocol() throws Exception {
        runSession(car(Elm327StandIn.CAN_11_500), "OBDII STD: ISO 15765-4 CAN11/500", R.string.dialog_buy_pro_version);
        // The commands must appear in this order, each ended by a carriage return, at the very
        // start of what the app wrote.
        assertTrue(sent.toString().startsWith(
                "AT M1\rAT H1\rAT SP0\r01 00\rAT DP\rATfcsd300020\rATfcsm2\rAT CAF1\r"));
    }

    @Test
    public void can29RepliesAreParsed() throws Exception {
        runSession(car(Elm327StandIn.CAN_29_500), "OBDII STD: ISO 15765-4 CAN29/500", R.string.dialog_buy_pro_version);
    }

    @Test
    public void j1850RepliesAreParsed() throws Exception {
        runSession(car(Elm327StandIn.SAE_J1850_PWM), "OBDII STD: SAE J1850 PWM", R.string.dialog_buy_pro_version);
        // Not CAN: no flow control, CAN auto-format off.
        assertTrue(sent.toString().contains("AT DP\rAT H1\rAT H1\rAT CAF0\r"));
    }

    @Test
    public void allZeroBitmapShowsTheNoSensorDialog() throws Exception {
        // A bitmap of all zero bytes ends the session in the no-sensor dialog instead.
        runSession(new Elm327StandIn(Elm327StandIn.CAN_11_500, true).pid(0x00, 0, 0, 0, 0),
                "OBDII STD: ISO 15765-4 CAN11/500", R.string.dialog_not_support_any_sensor);
    }

    @Test
    public void noDataGivesTheNoDataToast() throws Exception {
        // Holds the bitmap only, so 01 0D gets NO DATA.
        runSession(new Elm327StandIn(Elm327StandIn.CAN_11_500, true).pid(0x00, 0xBE, 0x3F, 0xB8, 0x13),
                "OBDII STD: ISO 15765-4 CAN11/500", R.string.dialog_buy_pro_version);
        runUntil("the no-data toast", () -> ShadowToast.showedToast(string(R.string.no_data)));
    }

    @Test
    public void noCarGivesTheNotConnectedToast_andTheSetupStartsAgain() throws Exception {
        launch(true);
        pairAdapter(new Elm327StandIn(Elm327StandIn.CAN_11_500, false));
        chooseDevice(true);
        // Seeing AT SP0 twice shows that the setup ran again.
        runUntil("the setup sent again", () -> count("AT SP0\r") >= 2);
        assertTrue(ShadowToast.showedToast(string(R.string.not_connected)));
        // A count of zero for AT DP means no pass of the setup got beyond 01 00, where the first
        // session test shows AT DP following.
        assertEquals(0, count("AT DP"));
    }

    @Test
    public void lostConnectionThenFailedReconnectToastAndShowNotConnected() throws Exception {
        launch(true);
        pairAdapter(null);
        chooseDevice(true);
        runUntil("connected", () -> string(R.string.connect_to_obdii_adapter).equals(subtitle()));
        // Closing the feeder ends the stream the app reads, so ConnectedThread's loop ends and the
        // link is reported lost.
        feeder.close();
        runUntil("the loss and not connected", () -> ShadowToast.showedToast("Device connection was lost")
                && string(R.string.title_not_connected).equals(subtitle()));

        // The lost link's socket is closed, so connecting again fails.
        chooseDevice(true);
        runUntil("the failure and not connected", () -> ShadowToast.showedToast("Unable to connect device")
                && string(R.string.title_not_connected).equals(subtitle()));
    }

    @Test
    public void cancelledDeviceListConnectsNothing() throws Exception {
        launch(true);
        pairAdapter(car(Elm327StandIn.CAN_11_500));
        chooseDevice(false);
        // Gives any background connect time to act before the checks; sent stays empty only if
        // nothing was ever written.
        Thread.sleep(200);
        idle();
        assertEquals(string(R.string.title_not_connected), subtitle());
        assertFalse(ShadowToast.showedToast("Connected to OBDII"));
        assertEquals("", sent.toString());
    }
}
