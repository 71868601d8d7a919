// Stand-in for the pull-to-refresh list library: the listener an XListView calls back.
package com.external.maxwin.view;

public interface IXListViewListener {
	/** Called once a pull down at the top of the list is released far enough. */
	public void onRefresh(int id);

	/** Called when the "加载更多" footer is clicked while loading more is enabled. */
	public void onLoadMore(int id);
}
