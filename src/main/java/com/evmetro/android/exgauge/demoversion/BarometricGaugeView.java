/*
 * Supplies PercentGauge with its own face and a dial maximum of 255, and passes values through
 * unchanged. For example, 101 kPa turns the needle 101/255 of the half circle, about 71 degrees,
 * and values above 255 stay at the right end.
 */
package com.evmetro.android.exgauge.demoversion;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Barometric pressure gauge (PID 33), 0-255 kPa.
 */
public class BarometricGaugeView extends PercentGauge {

    public static final float DEFAULT_MAX_PERCENT = 255;

    public BarometricGaugeView(Context context) {
        super(context, null, DEFAULT_MAX_PERCENT, R.drawable.barometric_gauge_gnd);
    }

    public BarometricGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs, DEFAULT_MAX_PERCENT, R.drawable.barometric_gauge_gnd);
    }
}
