/*
 * Converts a challenge-submit result between JSON and fields, with two nested parts: a "topic"
 * object handed to TOPIC, and an "achievement" array whose entries each become an ACHIEVEMENT.
 * fromJson reads the nested topic first, then the scalars, the array and the remaining status
 * fields. toJson writes them back in the same shape, delegating to each nested object's own
 * toJson.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "challengesubmitResponse")
public class challengesubmitResponse extends DataBaseModel {
	@Column(name = "topic")
	public TOPIC topic;
	@Column(name = "result")
	public String result;
	@Column(name = "friends_ranking")
	public int friends_ranking;
	/**
	 * Not annotated as a column; it is filled only by fromJson, which appends to it.
	 */
	public ArrayList<ACHIEVEMENT> achievement = new ArrayList<ACHIEVEMENT>();
	@Column(name = "succeed")
	public int succeed;
	@Column(name = "voice")
	public String voice;
	@Column(name = "score")
	public int score;
	@Column(name = "error_code")
	public long error_code;
	@Column(name = "challenge_result_id")
	public int challenge_result_id;
	@Column(name = "error_desc")
	public String error_desc;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if ( null == jsonObject ){
			return;
		}
		JSONObject topicJSONObject = jsonObject.optJSONObject("topic");
		// A new TOPIC is built and assigned even when "topic" is absent; in that case
		// optJSONObject gives null, and that null is what TOPIC.fromJson receives. After a normal
		// return, this.topic is therefore never null.
		TOPIC topic = new TOPIC();
		topic.fromJson(topicJSONObject);
		this.topic = topic;
		result = jsonObject.optString("result");
		friends_ranking = jsonObject.optInt("friends_ranking");
		JSONArray subItemArray = jsonObject.optJSONArray("achievement");
		// An absent or non-array "achievement" leaves the list untouched. Each element must be a
		// JSON object or getJSONObject throws, leaving succeed, voice and the later fields unread.
		// For example, "achievement":[{..},{..}] appends two entries.
		if (subItemArray != null) {
			for (int i=0; i<subItemArray.length(); i++) {
				JSONObject subItemObject = subItemArray.getJSONObject(i);
				ACHIEVEMENT subItem = new ACHIEVEMENT();
				subItem.fromJson(subItemObject);
				achievement.add(subItem);
			}
		}
		succeed = jsonObject.optInt("succeed");
		voice = jsonObject.optString("voice");
		score = jsonObject.optInt("score");
		error_code = jsonObject.optLong("error_code");
		challenge_result_id = jsonObject.optInt("challenge_result_id");
		error_desc = jsonObject.optString("error_desc");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		// This guard matters when topic was never set or was set to null directly; after fromJson
		// it is always present.
		if ( null != this.topic ){
			localItemObject.put("topic", this.topic.toJson());
		}
		localItemObject.put("result", this.result);
		localItemObject.put("friends_ranking", this.friends_ranking);

		JSONObject itemObject;
		JSONArray itemJSONArray = new JSONArray();
		for (int i=0; i<this.achievement.size(); i++) {
			ACHIEVEMENT itemData = this.achievement.get(i);
			itemObject = itemData.toJson();
			itemJSONArray.put(itemObject);
		}
		localItemObject.put("achievement", itemJSONArray);
		localItemObject.put("succeed", this.succeed);
		localItemObject.put("voice", this.voice);
		localItemObject.put("score", this.score);
		localItemObject.put("error_code", this.error_code);
		localItemObject.put("challenge_result_id", this.challenge_result_id);
		localItemObject.put("error_desc", this.error_desc);
		return localItemObject;
	}
}
