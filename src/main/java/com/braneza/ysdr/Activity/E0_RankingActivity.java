/*
 * Shows three leaderboards (fastest speed, successful challenges, score) as tabs, each an
 * XListView whose header row is the current user's own standing. onCreate builds all three lists
 * and headers, but it only wires and loads the speed list; the other two are wired and requested
 * the first time their tab is clicked. Every request goes through one RankingModel, and
 * OnMessageResponse tells the replies apart by URL suffix, so the model's user lists and "more"
 * flags are state shared with this activity. A pull-to-refresh drops that list's adapter so the
 * next reply rebuilds header and adapter, while a load-more keeps it and only notifies.
 */
package com.braneza.ysdr.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.ZalteZaApp;
import com.ZalteZa.activity.BaseActivity;
import com.ZalteZa.model.BusinessResponse;
import com.external.androidquery.callback.AjaxStatus;
import com.external.maxwin.view.IXListViewListener;
import com.external.maxwin.view.XListView;
import com.braneza.ysdr.Adapter.E0_RankingAdapter;
import com.braneza.ysdr.model.RankingModel;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.USER;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class E0_RankingActivity extends BaseActivity implements BusinessResponse, View.OnClickListener, IXListViewListener
{
	private LinearLayout mTopBackLl;
	private TextView mTopTitleTv;
	
	private TextView mAgainTimingTv;
	private TextView mSpeedTv;
	private XListView mSpeedListXLv;
	private E0_RankingAdapter mSpeedApdater;
	private TextView mChallengeTv;
	private XListView mChallengeListXLv;
	private E0_RankingAdapter mChallengeAdapter;
	private TextView mScoreTv;
	private XListView mScoreListXLv;
	private E0_RankingAdapter mScoreAdapter;
	/**
	 * These start empty and are replaced by the model's own list objects on the first reply for
	 * each tab, so removing the header entry later also removes it from the model's list.
	 */
	private ArrayList<USER> mSpeeds = new ArrayList<USER>();
	private ArrayList<USER> mChallenges = new ArrayList<USER>();
	private ArrayList<USER> mScores = new ArrayList<USER>();
	/**
	 * Last user placed in any header. The three header setters use their own final parameter, so
	 * their click listeners keep the right user even after another tab overwrites this field.
	 */
	private USER user = new USER();
	
	private View mSpeedHeadView;
	private LinearLayout mSpeedViewLl;
	private TextView mSpeedPlaceTv;
	private ImageView mSpeedPlaceImageIv;
	private LinearLayout mSpeedPlaceViewLl;
	private ImageView mSpeedAvatarIv;
	private TextView mSpeedNicknameTv;
	private TextView mSpeedSpeedTv;
	
	private View mChallengeHeadView;
	private LinearLayout mChallengeViewLl;
	private TextView mChallengePlaceTv;
	private ImageView mChallengePlaceImageIv;
	private LinearLayout mChallengePlaceViewLl;
	private ImageView mChallengeAvatarIv;
	private TextView mChallengeNicknameTv;
	private TextView mChallengeSpeedTv;
	
	private View mScoreHeadView;
	private LinearLayout mScoreViewLl;
	private TextView mScorePlaceTv;
	private ImageView mScorePlaceImageIv;
	private LinearLayout mScorePlaceViewLl;
	private ImageView mScoreAvatarIv;
	private TextView mScoreNicknameTv;
	private TextView mScoreSpeedTv;
	
	private RankingModel mRankingModel;
	/**
	 * True for the first load and for tab-opening loads, false for pull-to-refresh; it is handed
	 * to the model's request methods.
	 */
	private boolean mIsShowProgress = true;
	
	/**
	 * Identify each list: passed to setXListViewListener so onRefresh and onLoadMore can tell
	 * which list fired, and to the adapter so each row shows the matching figure.
	 */
	public static final int FASTEST_SPEED = 1;
    public static final int SUCCESS_CHALLENGE = 2;
    public static final int GET_SCORE = 3;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.e0_ranking_activity);
		
		mTopBackLl = (LinearLayout)findViewById(R.id.topview_back);
		mTopBackLl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTopTitleTv = (TextView)findViewById(R.id.topview_title);
		mTopTitleTv.setText("排行榜");
		
		mAgainTimingTv = (TextView)findViewById(R.id.ranking_again_timing);
		mSpeedTv = (TextView)findViewById(R.id.ranking_fastestspeed_tv);
		mSpeedListXLv = (XListView)findViewById(R.id.ranking_fastest_speed_list);
		mChallengeTv = (TextView)findViewById(R.id.ranking_success_challenge_tv);
		mChallengeListXLv = (XListView)findViewById(R.id.ranking_success_challenge_list);
		mScoreTv = (TextView)findViewById(R.id.ranking_get_score_tv);
		mScoreListXLv = (XListView)findViewById(R.id.ranking_get_score_list);
		// Each header inflates the same layout separately, so each tab has its own views. The view
		// named for fastest speed shows that tab's own figure (speed, challenge count or score).
		mSpeedHeadView = getLayoutInflater().inflate(R.layout.e0_ranking_head, null);
		mSpeedViewLl = (LinearLayout)mSpeedHeadView.findViewById(R.id.ranking_item_layout);
		mSpeedPlaceTv = (TextView)mSpeedHeadView.findViewById(R.id.ranking_item_place);
		mSpeedPlaceImageIv = (ImageView)mSpeedHeadView.findViewById(R.id.ranking_item_place_image);
		mSpeedPlaceViewLl = (LinearLayout)mSpeedHeadView.findViewById(R.id.ranking_item_place_view);
		mSpeedAvatarIv = (ImageView)mSpeedHeadView.findViewById(R.id.ranking_item_avatar);
		mSpeedNicknameTv = (TextView)mSpeedHeadView.findViewById(R.id.ranking_item_nickname);
		mSpeedSpeedTv = (TextView)mSpeedHeadView.findViewById(R.id.ranking_item_fastest_speed);
		// The header is added here, before OnMessageResponse gives the list its adapter; older
		// ListView versions reject headers added after setAdapter.
		mSpeedListXLv.addHeaderView(mSpeedHeadView);
		
		mChallengeHeadView = getLayoutInflater().inflate(R.layout.e0_ranking_head, null);
		mChallengeViewLl = (LinearLayout)mChallengeHeadView.findViewById(R.id.ranking_item_layout);
		mChallengePlaceTv = (TextView)mChallengeHeadView.findViewById(R.id.ranking_item_place);
		mChallengePlaceImageIv = (ImageView)mChallengeHeadView.findViewById(R.id.ranking_item_place_image);
		mChallengePlaceViewLl = (LinearLayout)mChallengeHeadView.findViewById(R.id.ranking_item_place_view);
		mChallengeAvatarIv = (ImageView)mChallengeHeadView.findViewById(R.id.ranking_item_avatar);
		mChallengeNicknameTv = (TextView)mChallengeHeadView.findViewById(R.id.ranking_item_nickname);
		mChallengeSpeedTv = (TextView)mChallengeHeadView.findViewById(R.id.ranking_item_fastest_speed);
		mChallengeListXLv.addHeaderView(mChallengeHeadView);
		
		mScoreHeadView = getLayoutInflater().inflate(R.layout.e0_ranking_head, null);
		mScoreViewLl = (LinearLayout)mScoreHeadView.findViewById(R.id.ranking_item_layout);
		mScorePlaceTv = (TextView)mScoreHeadView.findViewById(R.id.ranking_item_place);
		mScorePlaceImageIv = (ImageView)mScoreHeadView.findViewById(R.id.ranking_item_place_image);
		mScorePlaceViewLl = (LinearLayout)mScoreHeadView.findViewById(R.id.ranking_item_place_view);
		mScoreAvatarIv = (ImageView)mScoreHeadView.findViewById(R.id.ranking_item_avatar);
		mScoreNicknameTv = (TextView)mScoreHeadView.findViewById(R.id.ranking_item_nickname);
		mScoreSpeedTv = (TextView)mScoreHeadView.findViewById(R.id.ranking_item_fastest_speed);
		mScoreListXLv.addHeaderView(mScoreHeadView);
		
		mSpeedTv.setOnClickListener(this);
		mChallengeTv.setOnClickListener(this);
		mScoreTv.setOnClickListener(this);
	   	
        // Only the speed list is wired here; the challenge and score lists get their listeners in
        // onClick the first time their tab opens.
        mSpeedListXLv.setPullRefreshEnable(true);
        mSpeedListXLv.setPullLoadEnable(true);
        mSpeedListXLv.setXListViewListener(this, FASTEST_SPEED);
        
		mRankingModel = new RankingModel(this);
        mRankingModel.addResponseListener(this);
        mIsShowProgress = true;
        // Shows a progress indicator for the first load; the reply arrives in OnMessageResponse
        // under RANKING_FASTESTSPEED.
        mRankingModel.fastestSpeed(mIsShowProgress);
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.ranking_fastestspeed_tv:
			mSpeedTv.setBackgroundResource(R.drawable.tab_bg_selected);
			mChallengeTv.setBackgroundResource(R.drawable.tab_bg);
			mScoreTv.setBackgroundResource(R.drawable.tab_bg);
			mSpeedListXLv.setVisibility(View.VISIBLE);
			mChallengeListXLv.setVisibility(View.GONE);
			mScoreListXLv.setVisibility(View.GONE);
			
			break;
		case R.id.ranking_success_challenge_tv:
			// A null adapter means this tab has shown no data yet, or its first reply held no
			// users, so the list is wired and its ranking requested. Once an adapter exists, a
			// click only switches tabs.
			if(mChallengeAdapter == null)
			{
				mIsShowProgress = true;
				mChallengeListXLv.setPullRefreshEnable(true);
				mChallengeListXLv.setPullLoadEnable(true);
				mChallengeListXLv.setXListViewListener(this, SUCCESS_CHALLENGE);
				mRankingModel.successChallenge(mIsShowProgress);
			}
			mSpeedTv.setBackgroundResource(R.drawable.tab_bg);
			mChallengeTv.setBackgroundResource(R.drawable.tab_bg_selected);
			mScoreTv.setBackgroundResource(R.drawable.tab_bg);
			mSpeedListXLv.setVisibility(View.GONE);
			mChallengeListXLv.setVisibility(View.VISIBLE);
			mScoreListXLv.setVisibility(View.GONE);
			
			break;
		case R.id.ranking_get_score_tv:
			if(mScoreAdapter == null)
			{
				mIsShowProgress = true;
				mScoreListXLv.setPullRefreshEnable(true);
				mScoreListXLv.setPullLoadEnable(true);
				mScoreListXLv.setXListViewListener(this, GET_SCORE);
				mRankingModel.getScore(mIsShowProgress);
			}
			mSpeedTv.setBackgroundResource(R.drawable.tab_bg);
			mChallengeTv.setBackgroundResource(R.drawable.tab_bg);
			mScoreTv.setBackgroundResource(R.drawable.tab_bg_selected);
			mSpeedListXLv.setVisibility(View.GONE);
			mChallengeListXLv.setVisibility(View.GONE);
			mScoreListXLv.setVisibility(View.VISIBLE);
			
			break;
		default:
			break;
		}
	}
	
	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException 
	{
		// Each branch stops both spinners because a reply may answer either a refresh or a
		// load-more. It also shows the model's update time in the one shared label.
		if (url.endsWith(ApiInterface.RANKING_FASTESTSPEED))
        {
        	mSpeedListXLv.stopLoadMore();
        	mSpeedListXLv.stopRefresh();
        	mAgainTimingTv.setText(mRankingModel.mUpdateRanking);
        	// A more flag of 0 means there are no further pages, so load-more is turned off; any
        	// other value turns it back on.
        	if (mRankingModel.speedMore == 0)
        	{
        		mSpeedListXLv.setPullLoadEnable(false);
        	}
        	else
        	{
        		mSpeedListXLv.setPullLoadEnable(true);
        	}
        	
        	// A null adapter means a first load or a refresh, so the list is rebuilt with its
        	// first entry moved into the header. Example: a reply of [me, A, B] puts me in the
        	// header and leaves [A, B] as rows. An empty reply leaves the adapter null and the
        	// header untouched.
        	if(mSpeedApdater == null)
        	{
        		if(mRankingModel.speedUserList.size() > 0)
        		{
        			// The first entry is the current user and goes into the header
        			mSpeeds = mRankingModel.speedUserList;
        			user = mRankingModel.speedUserList.get(0);
        			setSpeedHeadView(user);
        			// mSpeeds is the model's list object itself, so this removal changes the
        			// model's list too.
        			mSpeeds.remove(0);
        			mSpeedApdater = new E0_RankingAdapter(this, mSpeeds, FASTEST_SPEED);
        			mSpeedListXLv.setAdapter(mSpeedApdater);
        		}
        	}
        	else
        	{
        		// Load-more path: the adapter keeps the list object it was built over, so
        		// notifying makes it redraw with whatever that list now holds.
        		mSpeedApdater.notifyDataSetChanged();
        	}
        }
		else if (url.endsWith(ApiInterface.RANKING_CHALLENGE))
        {
        	mChallengeListXLv.stopLoadMore();
        	mChallengeListXLv.stopRefresh();
        	mAgainTimingTv.setText(mRankingModel.mUpdateRanking);
        	if (mRankingModel.challengeMore == 0)
        	{
        		mChallengeListXLv.setPullLoadEnable(false);
        	}
        	else
        	{
        		mChallengeListXLv.setPullLoadEnable(true);
        	}
        	
        	// Same flow as the speed branch, for the challenge list and its header.
        	if(mChallengeAdapter == null)
        	{
        		if(mRankingModel.challengeUserList.size() > 0)
        		{
        			mChallenges = mRankingModel.challengeUserList;
        			user = mRankingModel.challengeUserList.get(0);
        			setChallengeHeadView(user);
        			mChallenges.remove(0);
        			mChallengeAdapter = new E0_RankingAdapter(this, mChallenges, SUCCESS_CHALLENGE);
        			mChallengeListXLv.setAdapter(mChallengeAdapter);
        		}
        	}
        	else
        	{
        		mChallengeAdapter.notifyDataSetChanged();
        	}
        }
		else if (url.endsWith(ApiInterface.RANKING_SCORE))
        {
        	mScoreListXLv.stopLoadMore();
        	mScoreListXLv.stopRefresh();
        	mAgainTimingTv.setText(mRankingModel.mUpdateRanking);
        	if (mRankingModel.scoreMore == 0)
        	{
        		mScoreListXLv.setPullLoadEnable(false);
        	}
        	else
        	{
        		mScoreListXLv.setPullLoadEnable(true);
        	}
        	
        	// Same flow again, for the score list and its header.
        	if(mScoreAdapter == null)
        	{
        		if(mRankingModel.scoreUserList.size() > 0)
        		{
        			mScores = mRankingModel.scoreUserList;
        			user = mRankingModel.scoreUserList.get(0);
        			setScoreHeadView(user);
        			mScores.remove(0);
        			mScoreAdapter = new E0_RankingAdapter(this, mScores, GET_SCORE);
        			mScoreListXLv.setAdapter(mScoreAdapter);
        		}
        	}
        	else
        	{
        		mScoreAdapter.notifyDataSetChanged();
        	}
        }
	}
	
	@Override
	public void onRefresh(int id) 
	{
		// Refreshes skip the progress indicator. Nulling the adapter makes the next reply take the
		// new first entry as the header and build a fresh adapter instead of notifying the old
		// one.
		mIsShowProgress = false;
		if(id == FASTEST_SPEED)
		{
			mSpeedApdater = null;
			mRankingModel.fastestSpeed(mIsShowProgress);
		}
		else if(id == SUCCESS_CHALLENGE)
		{
			mChallengeAdapter = null;
			mRankingModel.successChallenge(mIsShowProgress);
		}
		else if(id == GET_SCORE)
		{
			mScoreAdapter = null;
			mRankingModel.getScore(mIsShowProgress);
		}
	}

	@Override
	public void onLoadMore(int id) 
	{
		// Load-more keeps the adapter, so the reply reaches the notify branch of
		// OnMessageResponse.
		if(id == FASTEST_SPEED)
		{
			mRankingModel.fastestSpeedMore();
		}
		else if(id == SUCCESS_CHALLENGE)
		{
			mRankingModel.successChallengeMore();
		}
		else if(id == GET_SCORE)
		{
			mRankingModel.getScoreMore();
		}
	}
	
	/**
	 * Fills the speed header from the current user's entry. Ranks 1 to 3 get a medal image, and
	 * any other rank is shown as text sized by its length.
	 */
	private void setSpeedHeadView(final USER user)
	{
		if(user.ranking == 1)
		{
			mSpeedPlaceImageIv.setBackgroundResource(R.drawable.top_gold);
			mSpeedPlaceTv.setVisibility(View.GONE);
			mSpeedPlaceViewLl.setVisibility(View.VISIBLE);
		}
		else if(user.ranking == 2)
		{
			mSpeedPlaceImageIv.setBackgroundResource(R.drawable.top_silver);
			mSpeedPlaceTv.setVisibility(View.GONE);
			mSpeedPlaceViewLl.setVisibility(View.VISIBLE);
		}
		else if(user.ranking == 3)
		{
			mSpeedPlaceImageIv.setBackgroundResource(R.drawable.top_bronze);
			mSpeedPlaceTv.setVisibility(View.GONE);
			mSpeedPlaceViewLl.setVisibility(View.VISIBLE);
		}
		else
		{
			mSpeedPlaceTv.setText(user.ranking + "");
			mSpeedPlaceTv.setVisibility(View.VISIBLE);
			mSpeedPlaceViewLl.setVisibility(View.GONE);
			
			// Longer numbers get smaller text: rank 42 gets 24, rank 250 gets 20 and rank 12000
			// gets 16. Ranks of 0 or below also fall under 100 and get 24.
			if(user.ranking < 100)
			{
				mSpeedPlaceTv.setTextSize(24);
			}
			else if(user.ranking >= 100 && user.ranking < 10000)
			{
				mSpeedPlaceTv.setTextSize(20);
			}
			else if(user.ranking >= 10000)
			{
				mSpeedPlaceTv.setTextSize(16);
			}
			mSpeedPlaceTv.setText(user.ranking + "");
			mSpeedPlaceTv.setVisibility(View.VISIBLE);
			mSpeedPlaceViewLl.setVisibility(View.GONE);
		}
		
		// A null avatar skips loading, so the image view keeps whatever it showed before.
		if(user.avatar != null)
    	{
    		ImageLoader.getInstance().displayImage(user.avatar.thumb, mSpeedAvatarIv, ZalteZaApp.options_head);
    	}
		// The header always shows a fixed label meaning "me" instead of the user's nickname.
		mSpeedNicknameTv.setText("我");
		mSpeedSpeedTv.setText(user.fastest_speed + "");
		// A low-alpha white ARGB background highlights the header row.
		mSpeedViewLl.setBackgroundColor(Color.parseColor("#22ffffff"));
		// The listener captures the final parameter, so a tap opens that user's profile by id.
		mSpeedViewLl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(E0_RankingActivity.this, E2_UserProfileActivity.class);
				intent.putExtra(E2_UserProfileActivity.USER_ID, user.id);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Same layout logic as setSpeedHeadView, but the figure shown is the user's challenge count.
	 */
	private void setChallengeHeadView(final USER user)
	{
		if(user.ranking == 1)
		{
			mChallengePlaceImageIv.setBackgroundResource(R.drawable.top_gold);
			mChallengePlaceTv.setVisibility(View.GONE);
			mChallengePlaceViewLl.setVisibility(View.VISIBLE);
		}
		else if(user.ranking == 2)
		{
			mChallengePlaceImageIv.setBackgroundResource(R.drawable.top_silver);
			mChallengePlaceTv.setVisibility(View.GONE);
			mChallengePlaceViewLl.setVisibility(View.VISIBLE);
		}
		else if(user.ranking == 3)
		{
			mChallengePlaceImageIv.setBackgroundResource(R.drawable.top_bronze);
			mChallengePlaceTv.setVisibility(View.GONE);
			mChallengePlaceViewLl.setVisibility(View.VISIBLE);
		}
		else
		{
			// Here the text size is set before the text, with the same thresholds as the speed
			// header: under 100, under 10000, and from 10000 up.
			if(user.ranking < 100)
			{
				mChallengePlaceTv.setTextSize(24);
			}
			else if(user.ranking >= 100 && user.ranking < 10000)
			{
				mChallengePlaceTv.setTextSize(20);
			}
			else if(user.ranking >= 10000)
			{
				mChallengePlaceTv.setTextSize(16);
			}
			mChallengePlaceTv.setText(user.ranking + "");
			mChallengePlaceTv.setVisibility(View.VISIBLE);
			mChallengePlaceViewLl.setVisibility(View.GONE);
		}
		
		if(user.avatar != null)
    	{
    		ImageLoader.getInstance().displayImage(user.avatar.thumb, mChallengeAvatarIv, ZalteZaApp.options_head);
    	}
		mChallengeNicknameTv.setText("我");
		mChallengeSpeedTv.setText(user.challenge_num + "");
		mChallengeViewLl.setBackgroundColor(Color.parseColor("#22ffffff"));
		mChallengeViewLl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(E0_RankingActivity.this, E2_UserProfileActivity.class);
				intent.putExtra(E2_UserProfileActivity.USER_ID, user.id);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Same logic again, showing the user's score as the figure.
	 */
	private void setScoreHeadView(final USER user)
	{
		if(user.ranking == 1)
		{
			mScorePlaceImageIv.setBackgroundResource(R.drawable.top_gold);
			mScorePlaceTv.setVisibility(View.GONE);
			mScorePlaceViewLl.setVisibility(View.VISIBLE);
		}
		else if(user.ranking == 2)
		{
			mScorePlaceImageIv.setBackgroundResource(R.drawable.top_silver);
			mScorePlaceTv.setVisibility(View.GONE);
			mScorePlaceViewLl.setVisibility(View.VISIBLE);
		}
		else if(user.ranking == 3)
		{
			mScorePlaceImageIv.setBackgroundResource(R.drawable.top_bronze);
			mScorePlaceTv.setVisibility(View.GONE);
			mScorePlaceViewLl.setVisibility(View.VISIBLE);
		}
		else
		{
			if(user.ranking < 100)
			{
				mScorePlaceTv.setTextSize(24);
			}
			else if(user.ranking >= 100 && user.ranking < 10000)
			{
				mScorePlaceTv.setTextSize(20);
			}
			else if(user.ranking >= 10000)
			{
				mScorePlaceTv.setTextSize(16);
			}
			mScorePlaceTv.setText(user.ranking + "");
			mScorePlaceTv.setVisibility(View.VISIBLE);
			mScorePlaceViewLl.setVisibility(View.GONE);
		}
		
		if(user.avatar != null)
    	{
    		ImageLoader.getInstance().displayImage(user.avatar.thumb, mScoreAvatarIv, ZalteZaApp.options_head);
    	}
		mScoreNicknameTv.setText("我");
		mScoreSpeedTv.setText(user.score + "");
		mScoreViewLl.setBackgroundColor(Color.parseColor("#22ffffff"));
		mScoreViewLl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(E0_RankingActivity.this, E2_UserProfileActivity.class);
				intent.putExtra(E2_UserProfileActivity.USER_ID, user.id);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onResume()
	{
        super.onResume();
        // Analytics calls are paired: onPageStart and onResume here, onPageEnd and onPause in
        // onPause, using the same page name.
        MobclickAgent.onPageStart("排行榜");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd("排行榜");
        MobclickAgent.onPause(this);
    }
}
