/*
 * Supplies PercentGauge with its own face and a dial maximum of 255, passing values through
 * unchanged. For example, 100 km/h turns the needle about 70.6 degrees, and anything above 255
 * stays at the right end.
 */
package com.evmetro.android.exgauge.demoversion;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Vehicle speed gauge (PID 0D), 0-255 km/h.
 */
public class SpeedometerGaugeView extends PercentGauge {

    public static final float DEFAULT_MAX_PERCENT = 255;

    public SpeedometerGaugeView(Context context) {
        super(context, null, DEFAULT_MAX_PERCENT, R.drawable.speedometer_gauge_gnd);
    }

    public SpeedometerGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs, DEFAULT_MAX_PERCENT, R.drawable.speedometer_gauge_gnd);
    }
}
