/*
 * Holds the reply to an unread-message query: the success flag, error code, unread count and error
 * text, read with defaults and written back under the same keys.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "messageunreadResponse")
public class messageunreadResponse extends DataBaseModel {
	@Column(name = "succeed")
	public int succeed;
	@Column(name = "error_code")
	public long error_code;
	@Column(name = "unread")
	public int unread;
	@Column(name = "error_desc")
	public String error_desc;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if ( null == jsonObject ){
			return;
		}
		// Missing keys default to 0 or an empty string. An empty object therefore reads as succeed
		// 0, which the shown models treat as failure, with unread 0.
		succeed = jsonObject.optInt("succeed");
		error_code = jsonObject.optLong("error_code");
		unread = jsonObject.optInt("unread");
		error_desc = jsonObject.optString("error_desc");
	}

	/**
	 * Writes the four fields under the keys fromJson reads, so the object round-trips unchanged.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("succeed", this.succeed);
		localItemObject.put("error_code", this.error_code);
		localItemObject.put("unread", this.unread);
		localItemObject.put("error_desc", this.error_desc);
		return localItemObject;
	}
}
