/*
 * Answers API calls locally instead of over the network: the static ajax method picks a canned
 * response by the suffix of the callback's URL, serialises it to JSON and hands it straight to the
 * callback. The user-info, sign-in and sign-up branches build the same fixed user with an avatar
 * thumbnail, and sign-in and sign-up also set a session id. Every branch sets succeed to 1, and
 * all but user-info also set error code 101 with a message. ajax keeps no state and does not use
 * the singleton instance.
 */
package com.ZalteZa.model;

import com.external.androidquery.callback.AjaxCallback;
import com.braneza.ysdr.protocol.ACHIEVEMENT;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.PHOTO;
import com.braneza.ysdr.protocol.USER;
import com.braneza.ysdr.protocol.userfindPasswordResponse;
import com.braneza.ysdr.protocol.userinfoResponse;
import com.braneza.ysdr.protocol.usersigninResponse;
import com.braneza.ysdr.protocol.usersignupResponse;
import com.braneza.ysdr.protocol.userverifycodeResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MockServer {
	private static MockServer instance;

	/**
	 * Creates the instance lazily on the first call and returns that same object on every later
	 * call.
	 */
	public static MockServer getInstance() {
		if (instance == null) {
			instance = new MockServer();
		}
		return instance;
	}

	/**
	 * Branches are tried in order and the first matching suffix wins. A URL that matches none of
	 * them leaves json as an empty JSONObject, so the callback receives "{}". A JSONException from
	 * toJson is only printed, which likewise leaves the empty object in place.
	 */
	public static <K> void ajax(AjaxCallback<K> cb) {
		JSONObject json = new JSONObject();
		if (cb.getUrl().endsWith(ApiInterface.USER_INFO)) {
			userinfoResponse response = new userinfoResponse();
			response.succeed = 1;
			USER mockUSER = new USER();
			mockUSER.id = 1;
			mockUSER.nickname = "小苹果";
			mockUSER.mobile_phone = "13800000000";
			mockUSER.challenge_num = 22;
			mockUSER.fastest_speed = 430;
			mockUSER.achievement_num = 10;
			mockUSER.score = 100;
			PHOTO photo = new PHOTO();
			photo.thumb = "http://a.hiphotos.baidu.com/image/w%3D310/sign=c52a742c92ef76c6d0d2fd2aad17fdf6/a9d3fd1f4134970a10b9b62297cad1c8a6865df0.jpg";
			mockUSER.avatar = photo;
			response.user = mockUSER;
			try {
				json = response.toJson();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (cb.getUrl().endsWith(ApiInterface.USER_SIGNIN)) {
			usersigninResponse response = new usersigninResponse();
			response.succeed = 1;
			// Fixed session id returned with the sign-in response; the sign-up branch returns the
			// same value.
			response.sid = "123456789";
			USER mockUSER = new USER();
			mockUSER.id = 1;
			mockUSER.nickname = "小苹果";
			mockUSER.mobile_phone = "13800000000";
			mockUSER.challenge_num = 22;
			mockUSER.fastest_speed = 430;
			mockUSER.achievement_num = 10;
			mockUSER.score = 100;
			PHOTO photo = new PHOTO();
			photo.thumb = "http://a.hiphotos.baidu.com/image/w%3D310/sign=c52a742c92ef76c6d0d2fd2aad17fdf6/a9d3fd1f4134970a10b9b62297cad1c8a6865df0.jpg";
			mockUSER.avatar = photo;
			response.user = mockUSER;

			ArrayList<ACHIEVEMENT> achievements = new ArrayList<ACHIEVEMENT>();
			for (int i = 0; i < 3; i++) {
				ACHIEVEMENT achievement = new ACHIEVEMENT();
				achievement.id = i;
				achievement.title = "第" + i + "名成就";
				achievement.describe = "速度达到" + (300 + i) + "字/分获得此成就";
				achievements.add(achievement);
			}
			response.error_code = 101;
			response.error_desc = "登录失败";

			try {
				json = response.toJson();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (cb.getUrl().endsWith(ApiInterface.USER_SIGNUP)) {
			usersignupResponse response = new usersignupResponse();
			response.succeed = 1;
			response.sid = "123456789";
			USER mockUSER = new USER();
			mockUSER.id = 1;
			mockUSER.nickname = "小苹果";
			mockUSER.mobile_phone = "13800000000";
			mockUSER.challenge_num = 22;
			mockUSER.fastest_speed = 430;
			mockUSER.achievement_num = 10;
			mockUSER.score = 100;
			PHOTO photo = new PHOTO();
			photo.thumb = "http://a.hiphotos.baidu.com/image/w%3D310/sign=c52a742c92ef76c6d0d2fd2aad17fdf6/a9d3fd1f4134970a10b9b62297cad1c8a6865df0.jpg";
			mockUSER.avatar = photo;
			response.user = mockUSER;

			ArrayList<ACHIEVEMENT> achievements = new ArrayList<ACHIEVEMENT>();
			for (int i = 0; i < 3; i++) {
				ACHIEVEMENT achievement = new ACHIEVEMENT();
				achievement.id = i;
				achievement.title = "第" + i + "名成就";
				achievement.describe = "速度达到" + (300 + i) + "字/分获得此成就";
				achievements.add(achievement);
			}
			response.error_code = 101;
			response.error_desc = "注册失败";

			try {
				json = response.toJson();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (cb.getUrl().endsWith(ApiInterface.USER_VERIFYCODE)) {
			userverifycodeResponse response = new userverifycodeResponse();
			response.succeed = 1;
			response.error_code = 101;
			response.error_desc = "获取验证码失败";
			try {
				json = response.toJson();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (cb.getUrl().endsWith(ApiInterface.USER_FINDPASSWORD)) {
			userfindPasswordResponse response = new userfindPasswordResponse();
			response.succeed = 1;
			response.error_code = 101;
			response.error_desc = "找回密码失败";
			try {
				json = response.toJson();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The raw JSON text is stored on the callback before it is invoked. The cast needs cb to
		// be a BeeCallback at run time; otherwise a ClassCastException is thrown and no callback
		// runs.
		cb.result = json.toString();
		((BeeCallback) cb).callback(cb.getUrl(), json, cb.getStatus());
	}
}
