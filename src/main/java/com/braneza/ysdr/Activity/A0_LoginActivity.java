/*
 * Signs a user in by phone and password through UserInfoModel, or through WeChat: the WeChat app
 * returns a code over the event bus, the code is traded for a token at the token service, and that
 * token signs in through OAuthLoginModel. Both models report to OnMessageResponse, which moves to
 * the home screen once either sign-in call answers. The activity stays registered on the event bus
 * from onCreate until onDestroy.
 */
package com.braneza.ysdr.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ZalteZa.Utils.ToastUtil;
import com.ZalteZa.activity.BaseActivity;
import com.ZalteZa.model.BusinessResponse;
import com.external.androidquery.callback.AjaxStatus;
import com.external.eventbus.EventBus;
import com.braneza.ysdr.YSDRAppConst;
import com.braneza.ysdr.model.OAuthLoginModel;
import com.braneza.ysdr.model.UserInfoModel;
import com.braneza.ysdr.protocol.ACCOUNT;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.ENUM_ACCOUNT_TYPE;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import cn.lorvotro.ysdr.R;

/**
 * Sign-in with phone and password, or with WeChat; links to registration and password recovery.
 * WXEntryActivity posts the WeChat code (what 4); a finished registration closes this screen (what 0).
 */
public class A0_LoginActivity extends BaseActivity implements View.OnClickListener, BusinessResponse {

	/**
	 * The app's WeChat id, used both to register with the WeChat API and in the token request.
	 */
	private static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
	private static final String WEIXIN_APP_SECRET = "YOUR_WEIXIN_APP_SECRET";

	private EditText mPhoneEt;
	private EditText mPasswordEt;
	private UserInfoModel mUserInfoModel;
	private OAuthLoginModel mOAuthLoginModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a0_login_activity);
		mPhoneEt = (EditText) findViewById(R.id.login_phone);
		mPasswordEt = (EditText) findViewById(R.id.login_password);
		((Button) findViewById(R.id.login_submit)).setOnClickListener(this);
		((Button) findViewById(R.id.login_wechat)).setOnClickListener(this);
		((TextView) findViewById(R.id.login_register)).setOnClickListener(this);
		((TextView) findViewById(R.id.login_find_password)).setOnClickListener(this);
		mUserInfoModel = new UserInfoModel(this);
		mUserInfoModel.addResponseListener(this);
		mOAuthLoginModel = new OAuthLoginModel(this);
		mOAuthLoginModel.addResponseListener(this);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_submit:
			login();
			break;
		case R.id.login_wechat:
			IWXAPI api = WXAPIFactory.createWXAPI(this, WEIXIN_APP_ID, true);
			if (!api.isWXAppInstalled()) {
				ToastUtil.toastShow(this, "未安装微信客户端");
				break;
			}
			api.registerApp(WEIXIN_APP_ID);
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "login";
			api.sendReq(req);
			break;
		case R.id.login_register:
			startActivity(new Intent(this, A1_RegisterActivity.class));
			break;
		case R.id.login_find_password:
			startActivity(new Intent(this, A2_FindPasswordActivity.class));
			break;
		}
	}

	private void login() {
		String phone = mPhoneEt.getText().toString().trim();
		String pwd = mPasswordEt.getText().toString().trim();
		// Checks run in order and stop at the first failure, focusing the field at fault: phone
		// empty, then under 11 characters, then password empty, then under 6; e.g. a 10-digit
		// phone stops at the second check and the password is never looked at.
		if (phone.length() == 0) {
			ToastUtil.toastShow(this, "请输入手机号码");
			mPhoneEt.requestFocus();
		} else if (phone.length() < 11) {
			ToastUtil.toastShow(this, "请输入正确的手机号");
			mPhoneEt.requestFocus();
		} else if (pwd.length() == 0) {
			ToastUtil.toastShow(this, "请输入密码");
			mPasswordEt.requestFocus();
		} else if (pwd.length() < 6) {
			ToastUtil.toastShow(this, "至少输入6位密码");
			mPasswordEt.requestFocus();
		} else {
			mUserInfoModel.login(phone, pwd);
		}
	}

	/**
	 * Takes every bus event as a Message; what 0 closes the screen and what 4 carries the WeChat
	 * code in obj, which becomes part of the token request URL.
	 */
	public void onEvent(Object event) {
		Message message = (Message) event;
		if (message.what == 0) {
			finish();
		} else if (message.what == 4) {
			mOAuthLoginModel.getAccessCode(YSDRAppConst.WX_TOKEN_BASE + "/sns/oauth2/access_token?appid="
					+ WEIXIN_APP_ID + "&secret=" + WEIXIN_APP_SECRET + "&code=" + message.obj
					+ "&grant_type=authorization_code");
		}
	}

	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException {
		// The token reply is matched by path; an errcode field means WeChat refused, and its
		// errmsg is shown with no sign-in.
		if (url.contains("/sns/oauth2/access_token")) {
			if (jo.has("errcode")) {
				ToastUtil.toastShow(this, jo.optString("errmsg"));
				return;
			}
			ACCOUNT account = new ACCOUNT();
			// The WeChat openid, access token and expiry become the account OAuthLoginModel signs
			// in with.
			account.platform = ENUM_ACCOUNT_TYPE.WECHAT.value();
			account.user_id = jo.optString("openid");
			account.auth_token = jo.optString("access_token");
			account.expires = jo.optString("expires_in");
			mOAuthLoginModel.login(account);
		} else if (url.endsWith(ApiInterface.USER_SIGNIN) || url.endsWith(ApiInterface.USER_OAUTH)) {
			startActivity(new Intent(this, B0_HomeActivity.class));
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
