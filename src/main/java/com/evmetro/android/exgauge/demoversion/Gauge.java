/*
 * Holds plain values with no logic. Each setter stores its argument as given, null included, and
 * nothing is checked or derived, so the numeric and string values stay in step only if the caller
 * keeps them so.
 */
package com.evmetro.android.exgauge.demoversion;

/**
 * One OBD-II gauge of a list: its name, title, request command, PID, the id of the gauge view
 * that shows it, its unit and its last value.
 */
public class Gauge {
	private String gaugeName;
	private String title;
	private String obdcmd;
	private int pid;
	private int gaugeId;
	private String unit;
	/**
	 * Starts at 0.0, and strValue starts at null, until each is set.
	 */
	private double gaugeValue;
	private String strValue;

	public String getGaugeName() {
		return gaugeName;
	}

	public void setGaugeName(String gaugeName) {
		this.gaugeName = gaugeName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setObdcmd(String obdcmd) {
		this.obdcmd = obdcmd;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public int getGaugeId() {
		return gaugeId;
	}

	public void setGaugeId(int gaugeId) {
		this.gaugeId = gaugeId;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public double getGaugeValue() {
		return gaugeValue;
	}

	public void setGaugeValue(double gaugeValue) {
		this.gaugeValue = gaugeValue;
	}

	public String getStrValue() {
		return strValue;
	}

	public void setStrValue(String strValue) {
		this.strValue = strValue;
	}
}
