/*
 * Home screen: with no uid in SESSION it opens login and closes at once; otherwise it wires the
 * entry buttons, starts the upload service and paints the user card from the cached "user"
 * preference. Each resume asks the server for fresh user details and the unread count; when
 * details arrive the card is repainted from the preference UserInfoModel has just rewritten, and
 * the unread count is read from MessageModel's field.
 */
package com.braneza.ysdr.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZalteZa.ZalteZaApp;
import com.ZalteZa.activity.BaseActivity;
import com.ZalteZa.model.BusinessResponse;
import com.external.androidquery.callback.AjaxStatus;
import com.braneza.ysdr.SESSION;
import com.braneza.ysdr.model.MessageModel;
import com.braneza.ysdr.model.UserInfoModel;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.USER;
import com.braneza.ysdr.service.UploadService;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

import cn.lorvotro.ysdr.R;

/**
 * The start screen: the signed-in user's card, the unread message count and one entry per screen.
 * Signed out, it hands over to the login screen.
 */
public class B0_HomeActivity extends BaseActivity implements View.OnClickListener, BusinessResponse {

	private static final int[] ENTRIES = { R.id.home_challenge, R.id.home_ranking, R.id.home_achievement,
			R.id.home_score, R.id.home_message, R.id.home_expert, R.id.home_setting };

	private SharedPreferences shared;
	private UserInfoModel mUserInfoModel;
	private MessageModel mMessageModel;
	private USER mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// uid 0 is what SESSION.load gives a signed-out user; the return skips the set-up, which
		// leaves the models null.
		if (SESSION.getInstance().uid == 0) {
			startActivity(new Intent(this, A0_LoginActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.b0_home_activity);
		shared = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		for (int id : ENTRIES) {
			findViewById(id).setOnClickListener(this);
		}
		mUserInfoModel = new UserInfoModel(this);
		mUserInfoModel.addResponseListener(this);
		mMessageModel = new MessageModel(this);
		mMessageModel.addResponseListener(this);
		startService(new Intent(this, UploadService.class));
		showUser();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Null models mean onCreate took the signed-out path and this activity is finishing, so no
		// requests are sent.
		if (mUserInfoModel != null) {
			mUserInfoModel.getUserInfo();
			mMessageModel.unread();
		}
	}

	private void showUser() {
		// No stored user leaves the card and mUser untouched.
		String json = shared.getString("user", "");
		if (json.length() == 0) {
			return;
		}
		mUser = new USER();
		try {
			mUser.fromJson(new JSONObject(json));
		} catch (JSONException e) {
			return;
		}
		((TextView) findViewById(R.id.home_nickname)).setText(mUser.nickname);
		((TextView) findViewById(R.id.home_figures)).setText("最快语速 " + mUser.fastest_speed + "字/分  挑战 "
				+ mUser.challenge_num + "次  积分 " + mUser.score);
		// A user without an avatar passes a null URI, which the head options show as the default
		// head picture.
		ImageLoader.getInstance().displayImage(mUser.avatar == null ? null : mUser.avatar.thumb,
				(ImageView) findViewById(R.id.home_avatar), ZalteZaApp.options_head);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.home_challenge:
			intent = new Intent(this, C0_SortActivity.class);
			break;
		case R.id.home_ranking:
			intent = new Intent(this, E0_RankingActivity.class);
			break;
		case R.id.home_achievement:
			intent = new Intent(this, D0_AchievementActivity.class);
			break;
		case R.id.home_score:
			intent = new Intent(this, H0_ScoreActivity.class);
			break;
		case R.id.home_message:
			intent = new Intent(this, I0_MessageActivity.class);
			break;
		case R.id.home_expert:
			intent = new Intent(this, J0_MasterActivity.class);
			intent.putExtra(J0_MasterActivity.WEBURL, "http://www.sample-app.example/expert");
			intent.putExtra(J0_MasterActivity.WEBTITLE, "达人秀");
			break;
		// The setting entry, and any id not listed above, open settings with the current nickname
		// and avatar thumb when a user is loaded; an avatar-less user sends an empty string.
		default:
			intent = new Intent(this, G0_SettingActivity.class);
			if (mUser != null) {
				intent.putExtra(G0_SettingActivity.NICKNAME, mUser.nickname);
				intent.putExtra(G0_SettingActivity.AVATAR, mUser.avatar == null ? "" : mUser.avatar.thumb);
			}
			break;
		}
		startActivity(intent);
	}

	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException {
		// A null reply means the request failed, so the card keeps its earlier values; an unread
		// count of zero or below clears the label.
		if (url.endsWith(ApiInterface.USER_INFO) && jo != null) {
			showUser();
		} else if (url.endsWith(ApiInterface.MESSAGE_UNREAD)) {
			((TextView) findViewById(R.id.home_unread)).setText(mMessageModel.unread > 0 ? "未读 " + mMessageModel.unread : "");
		}
	}
}
