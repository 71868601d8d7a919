/*
 * Sends the installed version name and the platform "android" to the version-check endpoint, and
 * on success stores the returned address in apkUrl before notifying listeners. The request goes
 * out as one "json" parameter through ajaxProgress. The anonymous callback does all parsing and is
 * the only place apkUrl changes.
 */
package com.braneza.ysdr.model;

import android.content.Context;

import com.ZalteZa.model.BaseModel;
import com.ZalteZa.model.BeeCallback;
import com.external.androidquery.callback.AjaxStatus;
import com.braneza.ysdr.YSDRApp;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.versioncheckversionRequest;
import com.braneza.ysdr.protocol.versioncheckversionResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server whether a newer version than the installed one exists.
 */
public class VersionModel extends BaseModel {

	/**
	 * Address of the newer version's file; "" when the installed version is the newest.
	 */
	public String apkUrl = "";

	public VersionModel(Context context) {
		super(context);
	}

	public void checkVersion() {
		versioncheckversionRequest request = new versioncheckversionRequest();
		// The version name comes from YSDRApp using the context inherited from BaseModel, so the
		// request reports the name of the build actually installed.
		request.clientversion = YSDRApp.getAppVersionName(mContext);
		request.platform = "android";
		request.ver = 1;

		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				try {
					VersionModel.this.callback(this, url, jo, status);
					// A null reply skips everything after the base callback. No listener is
					// called, and apkUrl keeps its last value.
					if (jo != null) {
						versioncheckversionResponse response = new versioncheckversionResponse();
						response.fromJson(jo);
						if (response.succeed == 1) {
							// apkUrl is replaced only on succeed == 1. An error reply goes to
							// callback with the server's code and text and leaves it unchanged.
							VersionModel.this.apkUrl = response.url;
							VersionModel.this.OnMessageResponse(url, jo, status);
						} else {
							VersionModel.this.callback(url, response.error_code, response.error_desc);
						}
					}
				} catch (JSONException e) {
					// A parse failure is only printed; apkUrl stays unchanged and no listener path
					// runs.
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
		cb.url(ApiInterface.VERSION_CHECKVERSION).type(JSONObject.class).params(params);
		ajaxProgress(cb);
	}
}
