/*
 * Maps one message between a database row and JSON with five flat keys; created_at and url stay
 * raw strings and are not parsed.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "MESSAGE")
public class MESSAGE extends DataBaseModel{

	@Column(name = "content")
	public String content;

	/**
	 * Stored under a unique column with the table prefix, while the JSON key stays "id".
	 */
	@Column(name = "MESSAGE_id", unique = true)
	public int id;

	@Column(name = "created_at")
	public String created_at;

	@Column(name = "type")
	public long type;

	@Column(name = "url")
	public String url;

	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException{
		if(jsonObject != null){

			content = jsonObject.optString("content");
			id = jsonObject.optInt("id");
			created_at = jsonObject.optString("created_at");
			// type is read as a long and defaults to 0 when absent, so an int code such as an
			// enum's value() compares with it after widening.
			type = jsonObject.optLong("type");
			url = jsonObject.optString("url");
		}
	}

	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("content",content);
		localItemObject.put("id",id);
		localItemObject.put("created_at",created_at);
		localItemObject.put("type",type);
		localItemObject.put("url",url);

		return localItemObject;
	}
}
