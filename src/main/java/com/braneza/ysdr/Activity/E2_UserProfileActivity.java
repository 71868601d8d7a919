/*
 * Shows another user's profile: the user id arrives as an intent extra, and UserProfileModel
 * fetches the profile and calls back into OnMessageResponse. A header view holding the avatar and
 * stats is added to the list, and the achievements fill the rows below it. If the fetch fails, an
 * empty-state frame appears, and its load button hides the frame and requests the same id again.
 */
package com.braneza.ysdr.Activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.ZalteZaApp;
import com.ZalteZa.activity.BaseActivity;
import com.ZalteZa.model.BusinessResponse;
import com.ZalteZa.view.ToastView;
import com.external.androidquery.callback.AjaxStatus;
import com.braneza.ysdr.Adapter.D0_AchievementAdapter;
import com.braneza.ysdr.model.UserProfileModel;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.USER;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class E2_UserProfileActivity extends BaseActivity implements BusinessResponse {
	/**
	 * Intent extra key for the profile's user id; only values above zero lead to a request.
	 */
	public static final String USER_ID = "user_id";
	/**
	 * Only the presence of this extra matters; its text is never shown.
	 */
	public static final String ACTIVITY_TITLE="title";
	private LinearLayout mBack;
	private TextView mTitle;
	private String mStrTtile;
	
	private View mHeaderView;
	private ListView mListView;
	private FrameLayout mEmpty;
	private Button mLoad;

	private ImageView mAvatar;
	private TextView mNickname;
	private TextView mScore;
	private TextView mChallengeNum;
	private TextView mFastestSpeed;
	private TextView mAchievementNum;

	private D0_AchievementAdapter mAchievementAdapter;
	
	private UserProfileModel mUserProfileModel;
	
	private int mUserId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.e2_user_profile);
        
		mBack = (LinearLayout) findViewById(R.id.topview_back);
		mTitle = (TextView) findViewById(R.id.topview_title);
        mListView = (ListView) findViewById(R.id.e2_user_profile_achievement_list);
        mEmpty = (FrameLayout) findViewById(R.id.e2_user_profile_net_null);
        mLoad = (Button) findViewById(R.id.e2_user_profile_load);   
        
        mBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
		
		mStrTtile = getIntent().getStringExtra(ACTIVITY_TITLE);
		// Any non-null string, including an empty one, selects the first title; a missing extra
		// selects the second.
		if(mStrTtile != null)
		{
			mTitle.setText("个人主页");
		}
		else
		{
			mTitle.setText("详情");
		}
		
		// Inflated without a parent, then added to the list as a header before any adapter is set,
		// which older ListView versions require.
		mHeaderView = getLayoutInflater().inflate(R.layout.e2_user_profile_header, null);
		mAvatar = (ImageView) mHeaderView.findViewById(R.id.e2_user_avatar);
		mNickname = (TextView) mHeaderView.findViewById(R.id.e2_user_nickname);
		mScore = (TextView) mHeaderView.findViewById(R.id.e2_user_score);
		mChallengeNum = (TextView) mHeaderView.findViewById(R.id.e2_user_challenge_num);
		mFastestSpeed = (TextView) mHeaderView.findViewById(R.id.e2_user_fastest_speed);
		mAchievementNum = (TextView) mHeaderView.findViewById(R.id.e2_user_achievement_num);
		mListView.addHeaderView(mHeaderView);
			
		// A missing extra defaults to 0, which falls into the toast-and-finish branch below.
		mUserId = getIntent().getIntExtra(USER_ID, 0);
		
        mUserProfileModel = new UserProfileModel(this);
        mUserProfileModel.addResponseListener(this);
        
        // For zero or negative ids no request is made; the activity shows a centered toast and
        // closes.
        if (mUserId > 0) {
        	mUserProfileModel.getUserProfile(mUserId);
        } else {
			ToastView toast = new ToastView(this, "该好友不存在，无法查看详情");
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			finish();
        }
        
        // Retry keeps the original id; if the new request fails too, OnMessageResponse shows the
        // empty frame again.
        mLoad.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mEmpty.setVisibility(View.GONE);
				mUserProfileModel.getUserProfile(mUserId);
			}
		});
	}
	
	private void setUserInfo(USER user) {
		// Without an avatar object the image view keeps whatever its layout sets.
		if (user.avatar != null) {
			ImageLoader.getInstance().displayImage(user.avatar.thumb, mAvatar, ZalteZaApp.options_head);
		}
		mNickname.setText(user.nickname);
		mScore.setText("累计积分 ：" + user.score);
		// Passed as text: an int given straight to setText would select the resource-id overload.
		mChallengeNum.setText(user.challenge_num + "");
		mFastestSpeed.setText(user.fastest_speed + "");
		mAchievementNum.setText(user.achievement_num + "");
	}
	
	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)
			throws JSONException {
		// Responses for other endpoints are ignored.
		if (url.endsWith(ApiInterface.USER_FRIENDDETAIL)) {
			// A null body is treated as failure and shows the empty frame; success builds a fresh
			// adapter each time, so a retry replaces the old list instead of appending to it.
			if (jo != null) {
				mEmpty.setVisibility(View.GONE);
				setUserInfo(mUserProfileModel.user);
				mAchievementAdapter = new D0_AchievementAdapter(this, mUserProfileModel.achievementList, false);
				mListView.setAdapter(mAchievementAdapter);
			}
			else {
				mEmpty.setVisibility(View.VISIBLE);
			}
		}
		
	}
}
