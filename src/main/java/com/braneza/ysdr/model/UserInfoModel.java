/*
 * Builds each account request as a protocol object serialised into one "json" form field, attaches
 * a callback and sends it through BaseModel, with a progress dialog for most calls. Every callback
 * first calls BaseModel.callback to clear its in-flight entry and dialog, then parses the reply:
 * succeed 1 goes to listeners through OnMessageResponse, anything else shows error_desc as a
 * toast. Sign-in and registration also write the session to preferences, SESSION and the database;
 * getUserInfo and getScore cache their replies in preferences.
 */
package com.braneza.ysdr.model;

import android.content.Context;

import com.ZalteZa.model.BaseModel;
import com.ZalteZa.model.BeeCallback;
import com.external.activeandroid.ActiveAndroid;
import com.external.androidquery.callback.AjaxStatus;
import com.braneza.ysdr.SESSION;
import com.braneza.ysdr.YSDRApp;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.LEVEL;
import com.braneza.ysdr.protocol.TIPS;
import com.braneza.ysdr.protocol.USER;
import com.braneza.ysdr.protocol.userchangeAvatarRequest;
import com.braneza.ysdr.protocol.userchangeAvatarResponse;
import com.braneza.ysdr.protocol.userchangeNicknameRequest;
import com.braneza.ysdr.protocol.userchangeNicknameResponse;
import com.braneza.ysdr.protocol.userfeedbackRequest;
import com.braneza.ysdr.protocol.userfeedbackResponse;
import com.braneza.ysdr.protocol.userfindPasswordRequest;
import com.braneza.ysdr.protocol.userfindPasswordResponse;
import com.braneza.ysdr.protocol.userinfoRequest;
import com.braneza.ysdr.protocol.userinfoResponse;
import com.braneza.ysdr.protocol.userscoreRequest;
import com.braneza.ysdr.protocol.userscoreResponse;
import com.braneza.ysdr.protocol.usersigninRequest;
import com.braneza.ysdr.protocol.usersigninResponse;
import com.braneza.ysdr.protocol.usersignupRequest;
import com.braneza.ysdr.protocol.usersignupResponse;
import com.braneza.ysdr.protocol.userverifycodeRequest;
import com.braneza.ysdr.protocol.userverifycodeResponse;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's own account: sign-in, registration, verification codes, password reset, profile,
 * score, nickname, avatar and feedback. Sign-in and registration store the session in the
 * "user_info" preferences and in SESSION.
 */
public class UserInfoModel extends BaseModel {

	public UserInfoModel(Context context) {
		super(context);
	}

