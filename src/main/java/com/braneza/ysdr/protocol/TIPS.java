/*
 * Maps one tip, an id and a text, between a database row and JSON; fromJson ignores a null
 * argument and leaves the fields as they were.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "TIPS")
public class TIPS extends DataBaseModel{

	@Column(name = "TIPS_id", unique = true)
	public int id;

	@Column(name = "text")
	public String text;

	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException{
		if(jsonObject != null){

			id = jsonObject.optInt("id");
			// An absent "text" key yields an empty string rather than null.
			text = jsonObject.optString("text");
		}
	}

	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("id",id);
		localItemObject.put("text",text);

		return localItemObject;
	}
}
