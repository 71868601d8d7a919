/*
 * Lets the user edit a nickname, prefilled from the NICKNAME intent extra, and submit it through
 * UserInfoModel. The top-bar save action rejects empty text and text that EmojiUtil flags, and
 * otherwise calls changeNickname. The model replies through OnMessageResponse, which, for the
 * nickname-change URL, shows a toast, closes the screen and posts an EventBus Message carrying the
 * new name. A clear icon empties the field, and a text watcher shows that icon only while the
 * field has text.
 */
package com.braneza.ysdr.Activity;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.Utils.ToastUtil;
import com.ZalteZa.activity.BaseActivity;
import com.ZalteZa.model.BusinessResponse;
import com.external.androidquery.callback.AjaxStatus;
import com.external.eventbus.EventBus;
import com.braneza.ysdr.model.UserInfoModel;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.util.EmojiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class G1_ChangeNicknameActivity extends BaseActivity implements
		BusinessResponse {

	/**
	 * Intent extra key that callers use to pass the current nickname; onCreate reads it to prefill
	 * the edit field.
	 */
	public static final String NICKNAME = "nickname";

	private UserInfoModel mUserinfoModel;
	private LinearLayout mTopBackLl;
	private TextView mTopTitleTv, mTopRightTv;
	private EditText mNicknameEt;
	private ImageView mCleanIv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.g1_change_nickname_activity);

		String name = getIntent().getStringExtra(NICKNAME);

		mTopBackLl = (LinearLayout) findViewById(R.id.topview_back);
		mTopBackLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				G1_ChangeNicknameActivity.this.finish();
			}
		});
		mTopTitleTv = (TextView) findViewById(R.id.topview_title);
		mTopTitleTv.setText("修改昵称");
		mTopRightTv = (TextView) findViewById(R.id.topview_right_tv);
		mTopRightTv.setText("保存");
		mTopRightTv.setVisibility(View.VISIBLE);
		mTopRightTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = mNicknameEt.getText().toString();
				// Empty text stops here with a toast and puts focus back on the field, so no
				// request is sent.
				if (name == null || name.length() == 0) {
					ToastUtil
							.toastShow(G1_ChangeNicknameActivity.this, "请输入昵称");
					mNicknameEt.requestFocus();
				} else {
					if (EmojiUtil.containsEmoji(name)) {
						ToastUtil
								.toastShow(G1_ChangeNicknameActivity.this,
										"请不要添加调皮的表情哦！");
					} else {
						// Reached only for non-empty text without emoji; the outcome arrives later
						// in OnMessageResponse.
						mUserinfoModel.changeNickname(name);
					}
				}
			}
		});

		mNicknameEt = (EditText) findViewById(R.id.change_nickname);
		// The text is set before the watcher is attached below, so the prefilled name does not
		// fire it, and the clear icon keeps the visibility set by the layout until the first edit.
		mNicknameEt.setText(name);
		mCleanIv = (ImageView) findViewById(R.id.change_nickname_clean);
		mCleanIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNicknameEt.setText("");
			}
		});

		mNicknameEt.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					mCleanIv.setVisibility(View.VISIBLE);
				}
				if (s.length() == 0) {
					mCleanIv.setVisibility(View.GONE);
				}
			}
		});

		// Created after the listeners above, which only read it on click, after onCreate has
		// finished.
		mUserinfoModel = new UserInfoModel(this);
		mUserinfoModel.addResponseListener(this);
	}

	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)
			throws JSONException {
		// Only the nickname-change reply is handled; any other URL reported by the model is
		// ignored.
		if (url.endsWith(ApiInterface.USER_CHANGENICKNAME)) {
			ToastUtil.toastShow(this, "昵称修改成功");
			this.finish();
			// finish() only schedules the close, so the field can still be read afterwards; the
			// name sent is whatever the field holds when the reply arrives.
			String name = mNicknameEt.getText().toString();
			Message msg = new Message();
			// Any subscriber reading this Message relies on what being 3 and on obj holding the
			// name as a String, so both sides must change together.
			msg.what = 3;
			msg.obj = name;
			EventBus.getDefault().post(msg);
		}
	}

}
