/*
 * Fetches the user's obtained and not-obtained achievements from the server into two public lists.
 * Each request sends the session uid and sid, with ver 1, as one JSON string under the "json"
 * parameter. On success its callback replaces the matching list, pads it to a multiple of three
 * and notifies listeners through OnMessageResponse. An error reply passes on its error code and
 * text, and a missing reply notifies listeners with a null body.
 */
package com.braneza.ysdr.model;

import android.content.Context;

import com.ZalteZa.model.BaseModel;
import com.ZalteZa.model.BeeCallback;
import com.external.androidquery.callback.AjaxStatus;
import com.braneza.ysdr.SESSION;
import com.braneza.ysdr.protocol.ACHIEVEMENT;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.usernotObtainedAchievementRequest;
import com.braneza.ysdr.protocol.usernotObtainedAchievementResponse;
import com.braneza.ysdr.protocol.userobtainedAchievementRequest;
import com.braneza.ysdr.protocol.userobtainedAchievementResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AchievementModel extends BaseModel {

	/**
	 * Replaced as a whole on each successful reply, and may end with up to two blank entries added
	 * by the padding.
	 */
	public ArrayList<ACHIEVEMENT> obtainedList = new ArrayList<ACHIEVEMENT>();
	public ArrayList<ACHIEVEMENT> notObtainedList = new ArrayList<ACHIEVEMENT>();
	
	public AchievementModel(Context context) {
		super(context);
	}
	
	/**
	 * isShowProgress chooses ajaxProgress over ajax to send the request.
	 */
	public void getObtained(boolean isShowProgress) {
		userobtainedAchievementRequest request = new userobtainedAchievementRequest();
		request.uid = SESSION.getInstance().uid;
		request.sid = SESSION.getInstance().sid;
		request.ver = 1;
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				try {
					// The base callback runs before the body is parsed, whatever the outcome turns
					// out to be.
					AchievementModel.this.callback(this, url, jo, status);
					if(jo!=null){
						userobtainedAchievementResponse response = new userobtainedAchievementResponse();
						response.fromJson(jo);
						// Only succeed == 1 counts as success. The list is cleared only in that
						// case, so an error reply leaves the previous contents in place.
						if(response.succeed == 1){
							AchievementModel.this.obtainedList.clear();
							AchievementModel.this.obtainedList.addAll(response.achievement_list);
							AchievementModel.this.sortObtainedList();
							AchievementModel.this.OnMessageResponse(url, jo, status);
						}
						else{
							AchievementModel.this.callback(url, response.error_code, response.error_desc);
						}
					}
					else{
						AchievementModel.this.OnMessageResponse(url, null, status);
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
		cb.url(ApiInterface.USER_OBTAINEDACHIEVEMENT).type(JSONObject.class).params(params);
		if (isShowProgress) {
			ajaxProgress(cb);
		} else {
			ajax(cb);
		}
	}
	
	/**
	 * Follows the same flow as getObtained, using the not-obtained endpoint and list.
	 */
	public void getNotObtained(boolean isShowProgress) {
		usernotObtainedAchievementRequest request = new usernotObtainedAchievementRequest();
		request.uid = SESSION.getInstance().uid;
		request.sid = SESSION.getInstance().sid;
		request.ver = 1;
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				try {
					AchievementModel.this.callback(this, url, jo, status);
					if(jo!=null){
						usernotObtainedAchievementResponse response = new usernotObtainedAchievementResponse();
						response.fromJson(jo);
						if(response.succeed == 1){
							AchievementModel.this.notObtainedList.clear();
							AchievementModel.this.notObtainedList.addAll(response.achievement_list);
							AchievementModel.this.sortNotObtainedList();
							AchievementModel.this.OnMessageResponse(url, jo, status);
						}
						else{
							AchievementModel.this.callback(url, response.error_code, response.error_desc);
						}
					}
					else{
						AchievementModel.this.OnMessageResponse(url, null, status);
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
		cb.url(ApiInterface.USER_NOTOBTAINEDACHIEVEMENT).type(JSONObject.class).params(params);
		if (isShowProgress) {
			ajaxProgress(cb);
		} else {
			ajax(cb);
		}
	}
	
	// Pads the list with empty entries up to a multiple of three
	private void sortObtainedList () {
		// For example, 7 entries give 7 % 3 = 1, so two blanks are added to make 9; 8 entries get
		// one blank; 6 or 0 get none. The same blank instance is added both times.
		int num = obtainedList.size() % 3;
		ACHIEVEMENT empty = new ACHIEVEMENT();
		if (num == 1) {
			obtainedList.add(empty);
			obtainedList.add(empty);
		} else if (num == 2) {
			obtainedList.add(empty);
		}
	}
	
	
	// Pads the list with empty entries up to a multiple of three
	private void sortNotObtainedList() {
		// Same padding rule as sortObtainedList, applied to notObtainedList.
		int num = notObtainedList.size() % 3;
		ACHIEVEMENT empty = new ACHIEVEMENT();
		if (num == 1) {
			notObtainedList.add(empty);
			notObtainedList.add(empty);
		} else if (num == 2) {
			notObtainedList.add(empty);
		}
	}
	
}
