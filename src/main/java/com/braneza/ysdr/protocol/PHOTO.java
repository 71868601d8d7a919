/*
 * Holds an image's thumb and large addresses as strings, read from and written to JSON under those
 * two keys and mapped to the PHOTO table through ActiveAndroid annotations.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "PHOTO")
public class PHOTO extends DataBaseModel {
	@Column(name = "thumb")
	public String thumb;
	@Column(name = "large")
	public String large;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		// A null object, which userchangeAvatarResponse passes when its reply has no avatar,
		// returns with both fields unchanged.
		if ( null == jsonObject ){
			return;
		}
		// optString yields an empty string, not null, when a key is absent.
		thumb = jsonObject.optString("thumb");
		large = jsonObject.optString("large");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("thumb", this.thumb);
		localItemObject.put("large", this.large);
		return localItemObject;
	}
}
