// Stand-in for the chart library: an entry of a line, drawn as a point.
package com.external.chart.model;

public class Point extends ChartEntry {

	/** A point drawn with the dot of its set (when the set has dots). */
	public static final int PointStateStandard = 0;

	private int mPointState = PointStateStandard;

	public Point(String label, float value) {
		super(label, value);
	}

	public void setPointState(int state) {
		mPointState = state;
	}

	public int getPointState() {
		return mPointState;
	}
}
