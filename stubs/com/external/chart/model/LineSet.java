// Stand-in for the chart library: the points of one line and how the line is drawn.
package com.external.chart.model;

import java.util.ArrayList;

public class LineSet {

	private final ArrayList<Point> mPoints = new ArrayList<Point>();
	private int mLineColor = 0xFF000000;
	private boolean mDots = false;
	private int mDotsColor = 0xFF000000;
	private float mDotsRadius = 4f;

	public void addPoint(Point point) {
		mPoints.add(point);
	}

	public int size() {
		return mPoints.size();
	}

	public Point getEntry(int index) {
		return mPoints.get(index);
	}

	public void setLineColor(int color) {
		mLineColor = color;
	}

	public int getLineColor() {
		return mLineColor;
	}

	public void setDots(boolean dots) {
		mDots = dots;
	}

	public boolean hasDots() {
		return mDots;
	}

	public void setDotsColor(int color) {
		mDotsColor = color;
	}

	public int getDotsColor() {
		return mDotsColor;
	}

	public void setDotsRadius(float radius) {
		mDotsRadius = radius;
	}

	public float getDotsRadius() {
		return mDotsRadius;
	}
}
