package com.ZalteZa.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.ZalteZa.view.SubmitProgressDialog;
import com.ZalteZa.view.ToastView;
import com.external.androidquery.callback.AjaxCallback;
import com.external.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the app's models: sends requests through BeeQuery, keeps the user preferences at hand and
 * hands each reply on to the registered listeners.
 */
public class BaseModel implements BusinessResponse {

	public Context mContext;
	public SharedPreferences shared;
	public SharedPreferences.Editor editor;

	private final ArrayList<BusinessResponse> businessResponseArrayList = new ArrayList<BusinessResponse>();
	private final Map<AjaxCallback<?>, android.app.Dialog> sending = new HashMap<AjaxCallback<?>, android.app.Dialog>();

	public BaseModel(Context context) {
		mContext = context;
		shared = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		editor = shared.edit();
	}

	public void addResponseListener(BusinessResponse listener) {
		if (!businessResponseArrayList.contains(listener)) {
			businessResponseArrayList.add(listener);
		}
	}

	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException {
		for (BusinessResponse listener : new ArrayList<BusinessResponse>(businessResponseArrayList)) {
			listener.OnMessageResponse(url, jo, status);
		}
	}

	/** A request has finished: it is no longer in flight and its progress dialog goes. */
	public void callback(AjaxCallback<?> cb, String url, JSONObject jo, AjaxStatus status) {
		android.app.Dialog dialog = sending.remove(cb);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/** The server refused a request: its message is shown. */
	public void callback(String url, long error_code, String error_desc) {
		ToastView toast = new ToastView(mContext, error_desc);
		toast.show();
	}

	public <T> void ajax(AjaxCallback<T> cb) {
		send(cb, null);
	}

	public <T> void ajaxProgress(AjaxCallback<T> cb) {
		android.app.Dialog dialog = null;
		if (mContext instanceof Activity) {
			dialog = ProgressDialog.show(mContext, null, "请稍候...", true, false);
		}
		send(cb, dialog);
	}

	public <T> void ajaxSubmitProgress(AjaxCallback<T> cb) {
		android.app.Dialog dialog = null;
		if (mContext instanceof Activity) {
			dialog = new SubmitProgressDialog(mContext).mDialog;
			dialog.show();
		}
		send(cb, dialog);
	}

	/** True while a request to a URL ending with url has not answered. */
	public boolean isSendingMessage(String url) {
		for (AjaxCallback<?> cb : sending.keySet()) {
			if (cb.getUrl().endsWith(url)) {
				return true;
			}
		}
		return false;
	}

	private <T> void send(AjaxCallback<T> cb, android.app.Dialog dialog) {
		sending.put(cb, dialog);
		BeeQuery.ajax(mContext, cb);
	}
}
