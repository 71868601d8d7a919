/*
 * Shows the list of challenge categories, first from ChallengeModel's cache and then from a fresh
 * request. onCreate builds the adapter from cached data when there is any. Each onResume sends
 * getChallengeList and starts the title-bar spinner. OnMessageResponse stops the spinner and
 * either creates the adapter or swaps the model's new list into the existing one.
 */
package com.braneza.ysdr.Activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.activity.BaseActivity;
import com.ZalteZa.model.BusinessResponse;
import com.external.androidquery.callback.AjaxStatus;
import com.braneza.ysdr.Adapter.C0_SortAdapter;
import com.braneza.ysdr.model.ChallengeModel;
import com.braneza.ysdr.protocol.ApiInterface;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class C0_SortActivity extends BaseActivity implements BusinessResponse{
	private LinearLayout mBack;
	private TextView mTitle;
	private ImageView mProgress;
	private ListView mListView;
	private AnimationDrawable mAnimationDrawable = null;
	private C0_SortAdapter mSortAdapter;
	private ChallengeModel mChallengeModel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c0_sort_activity);
		mBack = (LinearLayout) findViewById(R.id.topview_back);
		mTitle = (TextView) findViewById(R.id.topview_title);
		mProgress = (ImageView) findViewById(R.id.topview_progress);
		mListView = (ListView) findViewById(R.id.c0_sort_list);
		mTitle.setText("选择类型");
		mProgress.setImageResource(R.anim.progress_animation);
		// The cast holds because the resource set on the line above is an animation list; the
		// spinner is started in onResume, not here.
		mAnimationDrawable = (AnimationDrawable) mProgress.getDrawable();
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
		mChallengeModel = new ChallengeModel(this);
		// Registering is what routes the result of getChallengeList into OnMessageResponse below.
		mChallengeModel.addResponseListener(this);
		
		//实例化数据
		if (mChallengeModel.getCallengeCache().size() > 0) {
			// Cached categories are shown at once, so the list is not empty while the network
			// request is pending.
			mSortAdapter = new C0_SortAdapter(this, mChallengeModel.getCallengeCache());
			mListView.setAdapter(mSortAdapter);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("挑战分类页");
		MobclickAgent.onResume(this);
		// Both branches send the same request, so every return to this screen refreshes the
		// categories.
		if (mSortAdapter == null) {
			mChallengeModel.getChallengeList(false);
		}else {
			mChallengeModel.getChallengeList(false);
		}
		
		// The spinner stays running until the CHALLENGE_LIST response stops it.
		if (mAnimationDrawable != null) {
			mAnimationDrawable.setOneShot(false);
			mAnimationDrawable.start();
			mProgress.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("挑战分类页");
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)
			throws JSONException {
		// Other URLs the model reports to this listener are ignored.
		if(url.endsWith(ApiInterface.CHALLENGE_LIST)){
			if (mAnimationDrawable.isRunning()) {
				mAnimationDrawable.stop();
				mProgress.setVisibility(View.GONE);
			}
			
			// The adapter is still null here only when the cache was empty in onCreate.
			if (mSortAdapter == null) {
				mSortAdapter = new C0_SortAdapter(this, mChallengeModel.challengeList);
				mListView.setAdapter(mSortAdapter);
			}else {
				// Replacing the list and notifying keeps the current ListView, unlike calling
				// setAdapter again.
				mSortAdapter.list = mChallengeModel.challengeList;
				mSortAdapter.notifyDataSetChanged();
			}
		}
	}
	
}
