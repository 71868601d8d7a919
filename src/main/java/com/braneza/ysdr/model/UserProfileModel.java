/*
 * Fetches one friend's profile and achievements from the server and keeps them on the model for a
 * screen to read. getUserProfile builds a request from the session's uid and sid plus the friend
 * id, turns it into a single "json" parameter and posts it through ajaxProgress. The anonymous
 * callback parses the reply, stores user and the list, pads the list, and only then notifies
 * listeners. Both fields are shared state that each later successful reply overwrites.
 */
package com.braneza.ysdr.model;

import android.content.Context;

import com.ZalteZa.model.BaseModel;
import com.ZalteZa.model.BeeCallback;
import com.external.androidquery.callback.AjaxStatus;
import com.braneza.ysdr.SESSION;
import com.braneza.ysdr.protocol.ACHIEVEMENT;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.USER;
import com.braneza.ysdr.protocol.userfriendDetailRequest;
import com.braneza.ysdr.protocol.userfriendDetailResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Another user's profile and obtained achievements.
 */
public class UserProfileModel extends BaseModel {

	/**
	 * Null until the first reply with succeed == 1; an error reply or a parse failure leaves the
	 * previous value in place.
	 */
	public USER user;
	/**
	 * The user's achievements, padded with empty entries to a multiple of three, as
	 * AchievementModel pads its lists for the three-per-row adapter.
	 */
	public ArrayList<ACHIEVEMENT> achievementList = new ArrayList<ACHIEVEMENT>();

	public UserProfileModel(Context context) {
		super(context);
	}

	/**
	 * Without a reply, listeners are told with null JSON.
	 */
	public void getUserProfile(int id) {
		userfriendDetailRequest request = new userfriendDetailRequest();
		// uid and sid are read from the SESSION singleton when the request is built, so it carries
		// whoever is signed in at that moment.
		request.uid = SESSION.getInstance().uid;
		request.sid = SESSION.getInstance().sid;
		request.ver = 1;
		// friend carries the id argument, and ver is the same protocol version 1 that VersionModel
		// sends.
		request.friend = id;

		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				try {
					// The raw reply goes to the base model's callback first, before any parsing
					// and whatever the outcome.
					UserProfileModel.this.callback(this, url, jo, status);
					if (jo != null) {
						userfriendDetailResponse response = new userfriendDetailResponse();
						response.fromJson(jo);
						// Only succeed == 1 counts as success; any other value, including 0 when
						// the key is missing, takes the error branch.
						if (response.succeed == 1) {
							UserProfileModel.this.user = response.user;
							// Clearing before addAll replaces the list rather than appending, so
							// one friend's achievements never stack on another's. padList must run
							// after addAll so it pads the final count.
							UserProfileModel.this.achievementList.clear();
							UserProfileModel.this.achievementList.addAll(response.achievement_list);
							padList();
							// Listeners are told only once user and the padded list are in place,
							// so they can read both at once.
							UserProfileModel.this.OnMessageResponse(url, jo, status);
						} else {
							UserProfileModel.this.callback(url, response.error_code, response.error_desc);
						}
					} else {
						UserProfileModel.this.OnMessageResponse(url, null, status);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			// If toJson throws, the trace is printed and params stays empty, and the request is
			// still sent without a "json" entry.
			params.put("json", request.toJson().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cb.url(ApiInterface.USER_FRIENDDETAIL).type(JSONObject.class).params(params);
		ajaxProgress(cb);
	}

	/**
	 * Appends empty ACHIEVEMENT entries until the size is a multiple of three. 4 items give 4 % 3
	 * = 1, so two are added for 6; 5 give 2, so one is added for 6; 0, 3 or 6 add none. When two
	 * are needed, the same empty object fills both slots.
	 */
	private void padList() {
		int num = achievementList.size() % 3;
		ACHIEVEMENT empty = new ACHIEVEMENT();
		if (num == 1) {
			achievementList.add(empty);
			achievementList.add(empty);
		} else if (num == 2) {
			achievementList.add(empty);
		}
	}
}
