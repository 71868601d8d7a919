/*
 * Maps a topic-detail reply: a nested "topic" object parsed by TOPIC, plus the succeed, error_code
 * and error_desc status fields. fromJson reads them and toJson writes them back in the same shape.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "challengetopicDetailResponse")
public class challengetopicDetailResponse extends DataBaseModel {
	@Column(name = "topic")
	public TOPIC topic;
	@Column(name = "succeed")
	public int succeed;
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
		// Created and assigned whether or not "topic" exists. When it is absent, TOPIC.fromJson is
		// passed null, and this.topic still ends up non-null.
		TOPIC topic = new TOPIC();
		topic.fromJson(topicJSONObject);
		this.topic = topic;
		succeed = jsonObject.optInt("succeed");
		error_code = jsonObject.optLong("error_code");
		error_desc = jsonObject.optString("error_desc");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		// Guards against a topic that fromJson never populated or that a caller cleared.
		if ( null != this.topic ){
			localItemObject.put("topic", this.topic.toJson());
		}
		localItemObject.put("succeed", this.succeed);
		localItemObject.put("error_code", this.error_code);
		localItemObject.put("error_desc", this.error_desc);
		return localItemObject;
	}
}
