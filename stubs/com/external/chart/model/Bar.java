// Stand-in for the chart library: an entry of a bar set, with its colour.
package com.external.chart.model;

public class Bar extends ChartEntry {

	private int mColor;

	public Bar(String label, float value) {
		super(label, value);
	}

	public void setColor(int color) {
		mColor = color;
	}
}
