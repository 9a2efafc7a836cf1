/*
 * Supplies PercentGauge with its own face and a dial maximum of 3600, passing values through
 * unchanged. For example, 900 turns the needle 45 degrees, and anything above 3600 stays at the
 * right end.
 */
package com.evmetro.android.exgauge.demoversion;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Run time since engine start (PID 1F), in seconds.
 */
public class RuntimeGaugeView extends PercentGauge {

    public static final float DEFAULT_MAX_PERCENT = 3600;

    public RuntimeGaugeView(Context context) {
        super(context, null, DEFAULT_MAX_PERCENT, R.drawable.runtime_gauge_gnd);
    }

    public RuntimeGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs, DEFAULT_MAX_PERCENT, R.drawable.runtime_gauge_gnd);
    }
}
