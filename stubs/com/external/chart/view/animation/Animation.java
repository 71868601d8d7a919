// Stand-in for the chart library: how long a chart takes to rise to its values, and with what easing.
package com.external.chart.view.animation;

import com.external.chart.view.animation.easing.BaseEasingMethod;

public class Animation {

	private BaseEasingMethod mEasing;
	private int mDuration = 1000;

	public Animation setEasing(BaseEasingMethod easing) {
		mEasing = easing;
		return this;
	}

	public Animation setDuration(int duration) {
		mDuration = duration;
		return this;
	}

	public int getDuration() {
		return mDuration;
	}

	/** Progress in [0, 1] after elapsed milliseconds. Without an easing it grows linearly. */
	public float progressAt(long elapsed) {
		if (mDuration <= 0 || elapsed >= mDuration) {
			return 1f;
		}
		float t = Math.max(0f, elapsed / (float) mDuration);
		return mEasing == null ? t : mEasing.ease(t);
	}
}
