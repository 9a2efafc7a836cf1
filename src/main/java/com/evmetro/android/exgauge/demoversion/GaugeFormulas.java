/*
 * Converts a raw integer by formula 1 or 2, chosen by index; any other index returns 0.
 */
package com.evmetro.android.exgauge.demoversion;

public class GaugeFormulas {

	public double calcByFormula(int formulaIndex, int value) {
		double ret = 0;
		switch (formulaIndex) {
		case 1:
			// Scales by 100/128, rounds, then subtracts 100; for example, 64 gives -50 and 128
			// gives 0.
			ret = Math.round(value * 100 / (double) 128) - 100;
			break;
		case 2:
			// Divides by 200 and rounds to three decimals; for example, 1 gives 0.005.
			ret = Math.round(value / (double) 200 * 1000) / (double) 1000;
			break;
		default:
			break;
		}
		return ret;
	}

}
