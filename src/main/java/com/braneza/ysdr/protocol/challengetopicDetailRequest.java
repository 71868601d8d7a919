/*
 * Holds the four request fields for a topic-detail query and copies them to and from a flat JSON
 * object whose keys match the field names.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "challengetopicDetailRequest")
public class challengetopicDetailRequest extends DataBaseModel {
	@Column(name = "topic")
	public int topic;
	@Column(name = "uid")
	public int uid;
	@Column(name = "sid")
	public String sid;
	@Column(name = "ver")
	public int ver;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		// With null input the method returns and the earlier values stay in place.
		if ( null == jsonObject ){
			return;
		}
		// Missing numeric keys read as 0 through optInt, so none of these reads throws despite the
		// declared JSONException.
		topic = jsonObject.optInt("topic");
		uid = jsonObject.optInt("uid");
		sid = jsonObject.optString("sid");
		ver = jsonObject.optInt("ver");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("topic", this.topic);
		localItemObject.put("uid", this.uid);
		localItemObject.put("sid", this.sid);
		localItemObject.put("ver", this.ver);
		return localItemObject;
	}
}
