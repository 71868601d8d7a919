/*
 * Shows the friends' fastest-speed ranking for one challenge topic passed in the starting Intent.
 * The topic's title, required speed and time limit fill the top labels. The adapter is bound once
 * to the model's friend list, and each reply from RankingModel only stops the list spinners,
 * toggles load-more and notifies the adapter.
 */
package com.braneza.ysdr.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.activity.BaseActivity;
import com.ZalteZa.model.BusinessResponse;
import com.external.androidquery.callback.AjaxStatus;
import com.external.maxwin.view.IXListViewListener;
import com.external.maxwin.view.XListView;
import com.braneza.ysdr.Adapter.E0_RankingAdapter;
import com.braneza.ysdr.model.RankingModel;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.TOPIC;

import org.json.JSONException;
import org.json.JSONObject;

public class E1_FriendRankingActivity extends BaseActivity implements BusinessResponse, IXListViewListener
{
	private LinearLayout mTopBackLl;
	private TextView mTopTitleTv;
	
	private TextView mChallengeTitleTv;
	private TextView mChallengeClaimTv;
	private TextView mChallengeTimeTv;
	private XListView mFriendSpeedListXLv;
	private E0_RankingAdapter mFriendSpeedApdater;
	
	private TOPIC topic;
	
	public static final String TOPIC_DATA = "topic_data";
	
	private RankingModel mRankingModel;
	private boolean mIsShowProgress = false;
	
	public static final int FRIEND_FASTEST_SPEED = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.e1_friend_ranking_activity);
		
		mTopBackLl = (LinearLayout)findViewById(R.id.topview_back);
		mTopBackLl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTopTitleTv = (TextView)findViewById(R.id.topview_title);
		mTopTitleTv.setText("好友排行");
		
		// onCreate dereferences the topic at once, so the activity must be started with the
		// TOPIC_DATA extra set.
		topic = (TOPIC) this.getIntent().getSerializableExtra(TOPIC_DATA);
		
		mChallengeTitleTv = (TextView)findViewById(R.id.friend_challenge_title);
		mChallengeClaimTv = (TextView)findViewById(R.id.friend_challenge_claim);
		mChallengeTimeTv = (TextView)findViewById(R.id.friend_challenge_timing);
		mFriendSpeedListXLv = (XListView)findViewById(R.id.friend_speed_list);
		mChallengeTitleTv.setText(topic.title);
		// The claim and challenge time are shown with fixed unit labels, characters per minute and
		// seconds.
		mChallengeClaimTv.setText("要求：" + topic.claim + "字/分");
		mChallengeTimeTv.setText(topic.challenge_time + "秒");
		
		mFriendSpeedListXLv.setPullRefreshEnable(true);
		mFriendSpeedListXLv.setPullLoadEnable(true);
		// The id passed here is 1, not FRIEND_FASTEST_SPEED. onRefresh and onLoadMore ignore their
		// id because this screen has a single list.
		mFriendSpeedListXLv.setXListViewListener(this, 1);
		
		mRankingModel = new RankingModel(this);
		mRankingModel.addResponseListener(this);
		// The adapter is bound to the model's friendUserList before any data arrives, and replies
		// only notify it, so rows show whatever that list object holds.
		mFriendSpeedApdater = new E0_RankingAdapter(this, mRankingModel.friendUserList, FRIEND_FASTEST_SPEED);
		mFriendSpeedListXLv.setAdapter(mFriendSpeedApdater);
		
		mIsShowProgress = true;
        mRankingModel.friendRanking(topic.id, mIsShowProgress);
	}
	
	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException 
	{
		if (url.endsWith(ApiInterface.RANKING_FRIEND))
        {
        	mFriendSpeedListXLv.stopLoadMore();
        	mFriendSpeedListXLv.stopRefresh();
        	// A more flag of 0 ends paging, and any other value re-enables load-more.
        	if (mRankingModel.friendMore == 0)
        	{
        		mFriendSpeedListXLv.setPullLoadEnable(false);
        	}
        	else
        	{
        		mFriendSpeedListXLv.setPullLoadEnable(true);
        	}
        	mFriendSpeedApdater.notifyDataSetChanged();
        }
	}
	
	@Override
	public void onRefresh(int id) 
	{
		// A pull-to-refresh shows no progress, unlike the first load in onCreate.
		mIsShowProgress = false;
        mRankingModel.friendRanking(topic.id, mIsShowProgress);
	}

	@Override
	public void onLoadMore(int id) 
	{
		// Uses the same topic id as the first load, and the reply comes back through
		// OnMessageResponse.
		mRankingModel.friendRankingMore(topic.id);
	}
}
