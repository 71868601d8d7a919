/*
 * Loads the topics of one challenge from the server, keeps them in topicList and writes the topics
 * marked offline into the local ActiveAndroid database. When a request returns no body, it falls
 * back to those stored rows. After a topic is played, changeTopicData updates the stored records:
 * it unlocks the next topic, advances the challenge's progress counter and keeps the best average
 * speed.
 */
package com.braneza.ysdr.model;

import android.content.Context;

import com.ZalteZa.model.BaseModel;
import com.ZalteZa.model.BeeCallback;
import com.external.activeandroid.ActiveAndroid;
import com.external.activeandroid.query.Select;
import com.external.androidquery.callback.AjaxStatus;
import com.braneza.ysdr.SESSION;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.CHALLENGE;
import com.braneza.ysdr.protocol.TOPIC;
import com.braneza.ysdr.protocol.challengetopicListRequest;
import com.braneza.ysdr.protocol.challengetopicListResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicModel extends BaseModel {

    public List<TOPIC> topicList = new ArrayList<TOPIC>();

    public TopicModel(Context context) {
        super(context);
    }
    
    /**
     * Returns only what saveList or changeTopicData stored, meaning topics with offline == 1 whose
     * parent_id equals the challenge id. The result is a new list, separate from the topicList
     * field.
     */
    public List<TOPIC> getTopicListCache(int challengeId) {
        List<TOPIC> topicList = new Select().from(TOPIC.class).where("parent_id = ?", challengeId).execute();
        return topicList;
    }

    /**
     * 关卡中topic列表
     * 
     */
    public void topicList(final int challengeId, boolean isShowProgress) {
        // Fetches the topics of challengeId, falling back to the stored topics of the same
        // challenge when no body comes back.
        challengetopicListRequest request = new challengetopicListRequest();
        request.uid = SESSION.getInstance().uid;
        request.sid = SESSION.getInstance().sid;
        request.ver = 1;
        request.challenge = challengeId;

        BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
            public void callback(String url, JSONObject jo, AjaxStatus status) {

                try {
                    TopicModel.this.callback(this ,url, jo, status);
                    if (jo != null) {
                        challengetopicListResponse response = new challengetopicListResponse();
                        response.fromJson(jo);

                        if (response.succeed == 1) {
                            // Replaced in place, so anything holding the topicList reference sees
                            // the new topics.
                            topicList.clear();
                            topicList.addAll(response.topic_list);
                            
                            // Only topics flagged offline are stored; the in-memory list keeps all
                            // of them.
                            saveList(topicList);

                            OnMessageResponse(url, jo, status);
                        }
                        else {
                            TopicModel.this.callback(url, response.error_code, response.error_desc);
                        }

                    }
                    else {
                        // A null body falls back to the stored topics of this challenge, and
                        // OnMessageResponse is still called, with jo null.
                        topicList.clear();
                        topicList.addAll(getTopicListCache(challengeId));
                        OnMessageResponse(url, jo, status);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("json", request.toJson().toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        cb.url(ApiInterface.CHALLENGE_TOPICLIST).type(JSONObject.class).params(params);
        if (isShowProgress) {
            ajaxProgress(cb);
        }
        else {
            ajax(cb);
        }
    }
    
    /**
     * All saves run in one transaction. setTransactionSuccessful is reached only if every save
     * returns, and endTransaction in finally closes the transaction even on an exception, so a
     * failed save leaves none of this batch committed.
     */
    public void saveList(List<TOPIC> topicList)
    {
        try {
            ActiveAndroid.beginTransaction();
            for (int i = 0; i < topicList.size(); i++) {
                TOPIC entry = topicList.get(i);
                if (entry.offline==1)
                {
                    entry.save();
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        }
        finally
        {
            ActiveAndroid.endTransaction();
        }
    }
    
    /**
     * Acts only on offline topics. The unlock and counter step runs while is_challenge is 0, and
     * the topic is marked is_challenge = 1 at the end either way, so that step happens only on the
     * first completion.
     */
    public void changeTopicData(TOPIC oldTopic, int averageSpeed, int starLevel, TOPIC newTopic){
        if(oldTopic.offline == 1){
            if(oldTopic.is_challenge == 0){
                List<TOPIC> topicList = new Select().from(TOPIC.class).where("parent_id = ?", oldTopic.parent_id).execute();
                for(int i = 0; i < topicList.size(); i++){
                    TOPIC entry = topicList.get(i);
                    if(entry.id == oldTopic.id){
                        // Unlocks the row after this topic in the query result; if this topic is
                        // the last row, nothing is unlocked.
                        if(i+1 < topicList.size()){
                            entry = topicList.get(i+1);
                            entry.is_unlock = 1;
                            entry.save();
                            break;
                        }
                    }
                }
                
                CHALLENGE challenge = new Select()
                    .from(CHALLENGE.class)
                    .where("CHALLENGE_id = ?", oldTopic.parent_id)
                    .executeSingle();
                // Worked example: challenge_num 4 with total 5 becomes 5 and is saved; at 5, the
                // candidate 6 exceeds total and nothing is saved, so the counter never passes
                // total.
                int i = challenge.challenge_num + 1;
                if(i <= challenge.total){
                    challenge.challenge_num = i;
                    challenge.save();
                }
            }
            
            // Keeps the best result: with a stored speed of 30, a new speed of 35 replaces speed,
            // stars, friends_ranking and result, while 25 keeps the stored values. A tie counts as
            // an improvement.
            if(oldTopic.average_speed <= averageSpeed){
                oldTopic.average_speed = averageSpeed;
                oldTopic.star_level = starLevel;
                oldTopic.friends_ranking = newTopic.friends_ranking;
                oldTopic.result = newTopic.result;
                oldTopic.is_challenge = 1;
                oldTopic.save();
            }
            else{
                oldTopic.is_challenge = 1;
                oldTopic.save();
            }
        }
    }
}
