/*
 * Reports to the server that a topic or an achievement was shared and, when the server returns
 * achievements, opens the detail screen for the first one. The type argument decides which id
 * field the request carries, and the other field is removed from the JSON before sending.
 */
package com.braneza.ysdr.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.model.BaseModel;
import com.ZalteZa.model.BeeCallback;
import com.external.androidquery.callback.AjaxStatus;
import com.braneza.ysdr.Activity.D1_AchievementDetailActivity;
import com.braneza.ysdr.SESSION;
import com.braneza.ysdr.protocol.ACHIEVEMENT;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.challengeshareRequest;
import com.braneza.ysdr.protocol.challengeshareResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareModel extends BaseModel {

    public List<ACHIEVEMENT> achievementList = new ArrayList<ACHIEVEMENT>();
    
    public ShareModel(Context context)
    {
        super(context);
    }
    
    /**
     * A type of 2 means id is an achievement and 1 means a topic; for any other type neither id is
     * set and neither key is removed from the JSON. share_channel is passed through unchanged as
     * share_type.
     */
    public void share(int id, int type, int share_channel)
    {
        challengeshareRequest request = new challengeshareRequest();
        request.uid = SESSION.getInstance().uid;
        request.sid = SESSION.getInstance().sid;
        request.ver = 1;
        if(type == 2){
            request.achievement = id;
        }
        else if(type == 1){
            request.topic = id;
        }
        request.share_type = share_channel;
        
        BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
            public void callback(String url, JSONObject jo, AjaxStatus status) {

                try {
                    ShareModel.this.callback(this ,url, jo, status);
                    if (jo != null) {
                        challengeshareResponse response = new challengeshareResponse();
                        response.fromJson(jo);
                        
                        if (response.succeed == 1) {
                            // Replaced on each successful share, so the list only holds
                            // achievements from the latest response.
                            achievementList.clear();
                            achievementList.addAll(response.achievement_list);
                            if(achievementList.size() > 0){
                                // mContext has to be an Activity, because it is cast to one after
                                // startActivity; a plain Context makes that cast throw
                                // ClassCastException.
                                Intent intent = new Intent(mContext, D1_AchievementDetailActivity.class);
                                // Only the first achievement is shown, with _FLAG set to true; the
                                // rest stay in achievementList.
                                intent.putExtra(D1_AchievementDetailActivity._ACHIEVEMENT, achievementList.get(0));
                                intent.putExtra(D1_AchievementDetailActivity._FLAG, true);
                                mContext.startActivity(intent); 
                                ((Activity)mContext).overridePendingTransition(R.anim.my_scale_action, R.anim.my_alpha_action);
                            }
                            OnMessageResponse(url, jo, status);
                        }
                        
                    }
                   
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            JSONObject json = request.toJson();
            // Worked example: share(5, 1, c) sets topic = 5 and then drops the achievement key, so
            // the payload names only the topic; share(5, 2, c) does the reverse.
            if(type == 2){
                json.remove("topic");
            }
            else if(type == 1){
                json.remove("achievement");
            }
            params.put("json", json.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        cb.url(ApiInterface.CHALLENGE_SHARE).type(JSONObject.class).params(params);
        ajax(cb);
    }
}
