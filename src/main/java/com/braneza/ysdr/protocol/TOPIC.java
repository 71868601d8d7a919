/*
 * Maps one topic between a database row and a flat JSON object with fifteen keys, all scalars.
 * fromJson and toJson list the same keys, so the values survive a round trip.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "TOPIC")
public class TOPIC extends DataBaseModel{

	@Column(name = "expert")
	public String expert;

	@Column(name = "result")
	public String result;

	@Column(name = "star_level")
	public int star_level;

	@Column(name = "offline")
	public int offline;

	@Column(name = "content")
	public String content;

	/**
	 * The unique column name carries the table prefix; JSON still uses "id".
	 */
	@Column(name = "TOPIC_id", unique = true)
	public int id;

	@Column(name = "friends_ranking")
	public int friends_ranking;

	@Column(name = "title")
	public String title;

	@Column(name = "is_unlock")
	public int is_unlock;

	@Column(name = "is_challenge")
	public int is_challenge;

	@Column(name = "challenge_time")
	public int challenge_time;

	@Column(name = "average_speed")
	public int average_speed;

	@Column(name = "claim")
	public int claim;

	@Column(name = "voice_from")
	public String voice_from;

	/**
	 * parent_id is a plain int, not a link to another row object, and it defaults to 0 when the
	 * key is absent.
	 */
	@Column(name = "parent_id")
	public int parent_id;

	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException{
		if(jsonObject != null){

			// Because of the null guard, parsing null changes nothing. Otherwise each absent key
			// resets its field, ints to 0 and strings to empty, so a partial payload overwrites
			// earlier values instead of merging with them.
			expert = jsonObject.optString("expert");
			result = jsonObject.optString("result");
			star_level = jsonObject.optInt("star_level");
			offline = jsonObject.optInt("offline");
			content = jsonObject.optString("content");
			id = jsonObject.optInt("id");
			friends_ranking = jsonObject.optInt("friends_ranking");
			title = jsonObject.optString("title");
			// is_unlock and is_challenge are ints, not booleans, so callers test them against
			// numbers; a missing flag reads as 0.
			is_unlock = jsonObject.optInt("is_unlock");
			is_challenge = jsonObject.optInt("is_challenge");
			challenge_time = jsonObject.optInt("challenge_time");
			average_speed = jsonObject.optInt("average_speed");
			claim = jsonObject.optInt("claim");
			voice_from = jsonObject.optString("voice_from");
			parent_id = jsonObject.optInt("parent_id");
		}
	}

	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("expert",expert);
		localItemObject.put("result",result);
		localItemObject.put("star_level",star_level);
		localItemObject.put("offline",offline);
		localItemObject.put("content",content);
		localItemObject.put("id",id);
		localItemObject.put("friends_ranking",friends_ranking);
		localItemObject.put("title",title);
		localItemObject.put("is_unlock",is_unlock);
		localItemObject.put("is_challenge",is_challenge);
		localItemObject.put("challenge_time",challenge_time);
		localItemObject.put("average_speed",average_speed);
		localItemObject.put("claim",claim);
		localItemObject.put("voice_from",voice_from);
		localItemObject.put("parent_id",parent_id);

		return localItemObject;
	}
}
