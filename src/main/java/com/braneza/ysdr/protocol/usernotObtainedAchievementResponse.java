/*
 * Converts succeed, error_code, error_desc and a list of ACHIEVEMENT entries between JSON and this
 * model, building each entry through ACHIEVEMENT.fromJson and writing it back through
 * ACHIEVEMENT.toJson.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "usernotObtainedAchievementResponse")
public class usernotObtainedAchievementResponse extends DataBaseModel {
	@Column(name = "succeed")
	public int succeed;
	@Column(name = "error_code")
	public long error_code;
	/**
	 * Carries no column annotation, unlike the scalar fields; it starts empty and fromJson never
	 * clears it.
	 */
	public ArrayList<ACHIEVEMENT> achievement_list = new ArrayList<ACHIEVEMENT>();
	@Column(name = "error_desc")
	public String error_desc;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if ( null == jsonObject ){
			return;
		}
		succeed = jsonObject.optInt("succeed");
		error_code = jsonObject.optLong("error_code");
		JSONArray achievement_listArray = jsonObject.optJSONArray("achievement_list");
		// A missing or non-array "achievement_list" leaves the list as it was; each element must
		// be an object, or getJSONObject throws with the earlier entries already added.
		if (achievement_listArray != null) {
			for (int i=0; i<achievement_listArray.length(); i++) {
				ACHIEVEMENT subItem = new ACHIEVEMENT();
				subItem.fromJson(achievement_listArray.getJSONObject(i));
				achievement_list.add(subItem);
			}
		}
		error_desc = jsonObject.optString("error_desc");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("succeed", this.succeed);
		localItemObject.put("error_code", this.error_code);
		JSONArray achievement_listArray = new JSONArray();
		for (int i=0; i<this.achievement_list.size(); i++) {
			achievement_listArray.put(this.achievement_list.get(i).toJson());
		}
		// Always written, as [] when the list is empty, so the key is present in every output.
		localItemObject.put("achievement_list", achievement_listArray);
		localItemObject.put("error_desc", this.error_desc);
		return localItemObject;
	}
}
