/*
 * Parses the reply to the address request into the success flag, error code, error text and a list
 * of ACHIEVEMENT entries, each built by ACHIEVEMENT.fromJson; toJson writes the same shape back.
 * The list carries no column annotation, while the scalar fields map to table columns.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "userassociatedAddressResponse")
public class userassociatedAddressResponse extends DataBaseModel {
	@Column(name = "succeed")
	public int succeed;
	@Column(name = "error_code")
	public long error_code;
	/**
	 * Starts empty, and fromJson appends without clearing, so parsing twice into one instance
	 * repeats every entry.
	 */
	public ArrayList<ACHIEVEMENT> achievement = new ArrayList<ACHIEVEMENT>();
	@Column(name = "error_desc")
	public String error_desc;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if ( null == jsonObject ){
			return;
		}
		succeed = jsonObject.optInt("succeed");
		error_code = jsonObject.optLong("error_code");
		JSONArray achievementArray = jsonObject.optJSONArray("achievement");
		// A missing or non-array "achievement" leaves the list untouched, because optJSONArray
		// returns null then.
		if (achievementArray != null) {
			for (int i=0; i<achievementArray.length(); i++) {
				ACHIEVEMENT subItem = new ACHIEVEMENT();
				// getJSONObject throws on an element that is not an object. The parse stops there
				// with earlier entries kept and error_desc not yet read.
				subItem.fromJson(achievementArray.getJSONObject(i));
				achievement.add(subItem);
			}
		}
		error_desc = jsonObject.optString("error_desc");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("succeed", this.succeed);
		localItemObject.put("error_code", this.error_code);
		JSONArray achievementArray = new JSONArray();
		// The array is written even when empty, so toJson always emits an "achievement" key.
		for (int i=0; i<this.achievement.size(); i++) {
			achievementArray.put(this.achievement.get(i).toJson());
		}
		localItemObject.put("achievement", achievementArray);
		localItemObject.put("error_desc", this.error_desc);
		return localItemObject;
	}
}
