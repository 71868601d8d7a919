/*
 * Shows the user's score as usable points, a labelled total and a description. onCreate first
 * fills these views from a JSON string cached in the "user_info" preferences under "score_detail".
 * onResume then asks UserInfoModel for fresh data, passing true on the first resume after creation
 * and false on later ones. OnMessageResponse parses the USER_SCORE reply into userscoreResponse
 * and overwrites the same three views. The button opens J0_MasterActivity with a mall URL in the
 * WEBURL extra, and page start and end are reported to MobclickAgent.
 */
package com.braneza.ysdr.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.activity.BaseActivity;
import com.braneza.ysdr.Activity.J0_MasterActivity;
import com.ZalteZa.model.BusinessResponse;
import com.external.androidquery.callback.AjaxStatus;
import com.braneza.ysdr.model.UserInfoModel;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.userscoreResponse;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class H0_ScoreActivity extends BaseActivity implements BusinessResponse {
	
	/**
	 * True from onCreate until the first onResume, so getScore receives true only once for each
	 * instance of this activity.
	 */
	private boolean mIsLoading;
	private SharedPreferences shared;
	private UserInfoModel mUserinfoModel;
	private LinearLayout	mTopBackLl;
	private TextView	mTopTitleTv,
						mUsableTv,mTotalTv,mDescribeTv;
	private Button mAwardingBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.h0_score_activity);
		
		mTopBackLl = (LinearLayout)findViewById(R.id.topview_back);
		mTopBackLl.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				H0_ScoreActivity.this.finish();
			}
		});
		mTopTitleTv = (TextView)findViewById(R.id.topview_title);
		mTopTitleTv.setText("我的积分");
		mUsableTv = (TextView)findViewById(R.id.score_usable_score);
		mTotalTv = (TextView)findViewById(R.id.score_total_score);
		mAwardingBtn = (Button)findViewById(R.id.score_awarding_score);
		mDescribeTv = (TextView)findViewById(R.id.score_describe_score);
		
		mAwardingBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intentMall=new Intent(H0_ScoreActivity.this, J0_MasterActivity.class);
				intentMall.putExtra(J0_MasterActivity.WEBURL, "http://shop.example/mall/index");
				startActivity(intentMall);
			}
		});
		
		// Runs before the model exists; it only needs the preferences and the views already bound
		// above.
		getSocreCache();
		
		mUserinfoModel = new UserInfoModel(this);
		mUserinfoModel.addResponseListener(this);
		mIsLoading = true;
	}
	
	public void getSocreCache(){
		shared = this.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		String score = shared.getString("score_detail", "");
		if(score!=null){
			userscoreResponse userscore = new userscoreResponse();
			JSONObject userJson;
			// A JSONException from a missing or malformed cache is caught and printed, and the
			// views keep the text they had before.
			try {
				userJson = new JSONObject(score);
				userscore.fromJson(userJson);
				// Concatenating with an empty string turns the value into a String for setText.
				mUsableTv.setText(userscore.usable_score+"");
				mTotalTv.setText("累计积分 "+userscore.totle_score);
				mDescribeTv.setText(userscore.describe);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException {
		if(url.endsWith(ApiInterface.USER_SCORE)){
			userscoreResponse response = new userscoreResponse();
			response.fromJson(jo);
			
			// Same view updates as the cache path, so fresh data simply replaces the cached
			// values.
			mUsableTv.setText(response.usable_score+"");
			mTotalTv.setText("累计积分 "+response.totle_score);
			mDescribeTv.setText(response.describe);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("积分页面");
		MobclickAgent.onResume(this); 
		
		// The first resume after onCreate passes true and clears the flag, and every later resume,
		// such as returning from the mall page, passes false.
		if (mIsLoading) {
			mUserinfoModel.getScore(true);
			mIsLoading = false;
		}else{
			mUserinfoModel.getScore(false);
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the onPageStart and onResume calls in onResume and uses the same page name.
		MobclickAgent.onPageEnd("积分页面");
		MobclickAgent.onPause(this);
	}
	
}
