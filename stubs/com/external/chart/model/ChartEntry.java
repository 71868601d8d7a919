// Stand-in for the chart library: one labelled value of a chart.
package com.external.chart.model;

public class ChartEntry {

	private final String mLabel;
	private final float mValue;

	public ChartEntry(String label, float value) {
		mLabel = label;
		mValue = value;
	}

	public String getLabel() {
		return mLabel;
	}

	public float getValue() {
		return mValue;
	}
}
