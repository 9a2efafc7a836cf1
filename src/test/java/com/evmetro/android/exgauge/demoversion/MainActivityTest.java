/*
 * Drives MainActivity under Robolectric through start, drawer navigation, list pages, the demo
 * loop and the exit dialog, using the activity, controller and helpers inherited from AppTestBase.
 * Only the start test calls launch(false) and answers the enable-Bluetooth request itself; every
 * other test calls launch(true) before picking a drawer item. assertList gathers the common list
 * check: pick an item, count the rows, and require each row's gauge view to be visible and of the
 * expected class. Values read after the main looper is advanced show what the demo loop has
 * written to the rows.
 */
package com.evmetro.android.exgauge.demoversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsToolbarAndStartPicture_andAsksToEnableBluetooth() {
        launch(false);
        assertEquals(string(R.string.app_name), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView_start2).getVisibility());

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // No subtitle yet while the request is unanswered.
        assertNull(subtitle());
        // OK sets up the link, which starts listening when the activity resumes.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        // Pausing and resuming after OK makes the resume step run with the link set up.
        controller.pause().resume();
        idle();
        assertEquals(string(R.string.title_not_connected), subtitle());
    }

    @Test
    public void fuelTrimShowsFourRows_andTheDemoLoopStepsTheFirstThree() {
        assertList(R.id.nav_fuel_trim, 4, R.id.fueltrim_gauge, FuelTrimGaugeView.class);
        // A chosen list hides the start picture, as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageView_start2).getVisibility());
        // After one simulated second the first three rows hold these values and the fourth is
        // still empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("-17.0", rowValue(0));
        assertEquals("22.0", rowValue(1));
        assertEquals("33.0", rowValue(2));
        assertEquals("", rowValue(3));
    }

    @Test
    public void o2SensorShowsEightRows() {
        assertList(R.id.nav_o2_sensor, 8, R.id.o2sensor_gauge, O2SensorGaugeView.class);
    }

    @Test
    public void afRatioShowsNineRows() {
        assertList(R.id.nav_af_ratio, 9, R.id.airfuelratio_gauge, AirFuelRatioGaugeView.class);
    }

    @Test
    public void catalystShowsFourRows() {
        assertList(R.id.nav_catalyst, 4, R.id.catalysttemp_gauge, CatalystTempGauge.class);
    }

    @Test
    public void temperatureShowsFourRows() {
        assertList(R.id.nav_temperature, 4, R.id.coolanttemp_gauge, CoolantTempGaugeView.class);
    }

    @Test
    public void moreCyclesThroughFourPages() {
        launch(true);
        // Five entries: the fifth repeats the first, so a pick after page four wraps back to page
        // one.
        int[][] pages = {
                {R.id.odometer_gauge, R.id.speedometer_gauge, R.id.percent_gauge},
                {R.id.mafrate_gauge, R.id.percent_gauge, R.id.runtime_gauge},
                {R.id.percent_gauge, R.id.barometric_gauge, R.id.fuelrail_gauge},
                {R.id.percent_gauge, R.id.fuelrate_gauge, R.id.timingadvance_gauge},
                {R.id.odometer_gauge, R.id.speedometer_gauge, R.id.percent_gauge}};
        for (int[] page : pages) {
            pick(R.id.nav_more);
            assertEquals(page.length, rowCount());
            for (int row = 0; row < page.length; row++) {
                assertEquals(View.VISIBLE, rowGauge(row, page[row]).getVisibility());
            }
        }
        // Page 1 is animated: RPM steps from 2200 by 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One step in one second: 2200 + 100 = 2300.
        assertEquals("2300.0", rowValue(0));
    }

    @Test
    public void scrolledRowsShowTheirOwnGauge() {
        launch(true);
        pick(R.id.nav_more);
        ListView list = activity.findViewById(R.id.listView1);
        int[] page = {R.id.odometer_gauge, R.id.speedometer_gauge, R.id.percent_gauge};
        for (int row = 0; row < page.length; row++) {
            // One row high, so each row takes the view that the row before it left.
            list.setSelection(row);
            // Measured and laid out by hand at 480 by 100, so the selection is applied with one
            // row on screen.
            list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 100);
            assertEquals(row, list.getFirstVisiblePosition());
            // Passes only if the reused view was switched to this row's gauge and made visible.
            assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(page[row]).getVisibility());
        }
    }

    @Test
    public void theDemoLoopEndsWithTheActivity() {
        launch(true);
        pick(R.id.nav_fuel_trim);
        // The adapter's items are the Gauge objects the rows show.
        Gauge first = (Gauge) ((ListView) activity.findViewById(R.id.listView1)).getAdapter().getItem(0);
        String shown = first.getStrValue();
        controller.pause().stop().destroy();
        controller = null;
        // Two simulated seconds after destroy; an unchanged value shows the loop no longer writes
        // to the gauge.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(shown, first.getStrValue());
    }

    @Test
    public void aboutShowsTheAboutDialog() {
        launch(true);
        pick(R.id.nav_about);
        assertEquals(string(R.string.about_text), dialogText());
    }

    @Test
    public void backClosesTheDrawer_thenYesInTheExitDialogFinishes() {
        launch(true);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // Closing animates: up to 200 steps of 16 ms (3.2 s) of scroll and looper time, until the
        // drawer is shut.
        for (int i = 0; i < 200 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back only closes the drawer; no dialog yet.
        assertNull(dialogText());

        activity.onBackPressed();
        assertEquals(string(R.string.exit_msg), dialogText());
        // The positive button is the exit dialog's yes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    private void assertList(int itemId, int rows, int gaugeViewId, Class<?> gaugeClass) {
        launch(true);
        pick(itemId);
        assertEquals(rows, rowCount());
        for (int row = 0; row < rows; row++) {
            View gauge = rowGauge(row, gaugeViewId);
            assertTrue(gaugeClass.isInstance(gauge));
            assertEquals(View.VISIBLE, gauge.getVisibility());
        }
    }
}
