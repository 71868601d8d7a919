/*
 * Holds the fields of a challenge submission and copies them to and from a flat JSON object with
 * matching keys. There are no nested objects or arrays, so fromJson and toJson mirror each other
 * key for key.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "challengesubmitRequest")
public class challengesubmitRequest extends DataBaseModel {
	@Column(name = "topic")
	public int topic;
	@Column(name = "uid")
	public int uid;
	@Column(name = "sid")
	public String sid;
	@Column(name = "max_peak")
	public int max_peak;
	@Column(name = "average_velocity")
	public int average_velocity;
	@Column(name = "voice_data")
	public String voice_data;
	@Column(name = "ver")
	public int ver;
	@Column(name = "voice_file")
	public String voice_file;
	@Column(name = "star_level")
	public int star_level;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if ( null == jsonObject ){
			// A null input returns early and keeps the current values.
			return;
		}
		// The opt getters fall back to a default instead of throwing, so an absent "topic" or
		// "star_level" reads as 0. A round trip therefore cannot tell a missing key from an
		// explicit 0.
		topic = jsonObject.optInt("topic");
		uid = jsonObject.optInt("uid");
		sid = jsonObject.optString("sid");
		max_peak = jsonObject.optInt("max_peak");
		average_velocity = jsonObject.optInt("average_velocity");
		voice_data = jsonObject.optString("voice_data");
		ver = jsonObject.optInt("ver");
		voice_file = jsonObject.optString("voice_file");
		star_level = jsonObject.optInt("star_level");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("topic", this.topic);
		localItemObject.put("uid", this.uid);
		// In org.json a null value removes the key, so a null sid, voice_data or voice_file is
		// left out of the result rather than written as null.
		localItemObject.put("sid", this.sid);
		localItemObject.put("max_peak", this.max_peak);
		localItemObject.put("average_velocity", this.average_velocity);
		localItemObject.put("voice_data", this.voice_data);
		localItemObject.put("ver", this.ver);
		localItemObject.put("voice_file", this.voice_file);
		localItemObject.put("star_level", this.star_level);
		return localItemObject;
	}
}
