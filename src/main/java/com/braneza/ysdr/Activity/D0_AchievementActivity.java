/*
 * Shows the user's achievements in two tabs, obtained and not obtained. Each tab is a frame that
 * holds a list, an empty-state panel and a network-failure panel with a reload button. An
 * AchievementModel sends the requests and calls back into OnMessageResponse, which reads the
 * model's obtainedList or notObtainedList and then creates or refreshes the matching adapter.
 * onResume reloads whichever tab frame is visible, and tab clicks switch frames. The adapter
 * fields double as a first-load marker: null means that tab has never shown data.
 */
package com.braneza.ysdr.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.activity.BaseActivity;
import com.ZalteZa.model.BusinessResponse;
import com.external.androidquery.callback.AjaxStatus;
import com.braneza.ysdr.Adapter.D0_AchievementAdapter;
import com.braneza.ysdr.model.AchievementModel;
import com.braneza.ysdr.protocol.ApiInterface;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class D0_AchievementActivity extends BaseActivity implements View.OnClickListener, BusinessResponse {

	private LinearLayout mBack;
	private TextView mTitle;

	private TextView mObtained;
	private TextView mNotObtained;

	private FrameLayout mObtainedView;
	private FrameLayout mNotObtainedView;
	private ListView mObtainedListView;
	private ListView mNotObtainedListView;
	private D0_AchievementAdapter mObtainedAdapter;
	private D0_AchievementAdapter mNotObtainedAdapter;

	private FrameLayout mEmptyObtained;
	private FrameLayout mEmptyNotObtained;

	private FrameLayout mObtainedNetNull;
	private FrameLayout mNotObtainedNetNull;
	private Button mObtainedLoad;
	private Button mNotObtainedLoad;

	/**
	 * Created in onCreate and registered with this activity as its response listener, so every
	 * finished request for either list arrives in OnMessageResponse.
	 */
	private AchievementModel mAchievementModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.d0_achievement);

		mBack = (LinearLayout) findViewById(R.id.topview_back);
		mTitle = (TextView) findViewById(R.id.topview_title);
		mBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mTitle.setText("我的成就馆");

		mObtained = (TextView) findViewById(R.id.d0_obtained);
		mNotObtained = (TextView) findViewById(R.id.d0_not_obtained);

		mObtainedView = (FrameLayout) findViewById(R.id.d0_obtained_view);
		mNotObtainedView = (FrameLayout) findViewById(R.id.d0_not_obtained_view);
		mObtainedListView = (ListView) findViewById(R.id.d0_obtained_list);
		mNotObtainedListView = (ListView) findViewById(R.id.d0_not_obtained_list);

		mEmptyObtained = (FrameLayout) findViewById(R.id.d0_empty_obtained);
		mEmptyNotObtained = (FrameLayout) findViewById(R.id.d0_empty_not_obtained);

		mObtainedNetNull = (FrameLayout) findViewById(R.id.d0_obtained_net_null);
		mNotObtainedNetNull = (FrameLayout) findViewById(R.id.d0_not_obtained_net_null);
		mObtainedLoad = (Button) findViewById(R.id.d0_obtained_load);
		mNotObtainedLoad = (Button) findViewById(R.id.d0_not_obtained_load);

		mObtainedListView.setVisibility(View.VISIBLE);

		mObtained.setOnClickListener(this);
		mNotObtained.setOnClickListener(this);
		mObtainedLoad.setOnClickListener(this);
		mNotObtainedLoad.setOnClickListener(this);

		mAchievementModel = new AchievementModel(this);
		// The listener is registered here, before onResume runs, because onResume issues the first
		// request.
		mAchievementModel.addResponseListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("成就馆");
		MobclickAgent.onResume(this);

		// Only the visible tab is refreshed on each resume. The argument is true while that tab's
		// adapter is still null, before it has first shown data, and false afterwards. The
		// obtained frame is checked first. If both frames are gone, nothing is requested.
		if (mObtainedView.getVisibility() == View.VISIBLE) {
			if (mObtainedAdapter == null) {
				mAchievementModel.getObtained(true);
			} else {
				mAchievementModel.getObtained(false);
			}
		} else if (mNotObtainedView.getVisibility() == View.VISIBLE) {
			if (mNotObtainedAdapter == null) {
				mAchievementModel.getNotObtained(true);
			} else {
				mAchievementModel.getNotObtained(false);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("成就馆");
		MobclickAgent.onPause(this);
	}

	public void onClick(View v) {

		switch (v.getId()) {

		// Selecting the obtained tab only swaps frames and tab backgrounds. Its data comes from
		// the request made in onResume or by its reload button.
		case R.id.d0_obtained:
			mObtained.setBackgroundResource(R.drawable.tab_bg_selected);
			mNotObtained.setBackgroundResource(R.drawable.tab_bg);
			mObtainedView.setVisibility(View.VISIBLE);
			mNotObtainedView.setVisibility(View.GONE);
			break;

		case R.id.d0_not_obtained:
			mObtainedView.setVisibility(View.GONE);
			mNotObtainedView.setVisibility(View.VISIBLE);
			mObtained.setBackgroundResource(R.drawable.tab_bg);
			mNotObtained.setBackgroundResource(R.drawable.tab_bg_selected);
			// The not-obtained list is requested here only the first time the tab is opened. Later
			// openings reuse the adapter until the next onResume refreshes it.
			if (mNotObtainedAdapter == null) {
				mAchievementModel.getNotObtained(true);
			}
			break;

		case R.id.d0_obtained_load:
			// The failure panel is hidden before the request is sent again. It reappears only if
			// this request also returns no JSON and the list is still empty.
			mObtainedNetNull.setVisibility(View.GONE);
			mAchievementModel.getObtained(true);
			break;

		case R.id.d0_not_obtained_load:
			mNotObtainedNetNull.setVisibility(View.GONE);
			mAchievementModel.getNotObtained(true);
			break;

		}

	}

	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException {

		// Responses are routed by the ending of the request URL, so each branch touches only its
		// own tab's views.
		if (url.endsWith(ApiInterface.USER_OBTAINEDACHIEVEMENT)) {
			// A null JSON object is treated as a failed request. The failure panel appears only
			// when nothing is cached: with, say, 5 items already loaded, the list stays on screen
			// and no panel is shown.
			if (jo == null) {
				if (mAchievementModel.obtainedList.size() == 0) {
					mObtainedNetNull.setVisibility(View.VISIBLE);
				}
			} else {
				mObtainedNetNull.setVisibility(View.GONE);
				if (mAchievementModel.obtainedList.size() > 0) {
					mEmptyObtained.setVisibility(View.GONE);
					// The first successful non-empty response creates the adapter and attaches it.
					// Later ones point the existing adapter at the model's current list and
					// redraw.
					if (mObtainedAdapter == null) {
						mObtainedAdapter = new D0_AchievementAdapter(this, mAchievementModel.obtainedList, true);
						mObtainedListView.setAdapter(mObtainedAdapter);
					} else {
						mObtainedAdapter.list = mAchievementModel.obtainedList;
						mObtainedAdapter.notifyDataSetChanged();
					}
				} else {
					// An empty result shows the empty panel. An existing adapter is still notified
					// so the list view redraws from its data.
					mEmptyObtained.setVisibility(View.VISIBLE);
					if (mObtainedAdapter != null) {
						mObtainedAdapter.notifyDataSetChanged();
					}
				}
			}

		} else if (url.endsWith(ApiInterface.USER_NOTOBTAINEDACHIEVEMENT)) {
			// Follows the same rules as the obtained branch, applied to the not-obtained list, its
			// panels, and an adapter built with false instead of true.
			if (jo == null) {
				if (mAchievementModel.notObtainedList.size() == 0) {
					mNotObtainedNetNull.setVisibility(View.VISIBLE);
				}
			} else {
				mNotObtainedNetNull.setVisibility(View.GONE);
				if (mAchievementModel.notObtainedList.size() > 0) {
					mEmptyNotObtained.setVisibility(View.GONE);
					if (mNotObtainedAdapter == null) {
						mNotObtainedAdapter = new D0_AchievementAdapter(this, mAchievementModel.notObtainedList, false);
						mNotObtainedListView.setAdapter(mNotObtainedAdapter);
					} else {
						mNotObtainedAdapter.list = mAchievementModel.notObtainedList;
						mNotObtainedAdapter.notifyDataSetChanged();
					}
				} else {
					mEmptyNotObtained.setVisibility(View.VISIBLE);
					if (mNotObtainedAdapter != null) {
						mNotObtainedAdapter.notifyDataSetChanged();
					}
				}
			}

		}
	}

}
