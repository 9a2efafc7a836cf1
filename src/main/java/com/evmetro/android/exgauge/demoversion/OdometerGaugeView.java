/*
 * Supplies PercentGauge with its own face and a dial maximum of 8000, passing values through
 * unchanged. For example, 2000 turns the needle 45 degrees, and anything above 8000 stays at the
 * right end.
 */
package com.evmetro.android.exgauge.demoversion;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Engine revolutions gauge (PID 0C), in rpm.
 */
public class OdometerGaugeView extends PercentGauge {

    public static final float DEFAULT_MAX_PERCENT = 8000;

    public OdometerGaugeView(Context context) {
        super(context, null, DEFAULT_MAX_PERCENT, R.drawable.odometer_gauge_gnd);
    }

    public OdometerGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs, DEFAULT_MAX_PERCENT, R.drawable.odometer_gauge_gnd);
    }
}
