/*
 * Maps three double values, keyed level_one to level_three, between a database row and JSON.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "LEVEL")
public class LEVEL extends DataBaseModel{

	@Column(name = "level_three")
	public double level_three;

	@Column(name = "level_one")
	public double level_one;

	@Column(name = "level_two")
	public double level_two;

	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException{
		if(jsonObject != null){

			// optDouble returns NaN for an absent or non-numeric key, and JSONObject.put rejects
			// NaN with a JSONException, so toJson throws for an object parsed from JSON that lacks
			// any of the three keys.
			level_three = jsonObject.optDouble("level_three");
			level_one = jsonObject.optDouble("level_one");
			level_two = jsonObject.optDouble("level_two");
		}
	}

	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("level_three",level_three);
		localItemObject.put("level_one",level_one);
		localItemObject.put("level_two",level_two);

		return localItemObject;
	}
}
