// Stand-in for the chart library: told which entry of which set a tap hit.
package com.external.chart.listener;

public interface OnEntryClickListener {
	public void onClick(int setIndex, int entryIndex);
}
