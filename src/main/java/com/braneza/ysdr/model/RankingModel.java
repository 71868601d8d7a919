/*
 * Fetches four paged leaderboards (fastest speed, successful challenges, score and friends) from
 * the server and keeps each one in its own public list for views to read. Each ranking has a
 * first-page loader that clears its list, refills it and pads it to three rows, and a "More"
 * loader that works out the next page number from the current list size and appends to the list.
 * Every request carries the session uid and sid from SESSION and is serialized into a single
 * "json" form parameter. On success the list, its more value and mUpdateRanking are updated before
 * OnMessageResponse is called. A failed server result goes to the error callback instead and
 * leaves the list as it was.
 */
package com.braneza.ysdr.model;

import android.content.Context;

import com.ZalteZa.model.BaseModel;
import com.ZalteZa.model.BeeCallback;
import com.external.androidquery.callback.AjaxStatus;
import com.braneza.ysdr.SESSION;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.USER;
import com.braneza.ysdr.protocol.rankingchallengeRequest;
import com.braneza.ysdr.protocol.rankingchallengeResponse;
import com.braneza.ysdr.protocol.rankingfastestSpeedRequest;
import com.braneza.ysdr.protocol.rankingfastestSpeedResponse;
import com.braneza.ysdr.protocol.rankingfriendRequest;
import com.braneza.ysdr.protocol.rankingfriendResponse;
import com.braneza.ysdr.protocol.rankingscoreRequest;
import com.braneza.ysdr.protocol.rankingscoreResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingModel extends BaseModel {

    /**
     * Every successful load of any of the four rankings overwrites this, so it holds
     * update_ranking from whichever response arrived last, not one value per list.
     */
    public String mUpdateRanking;
    
    /**
     * These lists are never reassigned, only cleared and refilled in place, so an adapter that
     * holds one of these references sees each update without being handed a new list.
     */
    public ArrayList<USER> speedUserList=new ArrayList<USER>();
    public ArrayList<USER> challengeUserList=new ArrayList<USER>();
    public ArrayList<USER> scoreUserList=new ArrayList<USER>();
    public ArrayList<USER> friendUserList=new ArrayList<USER>();
    
    /**
     * Each holds the more value from the last successful load of the matching list, whether that
     * was a first-page load or a More load; it stays zero until then.
     */
    public int speedMore = 0;
    public int challengeMore = 0;
    public int scoreMore = 0;
    public int friendMore = 0;
    
    /**
     * Sent as count on every request and also used as the divisor when a More loader computes the
     * next page number, so changing it changes both together.
     */
    public static final int NUMPERPAGE = 10;
	
	public RankingModel(Context context ) {
		super(context);
	}
	
	/**
	 * Loads page 1 of the speed ranking. isShowProgress only chooses ajaxProgress over plain ajax.
	 */
	public void fastestSpeed(final boolean isShowProgress) {
		// A new request object is built on every call and filled from the current SESSION, so a
		// changed uid or sid is picked up by the next load.
		rankingfastestSpeedRequest request = new rankingfastestSpeedRequest();
		request.ver = 1;
		request.uid = SESSION.getInstance().uid;
		request.sid = SESSION.getInstance().sid;
        // Pages start at 1. First-page loaders always ask for page 1 and replace the list, while
        // the More loaders compute by_no from the list size.
        request.by_no = 1;
		request.count = NUMPERPAGE;
		
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
            public void callback(String url, JSONObject jo, AjaxStatus status) {
            	
                try {
                	// The base callback receives the raw result first on every response, including
                	// a null body; the body is parsed only after that.
                	RankingModel.this.callback(this ,url, jo, status);
                	// With a null body nothing in this model changes and OnMessageResponse is not
                	// called.
                	if (jo != null) {
                        rankingfastestSpeedResponse response = new rankingfastestSpeedResponse();
                        response.fromJson(jo);
                        
                        if (response.succeed == 1) {
                        	// Clearing before addAll makes a refresh replace the previous contents
                        	// instead of appending a second copy of page 1.
                        	speedUserList.clear();
                        	speedUserList.addAll(response.user);
                        	// Padding happens only on first-page loads; the More loaders append
                        	// without it.
                        	sortList(speedUserList);
                        	speedMore = response.more;
                        	mUpdateRanking = response.update_ranking;
                            // Called only after the list, the more value and mUpdateRanking are
                            // all set, so a listener that reads them here sees the new state.
                            OnMessageResponse(url, jo, status);
                        }
                        else {
                        	// For any succeed value other than 1, the list and the more value keep
                        	// their previous contents, and the error code and description are
                        	// passed to the base error callback.
                        	RankingModel.this.callback(url, response.error_code, response.error_desc);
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
        }
        catch (JSONException e) {
            // If the request cannot be serialized, the stack trace is printed and the call still
            // goes out with an empty params map that has no "json" entry.
            e.printStackTrace();
        }
        cb.url(ApiInterface.RANKING_FASTESTSPEED).type(JSONObject.class).params(params);
        if(isShowProgress)
        	ajaxProgress(cb);
        else
        	ajax(cb);
	}
	
	/**
	 * Meant to follow a first-page load, because the page to ask for is derived from how many rows
	 * speedUserList already holds.
	 */
	public void fastestSpeedMore() {
		rankingfastestSpeedRequest request = new rankingfastestSpeedRequest();
		request.ver = 1;
		request.uid = SESSION.getInstance().uid;
		request.sid = SESSION.getInstance().sid;
        // Worked example: 20 rows give ceil(20 / 10.0) = 2, so page 3 is requested; 25 rows give
        // 3, so page 4; an empty list asks for page 1. Padding rows count as well: one real user
        // padded to 3 rows gives ceil(0.3) = 1, so page 2.
        request.by_no = (int)Math.ceil(speedUserList.size() * 1.0 / NUMPERPAGE) + 1;
		request.count = NUMPERPAGE;
		
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
            public void callback(String url, JSONObject jo, AjaxStatus status) {
            	
            	try {
                	RankingModel.this.callback(this ,url, jo, status);
                	if (jo != null) {
                        rankingfastestSpeedResponse response = new rankingfastestSpeedResponse();
                        response.fromJson(jo);
                        
                        if (response.succeed == 1) {
                        	// Appends without clearing or padding, so the list grows in the order
                        	// in which the page responses arrive.
                        	speedUserList.addAll(response.user);
                        	speedMore = response.more;
                        	mUpdateRanking = response.update_ranking;
                            OnMessageResponse(url, jo, status);
                        }
                        else {
                        	RankingModel.this.callback(url, response.error_code, response.error_desc);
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
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        cb.url(ApiInterface.RANKING_FASTESTSPEED).type(JSONObject.class).params(params);
        // Always sent without a progress indicator, unlike the first-page loader.
        ajax(cb);
	}
	
	/**
	 * Same flow as fastestSpeed, but against RANKING_CHALLENGE, filling challengeUserList and
	 * challengeMore.
	 */
	public void successChallenge(final boolean isShowProgress) {
		rankingchallengeRequest request = new rankingchallengeRequest();
		request.ver = 1;
		request.uid = SESSION.getInstance().uid;
		request.sid = SESSION.getInstance().sid;
        request.by_no = 1;
		request.count = NUMPERPAGE;
		
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
            public void callback(String url, JSONObject jo, AjaxStatus status) {
            	
                try {
                	RankingModel.this.callback(this ,url, jo, status);
                	if (jo != null) {
                        rankingchallengeResponse response = new rankingchallengeResponse();
                        response.fromJson(jo);
                        
                        if (response.succeed == 1) {
                        	challengeUserList.clear();
                        	challengeUserList.addAll(response.user);
                        	sortList(challengeUserList);
                        	challengeMore = response.more;
                        	mUpdateRanking = response.update_ranking;
                            OnMessageResponse(url, jo, status);
                        }
                        else {
                        	RankingModel.this.callback(url, response.error_code, response.error_desc);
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
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        cb.url(ApiInterface.RANKING_CHALLENGE).type(JSONObject.class).params(params);
        if(isShowProgress)
        	ajaxProgress(cb);
        else
        	ajax(cb);
	}
	
	public void successChallengeMore() {
		rankingchallengeRequest request = new rankingchallengeRequest();
		request.ver = 1;
		request.uid = SESSION.getInstance().uid;
		request.sid = SESSION.getInstance().sid;
        // Same page arithmetic as fastestSpeedMore, based on challengeUserList.size(); for
        // example, 10 rows give page 2.
        request.by_no = (int)Math.ceil(challengeUserList.size() * 1.0 / NUMPERPAGE) + 1;
		request.count = NUMPERPAGE;
		
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
            public void callback(String url, JSONObject jo, AjaxStatus status) {
            	
            	try {
                	RankingModel.this.callback(this ,url, jo, status);
                	if (jo != null) {
                        rankingchallengeResponse response = new rankingchallengeResponse();
                        response.fromJson(jo);
                        
                        if (response.succeed == 1) {
                        	// Appended without padding; the placeholders from the first page stay
                        	// where they are.
                        	challengeUserList.addAll(response.user);
                        	challengeMore = response.more;
                        	mUpdateRanking = response.update_ranking;
                            OnMessageResponse(url, jo, status);
                        }
                        else {
                        	RankingModel.this.callback(url, response.error_code, response.error_desc);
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
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        cb.url(ApiInterface.RANKING_CHALLENGE).type(JSONObject.class).params(params);
        ajax(cb);
	}
	
	/**
	 * Same first-page flow, for the score ranking, filling scoreUserList and scoreMore from
	 * RANKING_SCORE.
	 */
	public void getScore(final boolean isShowProgress) {
		rankingscoreRequest request = new rankingscoreRequest();
		request.ver = 1;
		request.uid = SESSION.getInstance().uid;
		request.sid = SESSION.getInstance().sid;
        request.by_no = 1;
		request.count = NUMPERPAGE;
		
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
            public void callback(String url, JSONObject jo, AjaxStatus status) {
            	
                try {
                	RankingModel.this.callback(this ,url, jo, status);
                	if (jo != null) {
                        rankingscoreResponse response = new rankingscoreResponse();
                        response.fromJson(jo);
                        
                        if (response.succeed == 1) {
                        	scoreUserList.clear();
                        	scoreUserList.addAll(response.user);
                        	sortList(scoreUserList);
                        	scoreMore = response.more;
                        	mUpdateRanking = response.update_ranking;
                            OnMessageResponse(url, jo, status);
                        }
                        else {
                        	RankingModel.this.callback(url, response.error_code, response.error_desc);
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
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        cb.url(ApiInterface.RANKING_SCORE).type(JSONObject.class).params(params);
        if(isShowProgress)
        	ajaxProgress(cb);
        else
        	ajax(cb);
	}
	
	public void getScoreMore() {
		rankingscoreRequest request = new rankingscoreRequest();
		request.ver = 1;
		request.uid = SESSION.getInstance().uid;
		request.sid = SESSION.getInstance().sid;
        // The next page is ceil(scoreUserList.size() / 10.0) + 1; for example, 30 rows give page
        // 4.
        request.by_no = (int)Math.ceil(scoreUserList.size() * 1.0 / NUMPERPAGE) + 1;
		request.count = NUMPERPAGE;
		
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
            public void callback(String url, JSONObject jo, AjaxStatus status) {
            	
            	try {
                	RankingModel.this.callback(this ,url, jo, status);
                	if (jo != null) {
                        rankingscoreResponse response = new rankingscoreResponse();
                        response.fromJson(jo);
                        
                        if (response.succeed == 1) {
                        	scoreUserList.addAll(response.user);
                        	scoreMore = response.more;
                        	mUpdateRanking = response.update_ranking;
                            OnMessageResponse(url, jo, status);
                        }
                        else {
                        	RankingModel.this.callback(url, response.error_code, response.error_desc);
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
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        cb.url(ApiInterface.RANKING_SCORE).type(JSONObject.class).params(params);
        ajax(cb);
	}
	
	/**
	 * Unlike the other rankings, the friend ranking is tied to a topic that is sent with the
	 * request. The result replaces friendUserList whatever topic the list was loaded for before.
	 */
	public void friendRanking(int topic, final boolean isShowProgress) {
		rankingfriendRequest request = new rankingfriendRequest();
		request.ver = 1;
		request.uid = SESSION.getInstance().uid;
		request.sid = SESSION.getInstance().sid;
		// The topic goes into the request as given; nothing here checks it.
		request.topic = topic;
        request.by_no = 1;
		request.count = NUMPERPAGE;
		
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
            public void callback(String url, JSONObject jo, AjaxStatus status) {
            	
                try {
                	RankingModel.this.callback(this ,url, jo, status);
                	if (jo != null) {
                        rankingfriendResponse response = new rankingfriendResponse();
                        response.fromJson(jo);
                        
                        if (response.succeed == 1) {
                        	friendUserList.clear();
                        	friendUserList.addAll(response.user);
                        	sortList(friendUserList);
                        	friendMore = response.more;
                        	mUpdateRanking = response.update_ranking;
                            OnMessageResponse(url, jo, status);
                        }
                        else {
                        	RankingModel.this.callback(url, response.error_code, response.error_desc);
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
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        cb.url(ApiInterface.RANKING_FRIEND).type(JSONObject.class).params(params);
        if(isShowProgress)
        	ajaxProgress(cb);
        else
        	ajax(cb);
	}
	
	/**
	 * Appends the next page of the friend ranking for the given topic and never pads.
	 */
	public void friendRankingMore(int topic) {
		rankingfriendRequest request = new rankingfriendRequest();
		request.ver = 1;
		request.uid = SESSION.getInstance().uid;
		request.sid = SESSION.getInstance().sid;
		request.topic = topic;
        // The page number comes from friendUserList.size() alone, not from the topic, so the list
        // should already hold results for the same topic passed here; for example, 12 rows give
        // ceil(1.2) + 1 = 3.
        request.by_no = (int)Math.ceil(friendUserList.size() * 1.0 / NUMPERPAGE) + 1;
		request.count = NUMPERPAGE;
		
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
            public void callback(String url, JSONObject jo, AjaxStatus status) {
            	
            	try {
                	RankingModel.this.callback(this ,url, jo, status);
                	if (jo != null) {
                        rankingfriendResponse response = new rankingfriendResponse();
                        response.fromJson(jo);
                        
                        if (response.succeed == 1) {
                        	friendUserList.addAll(response.user);
                        	friendMore = response.more;
                        	mUpdateRanking = response.update_ranking;
                            OnMessageResponse(url, jo, status);
                        }
                        else {
                        	RankingModel.this.callback(url, response.error_code, response.error_desc);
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
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        cb.url(ApiInterface.RANKING_FRIEND).type(JSONObject.class).params(params);
        ajax(cb);
	}

    // 名次数量为1或2时，用暂无好友占位补足到3个
    private void sortList(ArrayList<USER> userList){
        // Worked example: a list with one entry becomes three, with placeholders ranked 2 and 3,
        // and a list with two entries gets one placeholder ranked 3. An empty list, or one with
        // three or more entries, is left as it is. The placeholder rankings are fixed numbers, not
        // derived from the real entries' ranking values.
        if(userList.size() < 3){
            if(userList.size() == 1){
                // Each placeholder is a new USER with only ranking and nickname set; every other
                // field keeps its default.
                USER user = new USER();
                user.ranking = 2;
                user.nickname = "暂无好友";
                userList.add(user);
                USER user1 = new USER();
                user1.ranking = 3;
                user1.nickname = "暂无好友";
                userList.add(user1);
            }
            else if(userList.size() == 2){
                USER user = new USER();
                user.ranking = 3;
                user.nickname = "暂无好友";
                userList.add(user);
            }
        }
    }
}
