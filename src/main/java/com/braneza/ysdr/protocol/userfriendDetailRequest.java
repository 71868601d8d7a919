/*
 * Copies uid, sid, ver and friend between this column-annotated model and a flat JSON object keyed
 * by the same names.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * friend is the id of the user whose profile is asked for.
 */
@Table(name = "userfriendDetailRequest")
public class userfriendDetailRequest extends DataBaseModel {
	@Column(name = "uid")
	public int uid;
	@Column(name = "sid")
	public String sid;
	@Column(name = "ver")
	public int ver;
	@Column(name = "friend")
	public int friend;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		// Null input is ignored; otherwise uid, ver and friend fall back to 0 and sid to "" when
		// their key is missing, so an object without friend yields 0.
		if ( null == jsonObject ){
			return;
		}
		uid = jsonObject.optInt("uid");
		sid = jsonObject.optString("sid");
		ver = jsonObject.optInt("ver");
		friend = jsonObject.optInt("friend");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("uid", this.uid);
		localItemObject.put("sid", this.sid);
		localItemObject.put("ver", this.ver);
		localItemObject.put("friend", this.friend);
		return localItemObject;
	}
}
