/*
 * Carries the parameters of a challenge list request, uid, sid and ver, both as a database row and
 * as the JSON object that toJson builds.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "challengelistRequest")
public class challengelistRequest extends DataBaseModel{

	@Column(name = "uid")
	public int uid;

	@Column(name = "sid")
	public String sid;

	@Column(name = "ver")
	public int ver;

	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException{
		if(jsonObject != null){

			uid = jsonObject.optInt("uid");
			// sid is a string while uid and ver are ints; missing keys give 0 and an empty string.
			sid = jsonObject.optString("sid");
			ver = jsonObject.optInt("ver");
		}
	}

	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("uid",uid);
		localItemObject.put("sid",sid);
		localItemObject.put("ver",ver);

		return localItemObject;
	}
}
