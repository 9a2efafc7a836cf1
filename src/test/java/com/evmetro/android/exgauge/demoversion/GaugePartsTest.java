/*
 * Checks the gauge building blocks under Robolectric: the status view's drawn text, GaugeFormulas
 * results, the PID-support bitmaps and paging of GenericGauges, and how the needle views map,
 * clamp, size and animate. RecordingCanvas keeps each drawn string and the angle of the last
 * matrix concat, and settledRotation draws frame after frame on it until that angle stops
 * changing. The needle tests rest on that helper and compare resting angles in degrees, where 90
 * is straight up. Each test builds its own views from the application context, so no state carries
 * over between tests.
 */
package com.evmetro.android.exgauge.demoversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The parts offered to callers and the rules the gauge lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class GaugePartsTest {

    /** Records the text a view draws and the last needle rotation. */
    private static class RecordingCanvas extends Canvas {
        /**
         * Strings in drawing order; the status test compares the whole list, so an extra or
         * reordered string fails it.
         */
        final List<String> texts = new ArrayList<>();
        float rotation;

        RecordingCanvas() {
            super(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Only records the string; nothing is rendered, and the other drawText overloads are
            // not captured.
            texts.add(text);
        }

        @Override
        public void concat(Matrix matrix) {
            float[] v = new float[9];
            matrix.getValues(v);
            // For a rotation by θ at uniform scale s, MSKEW_Y holds s·sinθ and MSCALE_X holds
            // s·cosθ, so atan2 gives θ whatever s is; a 90° needle gives atan2(s, 0) = 90.
            rotation = (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void statusGaugeDrawsItsNameAndValue() {
        StatusGaugeView gauge = new StatusGaugeView(context);
        gauge.setGaugeName("Battery");
        gauge.setStrValue("12.6 V");
        RecordingCanvas canvas = new RecordingCanvas();
        gauge.draw(canvas);
        assertEquals(List.of("Battery", "12.6 V"), canvas.texts);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void statusGaugeDrawsBeforeItHasAValue() {
        // Native graphics run the real drawing code; the test passes if drawing with no value set
        // throws nothing.
        new StatusGaugeView(context).draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void calcByFormula() {
        GaugeFormulas formulas = new GaugeFormulas();
        // Delta 0 demands exact results; formula 1 sends bytes 0, 128 and 255 to -100, 0 and 99,
        // so 128 is its zero point.
        assertEquals(-100, formulas.calcByFormula(1, 0), 0);
        assertEquals(0, formulas.calcByFormula(1, 128), 0);
        assertEquals(99, formulas.calcByFormula(1, 255), 0);
        // Formula 2 agrees with A/200 on both points: 180/200 = 0.9 and 67/200 = 0.335.
        assertEquals(0.9, formulas.calcByFormula(2, 180), 0);
        assertEquals(0.335, formulas.calcByFormula(2, 67), 0);
        assertEquals(0, formulas.calcByFormula(7, 180), 0);
    }

    @Test
    public void supportedPidBitmaps() {
        // The argument is the most gauges on one page; no bitmap has been set yet, so nothing is
        // supported.
        GenericGauges gauges = new GenericGauges(3);
        assertFalse(gauges.isPidSupported(1));
        gauges.setSupportedPid00(new int[] {0, 0, 0, 0});
        assertFalse(gauges.isPidSupported(1));

        gauges.setSupportedPid00(new int[] {0xBE, 0x3F, 0xB8, 0x13});
        // BE = 1011 1110: PIDs 01, 03-07; 13 = 0001 0011: PIDs 1C, 1F, 20.
        assertTrue(gauges.isPidSupported(0x01));
        assertFalse(gauges.isPidSupported(0x02));
        assertTrue(gauges.isPidSupported(0x07));
        // PID 08 is the last bit of 0xBE, which is 0.
        assertFalse(gauges.isPidSupported(0x08));
        // 0x3F = 0011 1111 covers PIDs 09-10, so 0B through 10 are set and 0C is among them.
        assertTrue(gauges.isPidSupported(0x0C));
        assertTrue(gauges.isPidSupported(0x20));
        // Only the first bitmap is kept.
        gauges.setSupportedPid00(new int[] {0x40, 0, 0, 0});
        // 0x40 would mark only PID 02; 01 still set and 02 still clear show that this second call
        // changed nothing.
        assertTrue(gauges.isPidSupported(0x01));
        assertFalse(gauges.isPidSupported(0x02));

        // PIDs 21-40 and 41-60 read their own bitmaps; past 60 none.
        assertFalse(gauges.isPidSupported(0x21));
        // 0x80 in the first byte marks PID 21 and 0x01 in the last byte marks 40.
        gauges.setSupportedPid20(new int[] {0x80, 0, 0, 0x01});
        assertTrue(gauges.isPidSupported(0x21));
        assertTrue(gauges.isPidSupported(0x40));
        gauges.setSupportedPid40(new int[] {0, 0, 0, 0x01});
        // The 41-60 bitmap's last bit marks 60; 5F is clear, and 61 stays false because no bitmap
        // covers it.
        assertTrue(gauges.isPidSupported(0x60));
        assertFalse(gauges.isPidSupported(0x5F));
        assertFalse(gauges.isPidSupported(0x61));
    }

    @Test
    public void moreGaugesArePagedByTheMaximum() {
        // Every case adds up to 12 gauges: a maximum of 5 gives 5, 5, 2 and an empty fourth page.
        assertPages(new GenericGauges(3), 3, 3, 3, 3);
        assertPages(new GenericGauges(5), 5, 5, 2, 0);
        // Past three full pages the fourth takes the rest.
        assertPages(new GenericGauges(2), 2, 2, 2, 6);
        GenericGauges onePage = new GenericGauges(12);
        // When one page holds every gauge, page one is the other-gauges list object itself.
        assertSame(onePage.getOtherGauges(), onePage.getMoreGauge1());
        assertPages(onePage, 12, 0, 0, 0);
    }

    private static void assertPages(GenericGauges gauges, int... sizes) {
        assertEquals(sizes[0], gauges.getMoreGauge1().size());
        assertEquals(sizes[1], gauges.getMoreGauge2().size());
        assertEquals(sizes[2], gauges.getMoreGauge3().size());
        assertEquals(sizes[3], gauges.getMoreGauge4().size());
        // Page two must start at the entry right after page one ends; this is skipped when page
        // two is empty, so get(0) cannot go out of range.
        if (sizes[1] > 0) {
            assertSame(gauges.getOtherGauges().get(sizes[0]), gauges.getMoreGauge2().get(0));
        }
    }

    @Test
    public void gaugeViewsMapAndClampTheirValue() throws InterruptedException {
        // 480 degrees C shifts to 520 of 1040: straight up. 300 km/h clamps to 255: full right.
        View[] gauges = {new CatalystTempGauge(context), new SpeedometerGaugeView(context), new PercentGauge(context)};
        ((CatalystTempGauge) gauges[0]).setPercent(480);
        ((SpeedometerGaugeView) gauges[1]).setPercent(300);
        ((PercentGauge) gauges[2]).setPercent(25);
        // Percent 25 of 100 over the half circle gives 45°; the rotation grows from 0 at the left
        // end to 180 at full right.
        float[] expected = {90, 180, 45};
        for (int i = 0; i < gauges.length; i++) {
            assertEquals(expected[i], settledRotation(gauges[i]), 0.01);
        }
    }

    /** Draws frames until the needle rests, and gives its rotation. */
    private static float settledRotation(View gauge) throws InterruptedException {
        RecordingCanvas canvas = new RecordingCanvas();
        float last = Float.NaN;
        // Eight seconds of wall time; the failure message shows where the needle stuck.
        long deadline = System.currentTimeMillis() + 8000;
        // The needle eases toward its target over successive frames; resting is five frames alike.
        for (int same = 0; same < 5; same = canvas.rotation == last ? same + 1 : 0) {
            assertTrue("needle at " + canvas.rotation, System.currentTimeMillis() < deadline);
            last = canvas.rotation;
            Thread.sleep(10);
            gauge.draw(canvas);
        }
        return canvas.rotation;
    }

    @Test
    public void gaugeViewsKeepTwoToOneInsideTheirBounds() {
        View[] gauges = {new AirFuelRatioGaugeView(context), new CoolantTempGaugeView(context),
                new FuelRailPressureGaugeView(context), new FuelRateGaugeView(context), new FuelTrimGaugeView(context),
                new MafRateGaugeView(context), new O2SensorGaugeView(context), new StatusGaugeView(context),
                new TimingAdvanceGaugeView(context), new PercentGauge(context)};
        for (View gauge : gauges) {
            // Width may be up to 400 and height must be exactly 300, yet each view reports 400 by
            // 200: the width fills its limit and the height is half of it, overriding the exact
            // spec.
            gauge.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
            assertEquals(gauge.getClass().getSimpleName(), 400, gauge.getMeasuredWidth());
            assertEquals(gauge.getClass().getSimpleName(), 200, gauge.getMeasuredHeight());
        }
    }

    @Test
    public void animatingToTheValueShownLeavesTheNeedleAtRest() throws InterruptedException {
        AirFuelRatioGaugeView ratio = new AirFuelRatioGaugeView(context);
        // Each view is set straight to a value, then animated to that same value over 1000 ms with
        // last argument 0; the needle must not move.
        assertNeedleRests(ratio, 14.7, ratio::setPercent, v -> ratio.setPercent(v, 1000, 0));
        CoolantTempGaugeView coolant = new CoolantTempGaugeView(context);
        assertNeedleRests(coolant, -10, coolant::setPercent, v -> coolant.setPercent(v, 1000, 0));
        FuelRailPressureGaugeView rail = new FuelRailPressureGaugeView(context);
        assertNeedleRests(rail, 250000, rail::setPercent, v -> rail.setPercent(v, 1000, 0));
        FuelTrimGaugeView trim = new FuelTrimGaugeView(context);
        assertNeedleRests(trim, -10, trim::setPercent, v -> trim.setPercent(v, 1000, 0));
        O2SensorGaugeView o2 = new O2SensorGaugeView(context);
        assertNeedleRests(o2, 0.45, o2::setPercent, v -> o2.setPercent(v, 1000, 0));
        TimingAdvanceGaugeView timing = new TimingAdvanceGaugeView(context);
        assertNeedleRests(timing, -10, timing::setPercent, v -> timing.setPercent(v, 1000, 0));
    }

    private static void assertNeedleRests(View gauge, double value, DoubleConsumer set,
            DoubleFunction<ValueAnimator> animate) throws InterruptedException {
        String name = gauge.getClass().getSimpleName();
        set.accept(value);
        float rest = settledRotation(gauge);
        // The animation's first frame comes at once, its last once the looper has run on.
        animate.apply(value);
        // The needle must stay within half a degree of the resting angle while the animation runs.
        assertEquals(name, rest, settledRotation(gauge), 0.5);
        // Two simulated seconds pass the 1000 ms duration, so the animation has ended; the needle
        // must still rest where it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(name, rest, settledRotation(gauge), 0.5);
    }

    @Test
    public void aNewAnimationStopsTheOneBefore() {
        MafRateGaugeView maf = new MafRateGaugeView(context);
        ValueAnimator first = maf.setPercent(50, 1000, 0);
        maf.setPercent(150, 1000, 0);
        // Starting the second animation leaves the first no longer started.
        assertFalse(first.isStarted());
    }
}
