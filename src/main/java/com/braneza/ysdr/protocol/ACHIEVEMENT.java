/*
 * Maps one achievement between a database row and JSON, nesting its icon as a PHOTO object that is
 * read and written through that class's own fromJson and toJson.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "ACHIEVEMENT")
public class ACHIEVEMENT extends DataBaseModel{

	/**
	 * The JSON key is "id", but the column name carries the table prefix and is declared unique.
	 */
	@Column(name = "ACHIEVEMENT_id", unique = true)
	public int id;

	@Column(name = "icon")
	public PHOTO icon;

	@Column(name = "describe")
	public String describe;

	@Column(name = "title")
	public String title;

	@Column(name = "score")
	public int score;

	@Column(name = "access")
	public String access;

	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException{
		if(jsonObject != null){

			// A new PHOTO is assigned on every parse, even when "icon" is absent, so icon is
			// non-null afterwards and the null check in toJson matters only for instances that
			// were never parsed.
			PHOTO icon = new PHOTO();
			icon.fromJson(jsonObject.optJSONObject("icon"));
			this.icon= icon;

			id = jsonObject.optInt("id");
			title = jsonObject.optString("title");
			describe = jsonObject.optString("describe");
			score = jsonObject.optInt("score");
			access = jsonObject.optString("access");
		}
	}

	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		if( icon != null){localItemObject.put("icon", icon.toJson());}
		localItemObject.put("id",id);
		localItemObject.put("title",title);
		localItemObject.put("describe",describe);
		localItemObject.put("score",score);
		localItemObject.put("access",access);

		return localItemObject;
	}
}
