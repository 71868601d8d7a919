/*
 * Carries the fields of a topic-list request and converts them to and from a flat JSON object
 * keyed by the same names, with fromJson and toJson mirroring each other.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "challengetopicListRequest")
public class challengetopicListRequest extends DataBaseModel {
	@Column(name = "uid")
	public int uid;
	@Column(name = "sid")
	public String sid;
	@Column(name = "challenge")
	public int challenge;
	@Column(name = "ver")
	public int ver;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if ( null == jsonObject ){
			// Null input is ignored, leaving the prior values.
			return;
		}
		uid = jsonObject.optInt("uid");
		sid = jsonObject.optString("sid");
		// An absent "challenge" or "ver" key yields 0 rather than an exception.
		challenge = jsonObject.optInt("challenge");
		ver = jsonObject.optInt("ver");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("uid", this.uid);
		// A null sid is dropped from the output, since org.json removes a key put with a null
		// value.
		localItemObject.put("sid", this.sid);
		localItemObject.put("challenge", this.challenge);
		localItemObject.put("ver", this.ver);
		return localItemObject;
	}
}
