/*
 * Holds the message, uid, sid and ver request fields and copies them to and from a flat JSON
 * object with the same key names.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "messageunreadRequest")
public class messageunreadRequest extends DataBaseModel {
	@Column(name = "message")
	public int message;
	@Column(name = "uid")
	public int uid;
	@Column(name = "sid")
	public String sid;
	@Column(name = "ver")
	public int ver;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if ( null == jsonObject ){
			// Returns without change on null input.
			return;
		}
		// optInt gives 0 for a missing or non-numeric "message" key, so reading absent fields
		// never fails.
		message = jsonObject.optInt("message");
		uid = jsonObject.optInt("uid");
		sid = jsonObject.optString("sid");
		ver = jsonObject.optInt("ver");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("message", this.message);
		localItemObject.put("uid", this.uid);
		// A null sid is omitted, because putting null removes the key in org.json.
		localItemObject.put("sid", this.sid);
		localItemObject.put("ver", this.ver);
		return localItemObject;
	}
}
