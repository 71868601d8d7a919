// Stand-in for the chart library: the shape of an entry animation over time.
package com.external.chart.view.animation.easing;

public abstract class BaseEasingMethod {

	/** Maps elapsed time t in [0, 1] to animation progress in [0, 1]. */
	public abstract float ease(float t);
}
