package com.braneza.ysdr.model;

import android.app.Activity;
import android.content.Context;

import com.ZalteZa.model.BaseModel;
import com.ZalteZa.model.BeeCallback;
import com.external.activeandroid.ActiveAndroid;
import com.external.androidquery.callback.AjaxCallback;
import com.external.androidquery.callback.AjaxStatus;
import com.braneza.ysdr.SESSION;
import com.braneza.ysdr.YSDRApp;
import com.braneza.ysdr.protocol.ACCOUNT;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.TIPS;
import com.braneza.ysdr.protocol.USER;
import com.braneza.ysdr.protocol.useroauthRequest;
import com.braneza.ysdr.protocol.useroauthResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthLoginModel extends BaseModel {

    public Context mContext;

    public OAuthLoginModel(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * Exchanges a third-party account for a session, storing the user, sid and levels in
     * preferences.
     */
    public void login(ACCOUNT account) {

        useroauthRequest request = new useroauthRequest();
        request.account = account;
        request.UUID = YSDRApp.getDeviceId(mContext);
        request.platform = "android";
        request.ver = 1;

        BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
            public void callback(String url, JSONObject jo, AjaxStatus status) {

                try {
                    OAuthLoginModel.this.callback(this, url, jo, status);
                    if (jo != null) {

                        useroauthResponse response = new useroauthResponse();
                        response.fromJson(jo);

                        if (response.succeed == 1) {

                            USER user = response.user;

                            editor.putString("user", user.toJson().toString());
                            editor.putString("sid", response.sid);
                            editor.putInt("uid", user.id);
                            editor.putInt("bind", user.bind_mobile_phone);
                            editor.putInt("associated_address", user.associated_address);

                            // Levels are optional; without them the previously stored level values
                            // stay unchanged.
                            if (response.level != null) {
                                editor.putFloat("level_one", (float) response.level.level_one);
                                editor.putFloat("level_two", (float) response.level.level_two);
                                editor.putFloat("level_three", (float) response.level.level_three);

                                SESSION.getInstance().level_one = (float) response.level.level_one;
                                SESSION.getInstance().level_two = (float) response.level.level_two;
                                SESSION.getInstance().level_three = (float) response.level.level_three;
                            }

                            editor.commit();

                            // The session is filled from what was just committed, so memory and
                            // preferences agree; a missing sid becomes "".
                            SESSION.getInstance().uid = shared.getInt("uid", 0);
                            SESSION.getInstance().sid = shared.getString("sid", "");

                            // 保存 tips
                            saveTips(response.tips);

                            OAuthLoginModel.this.OnMessageResponse(url, jo, status);
                        } else {
                            OAuthLoginModel.this.callback(url, response.error_code, response.error_desc);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put("json", request.toJson().toString());
        } catch (JSONException e) {

            e.printStackTrace();
        }
        cb.url(ApiInterface.USER_OAUTH).type(JSONObject.class).params(params);

        ajaxProgress(cb);
    }

    /**
     * Requires a non-null list and a Context that is an Activity.
     */
    private void saveTips(List<TIPS> tips) {
        // 重新初始化ActiveAndroid
        ActiveAndroid.dispose();
        // The constructor's Context must be an Activity or this cast throws ClassCastException.
        ActiveAndroid.initialize(((Activity) mContext).getApplication());
        try {

            ActiveAndroid.beginTransaction();

            for (int i = 0; i < tips.size(); i++) {
                TIPS item = tips.get(i);
                item.save();
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
    /**
     * Plain GET to the given absolute URL.
     */
    public void getAccessCode(String url) {

        BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
            public void callback(String url, JSONObject jo, AjaxStatus status) {

                OAuthLoginModel.this.callback(this, url, jo, status);
                // A null response is dropped, so listeners are not told about the failure.
                if (jo != null) {
                    try {

                        OAuthLoginModel.this.OnMessageResponse(url, jo, status);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        cb.url(url).type(JSONObject.class).method(AjaxCallback.METHOD_GET);
        ajaxProgress(cb);
    }

}
