/*
 * Supplies PercentGauge with its own face and a dial maximum of 1040, and shifts each value up by
 * 40 before it reaches the dial.
 */
package com.evmetro.android.exgauge.demoversion;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Catalyst temperature gauge (PIDs 3C-3F), in degrees C from -40 up.
 */
public class CatalystTempGauge extends PercentGauge {

    public static final float DEFAULT_MAX_PERCENT = 1040;

    public CatalystTempGauge(Context context) {
        super(context, null, DEFAULT_MAX_PERCENT, R.drawable.catalysttemp_gauge_gnd);
    }

    public CatalystTempGauge(Context context, AttributeSet attrs) {
        super(context, attrs, DEFAULT_MAX_PERCENT, R.drawable.catalysttemp_gauge_gnd);
    }

    /**
     * Shifted by 40 like CoolantTempGaugeView, so -40 degrees C is the start of the dial.
     */
    @Override
    protected double toDial(double value) {
        // For example, 500 becomes 540 on the 1040 dial, turning the needle about 93.5 degrees;
        // 1000 or more pins it at the right end.
        return value + 40;
    }
}
