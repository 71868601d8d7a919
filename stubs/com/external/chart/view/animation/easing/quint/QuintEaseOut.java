// Stand-in for the chart library: quintic ease-out (fast start, slow finish).
package com.external.chart.view.animation.easing.quint;

import com.external.chart.view.animation.easing.BaseEasingMethod;

public class QuintEaseOut extends BaseEasingMethod {

	@Override
	public float ease(float t) {
		float r = 1f - t;
		return 1f - r * r * r * r * r;
	}
}
