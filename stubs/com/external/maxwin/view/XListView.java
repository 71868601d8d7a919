// Stand-in for the pull-to-refresh list library: a ListView with a pull-down refresh header and a
// "加载更多" (load more) footer.
package com.external.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A drag down while the first row is visible opens the header; releasing it once it is at least
 * REFRESH_DP high calls onRefresh(id) and keeps the header open until stopRefresh(). A click on the
 * footer calls onLoadMore(id); the footer shows only while setPullLoadEnable(true).
 */
public class XListView extends ListView {

	private static final int REFRESH_DP = 60;
	/** A drag of d pixels opens the header by d / DRAG_RESISTANCE. */
	private static final float DRAG_RESISTANCE = 1.8f;

	private static final String TEXT_PULL = "下拉刷新";
	private static final String TEXT_RELEASE = "松开刷新";
	private static final String TEXT_REFRESHING = "正在刷新...";
	private static final String TEXT_LOAD_MORE = "加载更多";
	private static final String TEXT_LOADING = "正在加载...";

	private TextView mHeaderText;
	private TextView mFooterText;
	private int mRefreshHeight;
	private float mHeaderHeight;
	private float mLastY = -1;

	private boolean mPullRefreshEnabled = true;
	private boolean mPullLoadEnabled = false;
	private boolean mRefreshing = false;
	private boolean mLoading = false;

	private IXListViewListener mListener;
	private int mListenerId;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mRefreshHeight = (int) (REFRESH_DP * context.getResources().getDisplayMetrics().density + 0.5f);

		LinearLayout header = new LinearLayout(context);
		mHeaderText = new TextView(context);
		mHeaderText.setGravity(Gravity.CENTER);
		mHeaderText.setText(TEXT_PULL);
		header.addView(mHeaderText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);

		LinearLayout footer = new LinearLayout(context);
		mFooterText = new TextView(context);
		mFooterText.setGravity(Gravity.CENTER);
		mFooterText.setText(TEXT_LOAD_MORE);
		mFooterText.setMinHeight(mRefreshHeight * 2 / 3);
		mFooterText.setVisibility(View.GONE);
		mFooterText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footer.addView(mFooterText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);

		// With no adapter of the caller's yet, the header and footer rows already show.
		setAdapter(null);
	}

	public void setXListViewListener(IXListViewListener listener, int id) {
		mListener = listener;
		mListenerId = id;
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefreshEnabled = enable;
		if (!enable && !mRefreshing) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnabled = enable;
		if (enable) {
			mFooterText.setText(mLoading ? TEXT_LOADING : TEXT_LOAD_MORE);
			mFooterText.setVisibility(View.VISIBLE);
		} else {
			mLoading = false;
			mFooterText.setVisibility(View.GONE);
		}
	}

	/** Closes the header after a refresh. */
	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			mHeaderText.setText(TEXT_PULL);
			setHeaderHeight(0);
		}
	}

	/** Puts the footer back to "加载更多" after a load. */
	public void stopLoadMore() {
		if (mLoading) {
			mLoading = false;
			mFooterText.setText(TEXT_LOAD_MORE);
		}
	}

	private void startLoadMore() {
		if (!mPullLoadEnabled || mLoading) {
			return;
		}
		mLoading = true;
		mFooterText.setText(TEXT_LOADING);
		if (mListener != null) {
			mListener.onLoadMore(mListenerId);
		}
	}

	private void startRefresh() {
		mRefreshing = true;
		mHeaderText.setText(TEXT_REFRESHING);
		setHeaderHeight(mRefreshHeight);
		if (mListener != null) {
			mListener.onRefresh(mListenerId);
		}
	}

	private void setHeaderHeight(float height) {
		mHeaderHeight = Math.max(0, height);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderText.getLayoutParams();
		lp.height = (int) mHeaderHeight;
		mHeaderText.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE: {
			if (mLastY < 0) {
				mLastY = ev.getRawY();
			}
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (mPullRefreshEnabled && !mRefreshing && getFirstVisiblePosition() == 0
					&& (mHeaderHeight > 0 || dy > 0)) {
				setHeaderHeight(mHeaderHeight + dy / DRAG_RESISTANCE);
				mHeaderText.setText(mHeaderHeight >= mRefreshHeight ? TEXT_RELEASE : TEXT_PULL);
				setSelection(0);
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (!mRefreshing && mHeaderHeight > 0) {
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && mPullRefreshEnabled
						&& mHeaderHeight >= mRefreshHeight) {
					startRefresh();
				} else {
					mHeaderText.setText(TEXT_PULL);
					setHeaderHeight(0);
				}
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}
}
