/*
 * Sends free-text feedback through UserInfoModel after the top-bar send action checks that the
 * text is non-empty, at least 10 characters long and free of emoji flagged by EmojiUtil. A reply
 * whose URL ends with USER_FEEDBACK shows a success toast and closes the screen.
 */
package com.braneza.ysdr.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.Utils.ToastUtil;
import com.ZalteZa.activity.BaseActivity;
import com.ZalteZa.model.BusinessResponse;
import com.external.androidquery.callback.AjaxStatus;
import com.braneza.ysdr.model.UserInfoModel;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.util.EmojiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class G3_FeedbackActivity extends BaseActivity implements BusinessResponse {
	
	private UserInfoModel mUserinfoModel;
	private LinearLayout mTopBackLl;
	private TextView mTopTitleTv,mTopRightTv;
	private EditText mContentEt;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.g3_feedback_activity);
		
		mTopBackLl = (LinearLayout)findViewById(R.id.topview_back);
		mTopBackLl.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				G3_FeedbackActivity.this.finish();
			}
		});
		mTopTitleTv = (TextView)findViewById(R.id.topview_title);
		mTopTitleTv.setText("意见反馈");
		mTopRightTv = (TextView)findViewById(R.id.topview_right_tv);
		mTopRightTv.setText("发送");
		mTopRightTv.setVisibility(View.VISIBLE);
		mTopRightTv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String feedbackContent = mContentEt.getText().toString();
				// The checks run in order, so a 9-character text gets the 10-character message
				// even if it also contains emoji, because the emoji check comes later.
				if( feedbackContent == null || feedbackContent.length() == 0 ){
					ToastUtil.toastShow(G3_FeedbackActivity.this,"请输入您宝贵的意见哦！");
					mContentEt.requestFocus();
				}else if( feedbackContent.length() < 10 ){
					ToastUtil.toastShow(G3_FeedbackActivity.this,"至少输入10个字");
					mContentEt.requestFocus();
				}else if(EmojiUtil.containsEmoji(feedbackContent)){
					ToastUtil.toastShow(G3_FeedbackActivity.this,"请不要添加调皮的表情哦！");
				}else{
					// Reached only when all three checks pass; the result comes back through
					// OnMessageResponse.
					mUserinfoModel.feedback(feedbackContent);
				}
			}
		});
		
		mContentEt = (EditText)findViewById(R.id.feedback_content);
		
		// Created after the send listener, which only reads it on click, once onCreate has
		// finished.
		mUserinfoModel = new UserInfoModel(this);
		mUserinfoModel.addResponseListener(this);
	}

	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException {
		// Other URLs reported by the model are ignored here.
		if(url.endsWith(ApiInterface.USER_FEEDBACK)){
			ToastUtil.toastShow(this, "发送成功");
			this.finish();
		}
	}

}