	/**
	 * Sends phone and password as passed; A0_LoginActivity has already checked their lengths
	 * before calling.
	 */
	public void login(String phone, String pwd) {
		usersigninRequest request = new usersigninRequest();
		request.mobile_phone = phone;
		request.password = pwd;
		// The Android id identifies the device; YSDRApp.getDeviceId turns a missing id into an
		// empty string rather than null.
		request.UUID = YSDRApp.getDeviceId(mContext);
		request.platform = "android";
		request.ver = 1;

		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				try {
					// Called first, even for a null reply, so the in-flight entry and the progress
					// dialog go whatever the outcome.
					UserInfoModel.this.callback(this, url, jo, status);
					// A null reply (no answer from the network) reaches neither listeners nor the
					// error toast; only the dialog closes.
					if (jo != null) {
						usersigninResponse response = new usersigninResponse();
						response.fromJson(jo);
						if (response.succeed == 1) {
							// The session is stored before listeners hear of the sign-in, so a
							// screen that opens on it already sees the new uid and sid.
							saveSession(response.sid, response.level, response.user, response.tips);
							UserInfoModel.this.OnMessageResponse(url, jo, status);
						} else {
							// A refusal shows error_desc as a toast and listeners are not told.
							UserInfoModel.this.callback(url, response.error_code, response.error_desc);
						}
					}
				} catch (JSONException e) {
					// A JSONException from parsing, saving or a listener ends handling here; the
					// dialog is already gone by then.
					e.printStackTrace();
				}
			}
		};
		// The whole request travels as one "json" form field; if serialising fails the field is
		// missing and the request still goes.
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("json", request.toJson().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A path, not a full URL: BeeQuery joins it to the server base unless the mock environment
		// is on.
		cb.url(ApiInterface.USER_SIGNIN).type(JSONObject.class).params(params);
		// ajaxProgress shows a progress dialog only when the context is an activity.
		ajaxProgress(cb);
	}

	/**
	 * Asks for an SMS code; type is ENUM_VERIFYCODE_TYPE's value (0 register, 1 find password).
	 */
	public void verifyCode(String phone, long type) {
		userverifycodeRequest request = new userverifycodeRequest();
		request.mobile_phone = phone;
		// type is sent as given, with no check that it is one of the known values.
		request.verifycode_type = type;
		request.ver = 1;

		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				try {
					UserInfoModel.this.callback(this, url, jo, status);
					if (jo != null) {
						userverifycodeResponse response = new userverifycodeResponse();
						response.fromJson(jo);
						if (response.succeed == 1) {
							UserInfoModel.this.OnMessageResponse(url, jo, status);
						} else {
							UserInfoModel.this.callback(url, response.error_code, response.error_desc);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("json", request.toJson().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cb.url(ApiInterface.USER_VERIFYCODE).type(JSONObject.class).params(params);
		ajaxProgress(cb);
	}

	/**
	 * Registers and signs in. A non-null avatar goes with the request as the file part "avatar".
	 */
	public void userRegister(String phone, String pwd, String nickname, String verifycode, File avatar) {
		usersignupRequest request = new usersignupRequest();
		request.mobile_phone = phone;
		request.password = pwd;
		// Nothing here checks the fields; they go as passed.
		request.nickname = nickname;
		request.verifycode = verifycode;
		request.UUID = YSDRApp.getDeviceId(mContext);
		request.platform = "android";
		request.ver = 1;

		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				try {
					UserInfoModel.this.callback(this, url, jo, status);
					if (jo != null) {
						usersignupResponse response = new usersignupResponse();
						response.fromJson(jo);
						if (response.succeed == 1) {
							// A successful registration also signs in, storing the session just as
							// login does.
							saveSession(response.sid, response.level, response.user, response.tips);
							UserInfoModel.this.OnMessageResponse(url, jo, status);
						} else {
							UserInfoModel.this.callback(url, response.error_code, response.error_desc);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("json", request.toJson().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Without an avatar only the json field is sent; with one the File goes in the same params
		// map under "avatar".
		if (avatar != null) {
			params.put("avatar", avatar);
		}
		cb.url(ApiInterface.USER_SIGNUP).type(JSONObject.class).params(params);
		ajaxProgress(cb);
	}

	/**
	 * Nothing is stored on success; listeners alone decide what follows.
	 */
	public void findPassword(String phone, String pwd, String verifycode) {
		userfindPasswordRequest request = new userfindPasswordRequest();
		request.mobile_phone = phone;
		request.password = pwd;
		request.verifycode = verifycode;
		request.ver = 1;

		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				try {
					UserInfoModel.this.callback(this, url, jo, status);
					if (jo != null) {
						userfindPasswordResponse response = new userfindPasswordResponse();
						response.fromJson(jo);
						if (response.succeed == 1) {
							UserInfoModel.this.OnMessageResponse(url, jo, status);
						} else {
							UserInfoModel.this.callback(url, response.error_code, response.error_desc);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("json", request.toJson().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cb.url(ApiInterface.USER_FINDPASSWORD).type(JSONObject.class).params(params);
		ajaxProgress(cb);
	}

	/**
	 * Loads the user's details, saving them as the USER row and the "user" preference. Without a
	 * reply, listeners are told with null JSON.
	 */
	public void getUserInfo() {
		// Sends the uid and sid SESSION currently holds.
		userinfoRequest request = new userinfoRequest();
		request.uid = SESSION.getInstance().uid;
		request.sid = SESSION.getInstance().sid;
		// ver 1 is the protocol version every request in this class sends.
		request.ver = 1;

		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				try {
					UserInfoModel.this.callback(this, url, jo, status);
					if (jo != null) {
						userinfoResponse response = new userinfoResponse();
						response.fromJson(jo);
						if (response.succeed == 1) {
							// The USER row and the "user" preference are both refreshed;
							// B0_HomeActivity repaints its card from the preference.
							response.user.save();
							// toJson here can throw JSONException, which skips the listener call
							// after the row was already saved.
							editor.putString("user", response.user.toJson().toString());
							editor.commit();
							UserInfoModel.this.OnMessageResponse(url, jo, status);
						} else {
							UserInfoModel.this.callback(url, response.error_code, response.error_desc);
						}
					} else {
						// Unlike the other calls, a null reply still reaches listeners, with jo
						// null, so they must check for it.
						UserInfoModel.this.OnMessageResponse(url, jo, status);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("json", request.toJson().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cb.url(ApiInterface.USER_INFO).type(JSONObject.class).params(params);
		// Sent without a dialog, since B0_HomeActivity calls it on every resume.
		ajax(cb);
	}

	/**
	 * Loads the score page; a successful reply is kept whole in the "score_detail" preference.
	 */
	public void getScore(boolean progress) {
		userscoreRequest request = new userscoreRequest();
		request.uid = SESSION.getInstance().uid;
		request.sid = SESSION.getInstance().sid;
		request.ver = 1;

		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				try {
					UserInfoModel.this.callback(this, url, jo, status);
					if (jo != null) {
						userscoreResponse response = new userscoreResponse();
						response.fromJson(jo);
						if (response.succeed == 1) {
							// The raw reply, not the parsed response, is cached under
							// "score_detail".
							editor.putString("score_detail", jo.toString());
							editor.commit();
							UserInfoModel.this.OnMessageResponse(url, jo, status);
						} else {
							UserInfoModel.this.callback(url, response.error_code, response.error_desc);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("json", request.toJson().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cb.url(ApiInterface.USER_SCORE).type(JSONObject.class).params(params);
		// progress picks between a dialog-backed request and a silent one.
		if (progress) {
			ajaxProgress(cb);
		} else {
			ajax(cb);
		}
	}

	public void changeNickname(String name) {
		userchangeNicknameRequest request = new userchangeNicknameRequest();
		request.uid = SESSION.getInstance().uid;
		request.sid = SESSION.getInstance().sid;
		request.ver = 1;
		request.nickname = name;

		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				try {
					UserInfoModel.this.callback(this, url, jo, status);
					if (jo != null) {
						userchangeNicknameResponse response = new userchangeNicknameResponse();
						response.fromJson(jo);
						if (response.succeed == 1) {
							// Success only notifies listeners; the cached "user" preference keeps
							// the old nickname until the next getUserInfo.
							UserInfoModel.this.OnMessageResponse(url, jo, status);
						} else {
							UserInfoModel.this.callback(url, response.error_code, response.error_desc);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("json", request.toJson().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cb.url(ApiInterface.USER_CHANGENICKNAME).type(JSONObject.class).params(params);
		ajaxProgress(cb);
	}

	/**
	 * Sends the image as the file part "avatar".
	 */
	public void changeAvatar(File file) {
		// Sends the image file next to the json field; as with a nickname change, success leaves
		// the cached user as it was until getUserInfo refreshes it.
		userchangeAvatarRequest request = new userchangeAvatarRequest();
		request.uid = SESSION.getInstance().uid;
		request.sid = SESSION.getInstance().sid;
		request.ver = 1;

		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				try {
					UserInfoModel.this.callback(this, url, jo, status);
					if (jo != null) {
						userchangeAvatarResponse response = new userchangeAvatarResponse();
						response.fromJson(jo);
						if (response.succeed == 1) {
							UserInfoModel.this.OnMessageResponse(url, jo, status);
						} else {
							UserInfoModel.this.callback(url, response.error_code, response.error_desc);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("json", request.toJson().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("avatar", file);
		cb.url(ApiInterface.USER_CHANGEAVATAR).type(JSONObject.class).params(params);
		ajaxProgress(cb);
	}

	/**
	 * Sends free text with the session; success only notifies listeners.
	 */
	public void feedback(String content) {
		userfeedbackRequest request = new userfeedbackRequest();
		request.uid = SESSION.getInstance().uid;
		request.sid = SESSION.getInstance().sid;
		request.ver = 1;
		request.content = content;

		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				try {
					UserInfoModel.this.callback(this, url, jo, status);
					if (jo != null) {
						userfeedbackResponse response = new userfeedbackResponse();
						response.fromJson(jo);
						if (response.succeed == 1) {
							UserInfoModel.this.OnMessageResponse(url, jo, status);
						} else {
							UserInfoModel.this.callback(url, response.error_code, response.error_desc);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("json", request.toJson().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cb.url(ApiInterface.USER_FEEDBACK).type(JSONObject.class).params(params);
		ajaxProgress(cb);
	}

	/**
	 * Stores the session the way OAuthLoginModel.login does, marks the user as logged in, and
	 * saves the USER row and the tips.
	 */
	private void saveSession(String sid, LEVEL level, USER user, List<TIPS> tips) throws JSONException {
		// Writes the preference keys SESSION.load reads back at the next start, plus the user JSON
		// and account flags; all go in one commit.
		editor.putString("user", user.toJson().toString());
		editor.putString("sid", sid);
		editor.putInt("uid", user.id);
		editor.putInt("bind", user.bind_mobile_phone);
		editor.putInt("associated_address", user.associated_address);
		// The isLogin, bind and associated_address values are written here but read nowhere in
		// this class.
		editor.putBoolean("isLogin", true);

		// Without a level in the reply the stored and in-memory factors keep their previous
		// values.
		if (level != null) {
			editor.putFloat("level_one", (float) level.level_one);
			editor.putFloat("level_two", (float) level.level_two);
			editor.putFloat("level_three", (float) level.level_three);

			SESSION.getInstance().level_one = (float) level.level_one;
			SESSION.getInstance().level_two = (float) level.level_two;
			SESSION.getInstance().level_three = (float) level.level_three;
		}

		// commit writes synchronously on the calling thread, so the read-back below sees the new
		// values.
		editor.commit();

		// uid and sid are read back from the committed preferences, so SESSION matches exactly
		// what the next start will load.
		SESSION.getInstance().uid = shared.getInt("uid", 0);
		SESSION.getInstance().sid = shared.getString("sid", "");

		// The user row and every tip are saved in one database transaction: endTransaction without
		// the success mark rolls back, so if any save throws, none of the rows stay.
		try {
			ActiveAndroid.beginTransaction();
			user.save();
			for (int i = 0; i < tips.size(); i++) {
				tips.get(i).save();
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}
}
