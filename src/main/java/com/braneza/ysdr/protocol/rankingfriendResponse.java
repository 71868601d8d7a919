/*
 * Maps a reply that adds a nested "topic" object to the counters, status fields and "user" array.
 * fromJson parses the topic with TOPIC.fromJson, reads the scalars, turns each "user" element into
 * a USER, and reads error_desc last. toJson writes the same keys, delegating to each nested
 * object's toJson.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "rankingfriendResponse")
public class rankingfriendResponse extends DataBaseModel {
	@Column(name = "topic")
	public TOPIC topic;
	/**
	 * Not a mapped column; it is filled only by fromJson, which appends.
	 */
	public ArrayList<USER> user = new ArrayList<USER>();
	@Column(name = "total")
	public int total;
	@Column(name = "more")
	public int more;
	@Column(name = "succeed")
	public int succeed;
	@Column(name = "count")
	public int count;
	@Column(name = "update_ranking")
	public String update_ranking;
	@Column(name = "error_code")
	public long error_code;
	@Column(name = "error_desc")
	public String error_desc;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if ( null == jsonObject ){
			return;
		}
		JSONObject topicJSONObject = jsonObject.optJSONObject("topic");
		// Built and assigned even when "topic" is missing, in which case TOPIC.fromJson gets null;
		// this.topic is non-null after a normal return.
		TOPIC topic = new TOPIC();
		topic.fromJson(topicJSONObject);
		this.topic = topic;
		total = jsonObject.optInt("total");
		more = jsonObject.optInt("more");
		succeed = jsonObject.optInt("succeed");
		count = jsonObject.optInt("count");
		update_ranking = jsonObject.optString("update_ranking");
		error_code = jsonObject.optLong("error_code");
		JSONArray subItemArray = jsonObject.optJSONArray("user");
		// With no "user" array the list keeps its contents. Elements are appended, and a
		// non-object element throws before error_desc is read.
		if (subItemArray != null) {
			for (int i=0; i<subItemArray.length(); i++) {
				JSONObject subItemObject = subItemArray.getJSONObject(i);
				USER subItem = new USER();
				subItem.fromJson(subItemObject);
				user.add(subItem);
			}
		}
		error_desc = jsonObject.optString("error_desc");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		// Skips the key only when topic was never parsed or was set to null by a caller.
		if ( null != this.topic ){
			localItemObject.put("topic", this.topic.toJson());
		}
		localItemObject.put("total", this.total);
		localItemObject.put("more", this.more);
		localItemObject.put("succeed", this.succeed);
		localItemObject.put("count", this.count);
		localItemObject.put("update_ranking", this.update_ranking);
		localItemObject.put("error_code", this.error_code);

		JSONObject itemObject;
		JSONArray itemJSONArray = new JSONArray();
		for (int i=0; i<this.user.size(); i++) {
			USER itemData = this.user.get(i);
			itemObject = itemData.toJson();
			itemJSONArray.put(itemObject);
		}
		// Present even for an empty list, as [].
		localItemObject.put("user", itemJSONArray);
		localItemObject.put("error_desc", this.error_desc);
		return localItemObject;
	}
}
