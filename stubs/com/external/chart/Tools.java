// Stand-in for the chart library: its unit helper.
package com.external.chart;

import android.content.res.Resources;

public class Tools {

	/** Converts density-independent pixels to pixels on this screen. */
	public static float fromDpToPx(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}
}
