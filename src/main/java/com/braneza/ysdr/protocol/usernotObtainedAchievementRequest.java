/*
 * Holds uid, sid and ver and maps them to and from a flat JSON object with the same keys and to
 * table columns.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "usernotObtainedAchievementRequest")
public class usernotObtainedAchievementRequest extends DataBaseModel {
	@Column(name = "uid")
	public int uid;
	@Column(name = "sid")
	public String sid;
	@Column(name = "ver")
	public int ver;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		// A null object leaves the fields as they were; a present one overwrites all three, with
		// absent keys giving 0 or "".
		if ( null == jsonObject ){
			return;
		}
		uid = jsonObject.optInt("uid");
		sid = jsonObject.optString("sid");
		ver = jsonObject.optInt("ver");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("uid", this.uid);
		localItemObject.put("sid", this.sid);
		localItemObject.put("ver", this.ver);
		return localItemObject;
	}
}
